/*
 * Parses a JSON array into a List whose elements Gson builds as instances of the given class,
 * using a parameterized List type.
 */
package com.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class JsonListUtil {

    public static List fromJsonList(String json, Class elementClass) {
        TypeToken typeToken = TypeToken.getParameterized(List.class, elementClass);
        Type type = typeToken.getType();
        Gson parser = new Gson();
        return (List) parser.fromJson(json, type);
    }
}
