/*
 * Builds the whole screen in code: an ADAS card whose toggle runs AdasWatch.start on a background
 * thread and whose status is refreshed every second, a card that reads or writes any ID through
 * AmbiencePanel, the ambient-light panel, and a log TextView at the bottom. out() is handed as the
 * logger to both AdasWatch and the panel and always appends on the UI thread. The one-second
 * refresh keeps reposting on the Handler ui until onDestroy clears it.
 */
package com.ixbefen.pythonprobe;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/** 起始畫面：ADAS 監察、任意 ID 讀寫、氛圍燈面板，底部係 log。 */
public class MainActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView log;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // This is set before any card is built, because the toggle passes App.ctx to AdasWatch.
        App.ctx = getApplicationContext();
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        // The log view is created first so out() has a target, but it is added last so it sits
        // below the panels.
        log = Ui.value(this);

        // ADAS：開關喺背景行（停止時會上載，主線程唔准用網絡），狀態每秒更新
        LinearLayout adas = Ui.card(this, "🛰 ADAS／盲區監察");
        LinearLayout toggle = Ui.buttonRow(this, "▶／⏹ ADAS 監察");
        // Each click starts a new thread named adas-toggle; tests count threads by that name to
        // know a click has finished.
        Ui.firstButton(toggle).setOnClickListener(v -> new Thread(() -> AdasWatch.start(App.ctx, this::out), "adas-toggle").start());
        TextView adasStatus = Ui.value(this), adasRecent = Ui.value(this);
        adas.addView(toggle); adas.addView(Ui.valueRow(this, "狀態", adasStatus)); adas.addView(adasRecent);
        col.addView(adas);
        // This Runnable runs once at once, then reposts itself every 1000 ms on the main looper
        // until onDestroy removes it.
        ui.post(new Runnable() {
            @Override public void run() {
                adasStatus.setText(AdasWatch.status());
                adasRecent.setText(String.join("\n", AdasWatch.recent()));
                ui.postDelayed(this, 1000);
            }
        });

        // 任意 ID 讀寫（hex 或十進制）
        LinearLayout any = Ui.card(this, "🔢 任意 ID 讀寫");
        EditText id = field("ID（0x21051100 或十進制）"), value = field("寫入值");
        LinearLayout rw = Ui.buttonRow(this, "讀取", "寫入");
        TextView result = Ui.value(this);
        Ui.firstButton(rw).setOnClickListener(v -> {
            Integer i = parse(id);
            // For example, an ID of 0x21051100 that reads 3 shows "0x21051100 = 3"; the read runs
            // on the UI thread.
            result.setText(i == null ? "⚠️ ID 無效" : String.format(Locale.US, "0x%X = %d", i, AmbiencePanel.readById(this, i)));
        });
        Ui.buttonAt(rw, 1).setOnClickListener(v -> {
            Integer i = parse(id), x = parse(value);
            // A bad ID or value is caught before any write; otherwise the text that writeById
            // returns is shown as it is.
            result.setText(i == null || x == null ? "⚠️ ID 或值無效" : AmbiencePanel.writeById(this, i, x));
        });
        any.addView(id); any.addView(value); any.addView(rw); any.addView(result);
        col.addView(any);

        // 氛圍燈面板，然後 log
        col.addView(new AmbiencePanel(this, this::out).buildUi());
        col.addView(log);
        ScrollView scroll = new ScrollView(this); scroll.addView(col);
        setContentView(scroll);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, which stops the status refresh
        // from touching views after the activity is gone.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** AdasWatch 同 AmbiencePanel 嘅 Logger：喺 UI 線程加一行。 */
    private void out(String line) { runOnUiThread(() -> log.append(line + "\n")); }

    private EditText field(String hint) {
        EditText e = new EditText(this); e.setHint(hint); e.setSingleLine();
        return e;
    }

    /** 同面板嘅顏色碼一樣用 Long 解再收窄，所以 0xA0001001 都得；空白或解唔到 → null。 */
    private static Integer parse(EditText e) {
        try {
            // Long.decode also accepts a leading # for hex and a leading 0 for octal. For example,
            // "0xA0001001" decodes to 2684358657, and intValue wraps it to -1610608639; digits
            // beyond 32 bits are dropped without an error.
            return Long.decode(e.getText().toString().trim()).intValue();
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
