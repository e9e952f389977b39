package com.util;

import java.lang.reflect.Type;
import java.util.List;

public abstract class JsonListUtil {

    public static List fromJsonList(String json, Class elementClass) {
        o.a_2 typeToken = o.a_2.c(List.class, elementClass);
        Type type = typeToken.f();
        j.d_2 parser = new j.d_2();
        return (List) parser.h(json, type);
    }
}
