/*
 * Exposes one shared TaskRunner, created when the class loads. Its logger is named after this
 * class's fully qualified name, so anything logged through getLogger() appears under that name.
 */
package app.task;

import java.util.logging.Logger;

/** 任务执行器：唯一实例 INSTANCE，getLogger() 返回它的日志器。 */
public final class TaskRunner {

    public static final TaskRunner INSTANCE = new TaskRunner(Logger.getLogger(TaskRunner.class.getName()));

    private final Logger logger;

    private TaskRunner(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return this.logger;
    }
}
