/*
 * Checks the start screen: the three card titles and the original-values line built from the car
 * at start. It then checks that the any-ID card writes and reads 0xA0001001, and that it warns on
 * an empty or malformed ID.
 */
package com.ixbefen.pythonprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsThreeCardsWithTheCarsOriginalValues() {
        Screen.car().setFunctionValue(AmbiencePanel.ID_ALL_ONOFF, 1);
        Screen.car().setFunctionValue(AmbiencePanel.ID_INTENSITY, 40);
        String text = new Screen().text();
        System.out.println(text);
        assertTrue(text.contains("🛰 ADAS／盲區監察"));
        assertTrue(text.contains("🔢 任意 ID 讀寫"));
        assertTrue(text.contains("💡 氛圍燈測試"));
        // IDs never written read as 0 from the in-memory car, which gives the zeros in this line.
        assertTrue(text.contains("原值：全車氛圍燈 ONOFF=1、底部燈區 ONOFF=0、底部燈區亮度=40、呼吸效果=0"));
    }

    @Test
    public void anyIdWritesAndReadsBackOrWarnsOnABadId() {
        Screen s = new Screen();
        List<EditText> fields = s.all(EditText.class);
        // 0xA0001001 does not fit a positive int; it is parsed through Long, narrowed, and printed
        // back in hex.
        fields.get(0).setText("0xA0001001");
        fields.get(1).setText("5");
        s.click("寫入");
        assertTrue(s.text().contains("0xA0001001 寫 5 → 回 true、讀返 5"));
        assertEquals(5, Screen.car().getFunctionValue(0xA0001001));
        s.click("讀取");
        assertTrue(s.text().contains("0xA0001001 = 5"));

        fields.get(0).setText("");
        s.click("讀取");
        assertTrue(s.text().contains("⚠️ ID 無效"));
        // G is not a hex digit, so parsing fails and the write is refused.
        fields.get(0).setText("0x2100000G");
        s.click("寫入");
        assertTrue(s.text().contains("⚠️ ID 或值無效"));
    }
}
