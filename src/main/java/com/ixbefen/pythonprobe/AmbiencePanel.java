/*
 * Builds a test card of switches, sliders and colour buttons that read and write five lighting
 * function IDs by reflection on the car-function object from ControlProbe.carOrCreate. buildUi
 * must run first: it reads each ID into original. The controls, the flash worker and restore all
 * write through set, which writes, waits 400 ms, reads the value back and logs the outcome to the
 * logger and ControlLog. A background thread toggles ALL_ONOFF at a slider-chosen interval until
 * stopFlash clears the shared volatile state. The static writeById and readById repeat the lookup
 * without the instance cache.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * 底部氛圍燈測試面板：經反射 ICarFunction（getFunctionValue/setFunctionValue）讀寫 5 個燈光 ID，
 * 並提供開關、光度、顏色、定時閃爍同「還原原值」。
 * 每次寫入都記入 control-log。
 */
final class AmbiencePanel {

    /**
     * Single-method sink for log lines, called from both click listeners and the flash worker
     * thread.
     */
    interface Logger { void out(String line); }

    // 面板會讀寫嘅燈光 ID
    static final int ID_ALL_ONOFF = 705168896;
    static final int ID_BOTZONES  = 537527040;
    static final int ID_COLOR     = 704774400;   // packed，格式未確認
    static final int ID_INTENSITY = 704774656;
    static final int ID_BREATH    = 705168384;

    private static final String[] NAMES = {"全車氛圍燈 ONOFF", "底部燈區 ONOFF", "底部燈區顏色", "底部燈區亮度", "呼吸效果"};
    /**
     * IDS and NAMES are parallel by index, and original uses the same order, so index 2 is the
     * colour and index 3 the intensity.
     */
    private static final int[] IDS = {ID_ALL_ONOFF, ID_BOTZONES, ID_COLOR, ID_INTENSITY, ID_BREATH};

    private final Context ctx;
    private final Logger log;
    /**
     * Main-looper handler that say uses, so status text can be changed from the flash worker
     * thread.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Cached car-function object; fn() fills it lazily and keeps retrying while it is still null.
     */
    private Object fn;
    /**
     * One value per IDS entry, read in buildUi; -1 stays wherever a read fails, and restore skips
     * those.
     */
    private final int[] original = {-1, -1, -1, -1, -1};
    /**
     * Shared with the worker thread, hence volatile; startFlash sets both flashing and flasher,
     * and stopFlash clears both.
     */
    private volatile boolean flashing;
    private volatile Thread flasher;
    /**
     * Interval in ms, 100..2000 from the slider; the worker reads it afresh each cycle, so a
     * change applies mid-flash.
     */
    private int flashMs = 500;

    private android.widget.Switch swAll, swBot, swBreath;
    private android.widget.SeekBar barFlashMs, barIntensity;
    private android.widget.TextView status, valFlashMs, valIntensity;

    AmbiencePanel(Context ctx, Logger log) { this.ctx = ctx; this.log = log; }

    /* ── 純函式（靜態） ── */

    /** 任意 ID 寫入 + 一次回讀。回「說明文字」（供 UI 顯示）*/
    static String writeById(Context ctx, int idVal, int value) {
        // Looks up the car-function object fresh on each call, trying getICarFunction first and
        // then getCarFunction.
        try {
            Object car = ControlProbe.carOrCreate(ctx);
            java.lang.reflect.Method ig = Live.find(car, "getICarFunction", 0);
            if (ig == null) ig = Live.find(car, "getCarFunction", 0);
            Object fn = ig == null ? null : ig.invoke(car);
            java.lang.reflect.Method set = fn == null ? null : Live.find(fn, "setFunctionValue", 2);
            if (set == null) return "⚠️ 冇 setFunctionValue";
            Object r = set.invoke(fn, idVal, value);
            // The readback follows a 350 ms pause; an interrupt here lands in the catch and
            // returns a warning.
            Thread.sleep(350);
            java.lang.reflect.Method g = Live.find(fn, "getFunctionValue", 1);
            Object back = g == null ? "?" : g.invoke(fn, idVal);
            return String.format(java.util.Locale.US, "0x%X 寫 %d → 回 %s、讀返 %s", idVal, value, r, back);
        } catch (Throwable t) {
            // Reflective calls wrap the callee's exception in InvocationTargetException, so the
            // cause's class name is shown when there is one.
            Throwable c = t.getCause() == null ? t : t.getCause();
            return "⚠️ " + c.getClass().getSimpleName();
        }
    }

