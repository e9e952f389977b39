package app.task;

import java.util.Arrays;
import java.util.logging.Logger;

public abstract class TaskLogs {

    public static final void logTask(Task task, d_2 queue, String cause) {
        writeLog(task, queue, cause);
    }

    // Rounds nanoseconds to the nearest s, ms or µs unit, right-aligned to 6 chars
    public static final String formatDuration(long ns) {
        // Halves round away from zero: 1_499_999 ns gives 1 ms and 1_500_000 gives 2 ms. Switching
        // at 999_500 keeps "1000 µs" from ever printing, and "s " keeps its trailing space so
        // every unit is two characters wide.
        String p = ns > -999500000L ?
                (ns > -999500L ?
                        (ns <= 0L ?
                                ("" + ((ns - (long) 500) / (long) 1000) + " \u00b5s") :
                                (ns >= (long) 999500
                                        ?
                                        (ns < (long) 999500000
                                                ? ("" + ((ns + (long) 500000) / (long) 1000000) + " ms")
                                                : ("" + ((ns + (long) 500000000) / (long) 1000000000) + " s "))
                                        :
                                        ("" + ((ns + (long) 500) / (long) 1000) + " \u00b5s")))
                        :
                        ("" + ((ns - (long) 500000) / (long) 1000000) + " ms"))
                :
                ("" + ((ns - (long) 500000000) / (long) 1000000000) + " s ");

        // The string is padded on the left, so "1 ms" becomes "  1 ms".
        return String.format("%6s", Arrays.copyOf(new Object[]{p}, 1));
    }

    private static final void writeLog(Task task, d_2 queue, String cause) {
        Logger logger = e_2.j.a();
        // The cause is left-aligned to 22 characters so task names line up in a column.
        logger.fine(queue.f() + ' ' + String.format("%-22s", Arrays.copyOf(new Object[]{cause}, 1)) + ": " + task.getName());
    }


}
