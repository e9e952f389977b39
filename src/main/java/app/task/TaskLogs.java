/*
 * Formats log lines and durations for tasks. Each line is logged at FINE through the TaskRunner
 * logger as the queue name, then the cause padded to 22 characters, then the task name.
 */
package app.task;

import java.util.logging.Logger;

public abstract class TaskLogs {

    public static final void logTask(Task task, TaskQueue queue, String cause) {
        writeLog(task, queue, cause);
    }

    // Rounds nanoseconds to the nearest s, ms or µs unit, right-aligned to 6 chars
    public static final String formatDuration(long ns) {
        // Rounding moves away from zero for each sign. For example, 1,500,000 ns becomes
        // (1500000+500000)/1000000 = 2 ms, padded to "  2 ms", and -1,500 ns becomes
        // (-1500-500)/1000 = -2 µs. The "s " unit has a trailing space so it is as wide as "ms"
        // and "µs".
        String p = ns > -999500000L ?
                (ns > -999500L ?
                        (ns <= 0L ?
                                ("" + ((ns - 500) / 1000) + " \u00b5s") :
                                (ns >= 999500
                                        ?
                                        (ns < 999500000
                                                ? ("" + ((ns + 500000) / 1000000) + " ms")
                                                : ("" + ((ns + 500000000) / 1000000000) + " s "))
                                        :
                                        ("" + ((ns + 500) / 1000) + " \u00b5s")))
                        :
                        ("" + ((ns - 500000) / 1000000) + " ms"))
                :
                ("" + ((ns - 500000000) / 1000000000) + " s ");

        return String.format("%6s", p);
    }

    private static final void writeLog(Task task, TaskQueue queue, String cause) {
        Logger logger = TaskRunner.INSTANCE.getLogger();
        // The cause is left-aligned in 22 characters, so task names line up across lines.
        logger.fine(queue.getName() + ' ' + String.format("%-22s", cause) + ": " + task.getName());
    }


}