    /** 任意 ID 讀取（拎唔到 → -999）*/
    static int readById(Context ctx, int idVal) {
        try {
            Object car = ControlProbe.carOrCreate(ctx);
            java.lang.reflect.Method ig = Live.find(car, "getICarFunction", 0);
            if (ig == null) ig = Live.find(car, "getCarFunction", 0);
            Object fn = ig == null ? null : ig.invoke(car);
            java.lang.reflect.Method g = fn == null ? null : Live.find(fn, "getFunctionValue", 1);
            // -999 marks any failure, including a non-numeric result that makes parseInt throw; it
            // differs from the -1 that get uses.
            if (g == null) return -999;
            return Integer.parseInt(String.valueOf(g.invoke(fn, idVal)));
        } catch (Throwable t) { return -999; }
    }

    /* ── ICarFunction 連線 ── */
    private Object fn() {
        // Only a non-null result is cached, so a failed lookup is retried on the next call.
        if (fn != null) return fn;
        try {
            Object car = ControlProbe.carOrCreate(ctx);
            java.lang.reflect.Method ig = Live.find(car, "getICarFunction", 0);
            if (ig == null) ig = Live.find(car, "getCarFunction", 0);
            if (ig != null) fn = ig.invoke(car);
        } catch (Throwable t) { log.out("氛圍燈：拎唔到 ICarFunction " + t.getClass().getSimpleName()); }
        return fn;
    }

    private int get(int id) {
        // -1 means the object or method is missing or the result is not an integer; a real reading
        // of -1 cannot be told apart.
        Object f = fn(); if (f == null) return -1;
        try {
            java.lang.reflect.Method m = Live.find(f, "getFunctionValue", 1);
            return m == null ? -1 : Integer.parseInt(String.valueOf(m.invoke(f, id)));
        } catch (Throwable t) { return -1; }
    }

    private boolean set(int id, int v, String label) {
        Object f = fn(); if (f == null) { say("⚠️ 拎唔到 ICarFunction"); return false; }
        boolean ok;
        int back;
        try {
            java.lang.reflect.Method m = Live.find(f, "setFunctionValue", 2);
            Object r = m == null ? null : m.invoke(f, id, v);
            // ok accepts a Boolean true or any result whose text contains "true"; it is only
            // logged, while the return value depends on the readback.
            ok = Boolean.TRUE.equals(r) || String.valueOf(r).contains("true");
            // Pauses the calling thread 400 ms before the readback; callers include click
            // listeners and the flash worker.
            Thread.sleep(400);
            back = get(id);
        } catch (Throwable t) {
            String m = "[氛圍燈] 例外 " + t.getClass().getSimpleName() + ": " + t.getMessage();
            log.out(m); ControlLog.flush(ctx, m); say("⚠️ 例外：" + t.getClass().getSimpleName()); return false;
        }
        String line = String.format(Locale.US, "[氛圍燈] %s 0x%X ← %d ｜ 回 %s、讀返 %d", label, id, v, ok, back);
        log.out(line); ControlLog.flush(ctx, line);
        say((back == v ? "✅ " : "⚠️ ") + label + " 寫 " + v + " → 讀返 " + back);
        // Success means the readback equals the written value, e.g. write 1 and read 1; the colour
        // buttons use a false here to try the RGB form.
        return back == v;
    }

