/*
 * Drives the ADAS toggle through the real screen. The first test starts a local receiver and
 * changes function 0x21000000 from 0 to 1. It expects that change on screen, in the status line
 * and in the control log, then an early report upload. On stop it expects a final report with the
 * turn-light line, the change history and current values. The second test checks that stopping and
 * restarting within one pass leaves exactly one adas-watch thread.
 */
package com.ixbefen.pythonprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class AdasWatchTest {
    static final String TOGGLE = "▶／⏹ ADAS 監察";
    static final String CHANGE = "0x21000000 0→1（L0 R1）";

    @Test
    public void watchLogsEachChangeAndUploadsAFirstAndAFinalReport() throws Exception {
        Path folder = Files.createTempDirectory("uploads");
        HttpServer receiver = Screen.receiver(folder);
        try {
            // This is set before starting, so the report's turn-light line reads RIGHT=1.
            Screen.car().setFunctionValue(AdasWatch.ID_TURN_RIGHT, 1);
            Screen s = new Screen();
            s.click(TOGGLE);
            Screen.waitFor(() -> AdasWatch.status().contains("追蹤 " + AdasWatch.IDS.length + " 個"));
            Screen.car().setFunctionValue(0x21000000, 1);
            Screen.waitFor(() -> s.text().contains(CHANGE));
            Screen.waitFor(() -> s.text().matches("(?s).*監察中（第 \\d+ 輪，追蹤 \\d+ 個，變動 1 次）.*"));
            assertTrue(s.controlLog().contains("[ADAS] ") && s.controlLog().contains(CHANGE));
            // uploaded joins each matching file's name line and content, so the pattern checks the
            // file name first and then the body.
            Screen.waitFor(() -> Screen.uploaded(folder, "adas-").matches("(?s)adas-\\d{8}-\\d{6}-35\\.txt\n.*" + CHANGE + ".*"));

            s.click(TOGGLE);
            // Every adas- file is concatenated, so this waits until some uploaded file holds the
            // stop line.
            Screen.waitFor(() -> Screen.uploaded(folder, "adas-").contains("已停止（共 1 次變動）"));
            String report = Screen.uploaded(folder, "adas-");
            assertTrue(report.contains("轉向燈：LEFT=0 RIGHT=1"));
            assertTrue(report.contains("--- 變動記錄（新→舊）---\n") && report.contains(CHANGE));
            assertTrue(report.contains("0x21000000 = 1\n"));
            assertTrue(s.controlLog().matches("(?s).*\\[ADAS\\] 上載 adas-\\S+ → HTTP 200.*"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    public void offAndOnWithinAPassLeavesOneWorker() throws Exception {
        Screen s = new Screen();
        s.click(TOGGLE);
        // Waiting for the second pass means the worker is already looping when it is stopped.
        Screen.waitFor(() -> AdasWatch.status().contains("第 2 輪"));
        s.click(TOGGLE);
        Screen.waitFor(() -> !AdasWatch.running());
        s.click(TOGGLE);
        // A count of zero adas-toggle threads ensures the restart click's thread has finished
        // before workers are counted.
        Screen.waitFor(() -> Screen.threads("adas-toggle") == 0 && AdasWatch.running());
        // The half-second gives any earlier worker time to exit, so a leftover one would show up
        // as a second adas-watch thread.
        Thread.sleep(500);
        assertEquals(1, Screen.threads("adas-watch"));
        s.click(TOGGLE);
    }
}
