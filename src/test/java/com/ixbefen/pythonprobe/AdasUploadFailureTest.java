/*
 * Checks that with no upload receiver on the port, a failed ADAS upload is written to the control
 * log as ConnectException and the watch carries on. A second change is still shown, and the watch
 * keeps running until it is toggled off.
 */
package com.ixbefen.pythonprobe;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Its own class, so its own JVM: the watch's first-upload time is static. */
@RunWith(RobolectricTestRunner.class)
public class AdasUploadFailureTest {

    @Test
    public void failedUploadIsLoggedAndTheWatchGoesOn() throws Exception {
        Screen s = new Screen();
        s.click(AdasWatchTest.TOGGLE);
        Screen.waitFor(() -> AdasWatch.status().contains("追蹤"));
        // This first change is expected to set off an upload attempt, which fails because nothing
        // is listening.
        Screen.car().setFunctionValue(0x21000000, 1);
        Screen.waitFor(() -> s.controlLog().matches("(?s).*\\[ADAS\\] 上載 adas-\\S+ → ConnectException.*"));
        Screen.car().setFunctionValue(0x21000000, 2);
        Screen.waitFor(() -> s.text().contains("0x21000000 1→2"));
        assertTrue(AdasWatch.running());
        s.click(AdasWatchTest.TOGGLE);
        Screen.waitFor(() -> !AdasWatch.running());
    }
}
