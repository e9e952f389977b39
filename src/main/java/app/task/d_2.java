package app.task;

/** 任务队列 (混淆名保留)：TaskLogs 用 f() 取它的名字。 */
public final class d_2 {

    private final String name;

    public d_2(String name) {
        this.name = name;
    }

    public String f() {
        return this.name;
    }
}
