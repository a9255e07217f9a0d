/*
 * Exercises the shared FileLog instance through start, a new file by time limit, trimming by total
 * size and stop, then checks how ThreadUtils.ThreadChecker binds to a thread.
 */
package com.ixtavan.baijiashilian.liveplayer.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    public void fileLogBeginsNewFilesAndDropsTheOldestPastTheTotal() throws Exception {
        FileLog log = FileLog.getInstance();
        log.start(RuntimeEnvironment.getApplication());
        try {
            File first = new File(log.getLogFilePath());
            FileLog.d(ToolsTest.class, "T", "one");
            assertTrue(new String(Files.readAllBytes(first.toPath())).contains("D/T (ToolsTest): one"));
            assertEquals(first.getPath(), log.getLogFilePath());

            // With a limit of 0, now - logFileStart >= 0 holds on every write, so the next write
            // first opens a new file.
            log.setMaxLogFileLong(0);
            FileLog.i(ToolsTest.class, "T", "two");
            File second = new File(log.getLogFilePath());
            assertNotEquals(first, second);
            // Starting a new file leaves the old one on disk.
            assertTrue(first.exists());

            // The write opens a third file first, because the time limit is still 0. Trim then
            // deletes first and second, oldest name first, and stops once the third file alone,
            // only two bytes longer than second, fits under second.length() + 10.
            log.setMaxLogFileLength(second.length() + 10);
            FileLog.w(ToolsTest.class, "T", "three");
            assertFalse(first.exists());
            assertFalse(second.exists());
            assertTrue(new File(log.getLogFilePath()).exists());
        } finally {
            // The instance is shared by every test, so the defaults are restored before stopping.
            log.setMaxLogFileLong(24 * 60 * 60 * 1000L);
            log.setMaxLogFileLength(10 * 1024 * 1024);
            log.stop();
        }
        // stop only closes the writer, so the path still names the last file. Writes after stop
        // are dropped, and the length stays the same.
        String path = log.getLogFilePath();
        long length = new File(path).length();
        FileLog.e(ToolsTest.class, "T", "after stop");
        assertEquals(length, new File(path).length());
    }

    @Test
    public void threadCheckerBindsToTheFirstThreadThatChecks() throws Exception {
        ThreadUtils.ThreadChecker checker = new ThreadUtils.ThreadChecker();
        // After detachThread, the other thread's check takes the checker, so the check on the test
        // thread is expected to throw.
        checker.detachThread();
        Thread other = new Thread(checker::checkIsOnValidThread);
        other.start();
        other.join();
        assertThrows(IllegalStateException.class, checker::checkIsOnValidThread);
    }
}