    /* ── UI ── */
    LinearLayout buildUi() {
        LinearLayout col = new LinearLayout(ctx); col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout card = Ui.card(ctx, "💡 氛圍燈測試（實測寫得入嘅 5 個 ID）");
        col.addView(card);

        // 原值快讀
        for (int i = 0; i < IDS.length; i++) original[i] = get(IDS[i]);
        // original, filled just above, is what restore writes back; this note shows every entry
        // except the colour at index 2.
        Ui.note(ctx, card, "原值：" + NAMES[0] + "=" + original[0] + "、" + NAMES[1] + "=" + original[1]
                + "、" + NAMES[3] + "=" + original[3] + "、" + NAMES[4] + "=" + original[4]);

        // 全車 ONOFF
        swAll = new android.widget.Switch(ctx); swAll.setText("全車氛圍燈（ALL_ONOFF）");
        // setChecked runs before the listener is attached, so showing the current state does not
        // trigger a write.
        swAll.setChecked(original[0] == 1);
        swAll.setOnCheckedChangeListener((b, on) -> set(ID_ALL_ONOFF, on ? 1 : 0, "全車開關"));
        card.addView(swAll);

        // 底部燈區 ONOFF
        swBot = new android.widget.Switch(ctx); swBot.setText("底部燈區（BOTZONES）");
        swBot.setChecked(original[1] == 1);
        swBot.setOnCheckedChangeListener((b, on) -> set(ID_BOTZONES, on ? 1 : 0, "底部燈區"));
        card.addView(swBot);

        // 呼吸效果
        swBreath = new android.widget.Switch(ctx); swBreath.setText("呼吸效果（BREATHING_EFFECT_STATUS）");
        swBreath.setChecked(original[4] == 1);
        swBreath.setOnCheckedChangeListener((b, on) -> set(ID_BREATH, on ? 1 : 0, "呼吸效果"));
        card.addView(swBreath);

        // 底部燈區亮度（INTENSITY）：滑桿 0..100，按「套用光度」先寫入；初值由 original 推算（讀唔到用 20）
        card.addView(Ui.row(ctx));
        android.widget.TextView labIntensity = new android.widget.TextView(ctx); labIntensity.setText("光度（INTENSITY）"); labIntensity.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); card.addView(labIntensity);
        barIntensity = new android.widget.SeekBar(ctx); barIntensity.setMax(100);
        // A failed read (-1) starts the bar at 20; otherwise the reading is clamped to 0..100,
        // e.g. 150 becomes 100.
        barIntensity.setProgress(Math.max(0, Math.min(100, original[3] < 0 ? 20 : original[3])));
        valIntensity = Ui.value(ctx); valIntensity.setText(String.valueOf(barIntensity.getProgress()));
        LinearLayout rowI = Ui.row(ctx); rowI.addView(barIntensity, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); rowI.addView(valIntensity); card.addView(rowI);
        // Only this button writes; moving the bar alone sends nothing.
        Button applyI = new Button(ctx); applyI.setText("套用光度"); applyI.setOnClickListener(v -> set(ID_INTENSITY, barIntensity.getProgress(), "光度")); card.addView(applyI);

