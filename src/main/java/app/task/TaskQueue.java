/*
 * Holds a queue name that is fixed when the object is built and read back through getName().
 */
package app.task;

/** 任务队列：TaskLogs 用 getName() 取它的名字。 */
public final class TaskQueue {

    private final String name;

    public TaskQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
}
