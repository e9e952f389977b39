/*
 * Robolectric tests for the task package. They check that a task binds to a single queue and that
 * a ProxyTask runs its delegate when its next run time is computed. They check that
 * TaskLogs.formatDuration renders nanosecond spans as six-character columns in µs, ms or s. They
 * also check that TaskLogs.logTask emits a queue, cause and task line through TaskRunner's logger.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    @Test
    public void taskJoinsOneQueueAndProxyRunsItsDelegateOnce() {
        // A one-element array lets the lambda count its calls, since a captured local must be
        // effectively final.
        int[] runs = {0};
        Task task = new ProxyTask(() -> {
            runs[0]++;
            return Unit.INSTANCE;
        }, "tag", true, "job", false);
        TaskQueue queue = new TaskQueue("Q1");
        task.setQueue(queue);
        // Setting the same queue a second time is accepted; only a different queue throws, and the
        // first binding is kept.
        task.setQueue(queue);
        assertThrows(IllegalStateException.class, () -> task.setQueue(new TaskQueue("Q2")));
        assertEquals(queue, task.getQueue());

        // Computing the next run here returns -1 and runs the delegate exactly once, as the
        // counter shows.
        assertEquals(-1L, task.computeNextExecuteAt());
        assertEquals(1, runs[0]);
    }

    @Test
    public void formatDurationRoundsToMicrosMillisOrSecondsInSixColumns() {
        // Each input pairs with the text at the same index: 1_499 ns rounds down to 1 µs and 1_500
        // rounds up to 2. 999_500 ns crosses into 1 ms, and 999_500_000 into 1 s. Negatives keep
        // their sign inside the six columns, and "s" is padded with a trailing space to match the
        // two-character units.
        long[] ns = {0, 1_499, 1_500, 999_499, 999_500, 1_499_999, 999_499_999, 999_500_000, 61_000_000_000L,
                -1_500, -999_500, -999_500_000};
        String[] text = {"  0 µs", "  1 µs", "  2 µs", "999 µs", "  1 ms", "  1 ms", "999 ms", "  1 s ", " 61 s ",
                " -2 µs", " -1 ms", " -1 s "};
        for (int i = 0; i < ns.length; i++) {
            assertEquals(text[i], TaskLogs.formatDuration(ns[i]));
        }
    }

    @Test
    public void logTaskLogsQueueCauseAndTaskThroughTheRunnersLogger() {
        List<String> lines = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = TaskRunner.INSTANCE.getLogger();
        // Lowering the level to FINE lets fine-level records through to the handler; the finally
        // block detaches it so later tests do not keep collecting.
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        try {
            TaskLogs.logTask(new ProxyTask(() -> Unit.INSTANCE, "tag", true, "job", false), new TaskQueue("Q1"), "scheduled");
        } finally {
            logger.removeHandler(handler);
        }
        // The expected line is the queue name, then the cause padded to a fixed column, then a
        // colon and the task's name.
        assertEquals(List.of("Q1 scheduled             : job"), lines);
    }
}