        // 底部燈區顏色（COLOR）：packed int，格式未確認；先試 ARGB(0xFF..)，失敗再試 RGB(0x00RRGGBB)
        card.addView(label("顏色（packed；格式未確認，試完睇實車邊個有效）"));
        String[][] colours = {{"紅","FF0000"},{"綠","00FF00"},{"藍","0000FF"},{"黃","FFFF00"},
                              {"紫","FF00FF"},{"青","00FFFF"},{"白","FFFFFF"},{"橙","FF8800"}};
        LinearLayout rowC = null;
        for (int i = 0; i < colours.length; i++) {
            // A new row starts at i = 0 and i = 4, giving two rows of four; rowC is always set
            // before its first use.
            if (i % 4 == 0) { rowC = Ui.row(ctx); card.addView(rowC); }
            // The hex string is parsed as a long and narrowed, e.g. FF8800 gives 0x00FF8800.
            final String name = colours[i][0]; final int rgb = (int) Long.parseLong(colours[i][1], 16);
            Button b = new Button(ctx); b.setText(name); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            b.setOnClickListener(v -> {
                // 先試 ARGB（帶 0xFF alpha），失敗再試純 RGB
                int argb = 0xFF000000 | rgb;
                // For orange the first write is 0xFF000000 | 0xFF8800 = 0xFFFF8800; the plain RGB
                // write runs only if that readback does not match.
                boolean ok = set(ID_COLOR, argb, "顏色 " + name + "（ARGB）");
                if (!ok) set(ID_COLOR, rgb, "顏色 " + name + "（RGB）");
            });
            rowC.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        // 閃爍（全車開關交替，由 app 控，間隔可調）
        card.addView(label("閃爍（由 app 定時開關 ALL_ONOFF；時間／速度完全可控）"));
        // Progress 0..19 maps to 100 + p*100 ms, so 4 gives the 500 ms shown; it is set before the
        // listener, so flashMs keeps its 500 default.
        barFlashMs = new android.widget.SeekBar(ctx); barFlashMs.setMax(19); barFlashMs.setProgress(4); // 100..2000ms
        valFlashMs = Ui.value(ctx); valFlashMs.setText("500 ms");
        barFlashMs.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(android.widget.SeekBar s, int p, boolean u) { flashMs = 100 + p * 100; valFlashMs.setText(flashMs + " ms"); }
            public void onStartTrackingTouch(android.widget.SeekBar s) {} public void onStopTrackingTouch(android.widget.SeekBar s) {}
        });
        LinearLayout rowF = Ui.row(ctx); rowF.addView(barFlashMs, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); rowF.addView(valFlashMs); card.addView(rowF);
        LinearLayout rowBtns = Ui.buttonRow(ctx, "▶ 開始閃爍", "⏹ 停止", "↩ 還原原值");
        card.addView(rowBtns);
        // The buttons are taken by position, matching the three labels given to buttonRow.
        Ui.firstButton(rowBtns).setOnClickListener(v -> startFlash());
        Ui.buttonAt(rowBtns, 1).setOnClickListener(v -> stopFlash());
        Ui.buttonAt(rowBtns, 2).setOnClickListener(v -> restore());
        // status is created last; until then say ignores its calls.
        status = Ui.value(ctx); card.addView(Ui.valueRow(ctx, "狀態", status));
        Ui.note(ctx, card, "全部動作都會自動寫 control-log 並上載（control-*.txt）");
        return col;
    }

    private android.widget.TextView label(String s) {
        android.widget.TextView v = new android.widget.TextView(ctx);
        v.setText(s); v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        return v;
    }

    /* ── 閃爍 ── */
    private void startFlash() {
        // A second start while already running only reports the current interval.
        if (flashing) { say("已經閃緊（" + flashMs + " ms）"); return; }
        flashing = true;
        String m0 = "[氛圍燈] 開始閃爍，間隔 " + flashMs + " ms";
        log.out(m0); ControlLog.flush(ctx, m0 + "（由 app 控制）");
        flasher = new Thread(() -> {
            // Starts false so the first toggle writes ON (1), then OFF, ON and so on.
            boolean on = false;
            // The worker re-reads the volatile flag each cycle, so a stop takes effect within one
            // interval plus one write, even when a new start follows before this worker wakes.
            while (flashing && flasher == Thread.currentThread()) {
                on = !on;
                set(ID_ALL_ONOFF, on ? 1 : 0, "閃爍 " + (on ? "ON" : "OFF"));
                // Sleeps at least 100 ms; an interrupt ends the worker without writing the stop
                // log line.
                try { Thread.sleep(Math.max(100, flashMs)); } catch (InterruptedException e) { return; }
            }
            String m1 = "[氛圍燈] 已停止閃爍"; log.out(m1); ControlLog.flush(ctx, m1);
        }, "amb-flash");
        flasher.start();
    }
    /**
     * The worker is not interrupted; it exits at its next loop check after the current write and
     * sleep, leaving ALL_ONOFF at whatever it last wrote.
     */
    private void stopFlash() { flashing = false; flasher = null; say("已停閃爍"); }

    private void restore() {
        for (int i = 0; i < IDS.length; i++) {
            // Skips negative entries, including the -1 of a failed read, and entries equal to
            // 0xFF; the others, colour included, are written back through set.
            if (original[i] > -1 && original[i] != 0xFF && original[i] != -65535) set(IDS[i], original[i], "還原 " + NAMES[i]);
        }
        say("已還原原值");
    }

    /**
     * Posts to the main looper so calls from the worker thread change the view on the UI thread.
     */
    private void say(String s) { if (status != null) ui.post(() -> status.setText(s)); }
}
