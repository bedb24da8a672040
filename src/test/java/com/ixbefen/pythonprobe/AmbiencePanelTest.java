/*
 * Exercises the ambient-light panel against the in-memory car. Each switch writes 1 or 0 and logs
 * the value read back, and brightness is written only on the apply button. Colour is written as
 * one ARGB int, flashing toggles ALL_ONOFF on an amb-flash thread until stopped, and restore
 * writes back the values present when the screen opened. Each test sets the IDs it depends on
 * before building the Screen, because the screen reads the car's values at start.
 */
package com.ixbefen.pythonprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import com.ecarx.xui.adaptapi.car.Car;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AmbiencePanelTest {
    /**
     * Screen.car() goes through Car.create, the same shared object the app reaches by reflection.
     */
    private final Car.Function car = Screen.car();

    @Test
    public void switchesWriteOneOrZeroAndReadBack() {
        for (int id : new int[] {AmbiencePanel.ID_ALL_ONOFF, AmbiencePanel.ID_BOTZONES, AmbiencePanel.ID_BREATH}) {
            // These are set to zero first, so each click has to turn its switch on to 1.
            car.setFunctionValue(id, 0);
        }
        Screen s = new Screen();
        s.click("全車氛圍燈（ALL_ONOFF）");
        s.click("底部燈區（BOTZONES）");
        s.click("呼吸效果（BREATHING_EFFECT_STATUS）");
        assertEquals(1, car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF));
        assertEquals(1, car.getFunctionValue(AmbiencePanel.ID_BOTZONES));
        assertEquals(1, car.getFunctionValue(AmbiencePanel.ID_BREATH));
        assertTrue(s.text().contains("✅ 呼吸效果 寫 1 → 讀返 1"));
        s.click("全車氛圍燈（ALL_ONOFF）");
        assertEquals(0, car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF));
        assertTrue(s.text().contains("✅ 全車開關 寫 0 → 讀返 0"));
    }

    @Test
    public void intensityIsWrittenOnApplyAndColourAsArgbOnly() {
        car.setFunctionValue(AmbiencePanel.ID_INTENSITY, 20);
        Screen s = new Screen();
        // Moving the SeekBar alone must not write, so 20 remains until apply is clicked.
        s.all(SeekBar.class).get(0).setProgress(70);
        assertEquals(20, car.getFunctionValue(AmbiencePanel.ID_INTENSITY));
        s.click("套用光度");
        assertEquals(70, car.getFunctionValue(AmbiencePanel.ID_INTENSITY));

        s.click("紅");
        // Red is 0xFFFF0000, which as a signed int is -65536, the number the log line shows.
        assertEquals(0xFFFF0000, car.getFunctionValue(AmbiencePanel.ID_COLOR));
        String text = s.text();
        assertTrue(text.contains("✅ 顏色 紅（ARGB） 寫 -65536 → 讀返 -65536"));
        assertFalse(text.contains("（RGB）"));
    }

    @Test
    public void flashAlternatesAllOnOffUntilStoppedThenRestoreWritesOriginals() throws Exception {
        car.setFunctionValue(AmbiencePanel.ID_ALL_ONOFF, 0);
        car.setFunctionValue(AmbiencePanel.ID_INTENSITY, 30);
        car.setFunctionValue(AmbiencePanel.ID_BREATH, 1);
        Screen s = new Screen();
        // A progress of 1 on the second SeekBar gives the 200 ms interval that the log line
        // checked below reports.
        s.all(SeekBar.class).get(1).setProgress(1);
        s.click("▶ 開始閃爍");
        Set<Integer> seen = new HashSet<>();
        // Samples up to 40 times, 100 ms apart, and stops as soon as both values have been seen.
        for (int i = 0; i < 40 && seen.size() < 2; i++) {
            seen.add(car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF));
            Thread.sleep(100);
        }
        assertEquals(2, seen.size());
        s.click("⏹ 停止");
        Screen.waitFor(() -> s.text().contains("[氛圍燈] 已停止閃爍"));
        assertTrue(s.text().contains("[氛圍燈] 開始閃爍，間隔 200 ms"));
        int last = car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF);
        // An unchanged value after 700 ms shows the flash thread has stopped writing.
        Thread.sleep(700);
        assertEquals(last, car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF));

        // Values are changed after start so restore has something to undo: ALL_ONOFF set to 1,
        // intensity to 90, and breathing toggled.
        car.setFunctionValue(AmbiencePanel.ID_ALL_ONOFF, 1);
        s.all(SeekBar.class).get(0).setProgress(90);
        s.click("套用光度");
        s.click("呼吸效果（BREATHING_EFFECT_STATUS）");
        s.click("↩ 還原原值");
        assertEquals(0, car.getFunctionValue(AmbiencePanel.ID_ALL_ONOFF));
        assertEquals(30, car.getFunctionValue(AmbiencePanel.ID_INTENSITY));
        assertEquals(1, car.getFunctionValue(AmbiencePanel.ID_BREATH));
        assertTrue(s.text().contains("已還原原值"));

        // A quick start, stop, start must still leave only one amb-flash thread.
        s.click("▶ 開始閃爍");
        s.click("⏹ 停止");
        s.click("▶ 開始閃爍");
        Thread.sleep(700);
        assertEquals(1, Screen.threads("amb-flash"));
        s.click("⏹ 停止");
    }

    @Test
    public void writeIsNotedInTheControlLogAndUploaded() throws Exception {
        Path folder = Files.createTempDirectory("uploads");
        HttpServer receiver = Screen.receiver(folder);
        try {
            Screen s = new Screen();
            s.click("底部燈區（BOTZONES）");
            assertTrue(s.controlLog().contains("[氛圍燈] 底部燈區 0x200A0300 ← "));
            Screen.waitFor(() -> Screen.uploaded(folder, "control-").contains("[氛圍燈] 底部燈區 0x200A0300 ← "));
        } finally {
            receiver.stop(0);
        }
    }
}
