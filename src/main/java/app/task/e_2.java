package app.task;

import java.util.logging.Logger;

/** 任务执行器 (混淆名保留)：唯一实例 j，a() 返回它的日志器。 */
public final class e_2 {

    public static final e_2 j = new e_2(Logger.getLogger(e_2.class.getName()));

    private final Logger logger;

    private e_2(Logger logger) {
        this.logger = logger;
    }

    public Logger a() {
        return this.logger;
    }
}
