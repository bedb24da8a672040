/*
 * Polls a fixed list of integer IDs through Live.function on a background thread about every 150
 * ms. It records each change in value as a timestamped line that also carries that pass's two
 * turn-signal readings, and uploads a text report through ControlLog. All state is static and
 * shared between the caller's thread and the worker: the running flag, the last value seen per ID,
 * a newest-first change list capped at 400, the status text and the last upload time. start()
 * toggles monitoring on and off. The worker uploads by itself at most every 30 seconds, and stop()
 * joins the worker before a final upload.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ADAS／盲區監察：輪詢一批候選 ID，任何數值變動即記錄，並定時上載結果。
 */
final class AdasWatch {

    /**
     * Receives the user-facing start and stop messages; per-change lines and upload results go to
     * ControlLog instead.
     */
    interface Logger {
        void out(String line);
    }

    /** 候選 ID */
    static final int[] IDS = {268435456, 536870912, 537003520, 537068800, 537069056, 537264640, 537264896, 537265408,
            537329920, 537330176, 537330432, 537330688, 537330944, 537331200, 537331456, 537331712, 537331968,
            537332224, 537332480, 537332736, 537332992, 537333248, 537333504, 537333760, 537408512, 537526528,
            537526784, 537527040, 537527296, 537527552, 537527808, 537528064, 537528320, 537528576, 537592064,
            537592320, 537788672, 537788928, 538050816, 538051072, 538771712, 553648128, 570425344, 587202560,
            603979776, 620756992, 637534208, 654311424, 671088640, 671154432, 671219968, 671351040, 671351296,
            671416576, 671416577, 671416578, 671416579, 671416832, 671416833, 671416834, 671416835, 671482112,
            671482368, 671482369, 671482370, 671482371, 671482624, 671482880, 671482881, 671482882, 671482883,
            671482884, 671482885, 671483136, 671483392, 671483648, 671483904, 671484160, 671484416, 671485952,
            671547648, 671547904, 671548160, 671548416, 671613184, 671613440, 671613696, 671613952, 671614208,
            671614209, 671614210, 671614211, 671614464, 671614720, 671614721, 671614722, 671614723, 671614976,
            671615232, 671615488, 671615744, 671616000, 671616256, 671616512, 671616768, 671617024, 671617280,
            671617536, 671617792, 671618048, 671618304, 671618560, 671618816, 671619072, 671619328, 671619584,
            671619840, 671620096, 671620352, 671620608, 671620864, 671621120, 671621376, 671621632, 671621888,
            671622144, 671622400, 671622656, 671622912, 671623168, 671623424, 671623680, 671623936, 671624192,
            671624448, 671624704, 671624960, 671625216, 671625472, 671625728, 671625984, 671626240, 671626496,
            671626752, 671627008, 671627264, 671627520, 671627776, 671628032, 671628288, 671628544, 671628800,
            671629056, 671629312, 671629568, 671629824, 671630080, 671630336, 671630592, 671630848, 671631104,
            671631360, 671631616, 671631872, 671632128, 671632384, 671632640, 671632896, 671633152, 671633408,
            671633664, 671633920, 671634176, 671634432, 671634688, 671634944, 671635200, 671635456, 671635712,
            671635968, 671636224, 671636480, 671636736, 671636992, 671637248, 671637504, 671637760, 671638016,
            671638272, 671638528, 671638784, 671639040, 671639296, 671639552, 671639808, 671640064, 671640320,
            671640576, 687865856, 704643072, 704708864, 704709120, 704709376, 704709632, 704774400, 704774656,
            704839936, 704840192, 704905472, 704905728, 704971008, 704971264, 704971520, 704971776, 704972032,
            704972288, 704972544, 704972545, 704972546, 704972547, 704972800, 705036544, 705036800, 705036801,
            705036802, 705036803, 705036804, 705036805, 705036806, 705036807, 705036808, 705037056, 705037057,
            705037058, 705102080, 705102336, 705102592, 705167616, 705167872, 705168128, 705168384, 705168640,
            705168896, 705169152, 705169408, 705169664, 705169920, 705170176, 705170432, 705170688, 705170944,
            705171200, 705235456, 705235712, 705235968, 705236224, 705236480, 705236736, 705236992, 705237248,
            705237504, 705237760, 705238016, 705238272, 705238528, 705238784, 705239040, 705239296, 705239552,
            705239808, 705240064, 705240320, 705240576, 705240832, 705241088, 705241344, 705241600, 705241856,
            705242112, 705242368, 705242624, 705242880, 705243136, 705243392, 705243648, 705243904, 705244160,
            705244416, 705244672, 705244928, 721420288, 738197504, 754974720, 771751936, 771817728, 771817729,
            771817730, 771817731, 771817732, 771817733, 771817734, 771817735, 771817984, 771818240, 771818496,
            771883264, 771948800, 772014336, 772079872, 772145408, 772210944, 772276480, 772276736, 772276992,
            772277248, 772277504, 772277760, 772278016, 772278272, 772278784, 772279040, 772279296, 772279552,
            772279808, 772280064, 772280320, 772284416, 772288512, 772288768, 772289024, 772289280, 772289792,
            772290048, 772290304, 772290560, 772290816, 772291072, 772291328, 772291584, 772291840, 772292096,
            772292352, 788529152, 1073741824, 1342177280, Integer.MIN_VALUE, -1610612736, -1610608639, -1610608638,
            -1610608637, -1610608636, -1610608635, -1610608634, -1610608633, -1610608632, -1610608631, -1610608630,
            -1610608629, -1610608628, -1610608627, -1610608626, -1610608625, -1610604543, -1610604542, -1610604541,
            -1610604540, -1610604539, -1610604538, -1610600447, -1610600446, -1610600445, -1610600444, -1610600443,
            -1610600442, -1610600441, -1610600440, -1610600439, -1610600438, -1610600437, -1610596351, -1610596350,
            -1610596349, -1610596348, -1610596347, -1610592255, -1610592254, -1610592253, -1610592252, -1610592251,
            -1610588159, -1610584063, -1610584062, -1610584061, -1610584060, -1610584059, -1610584058, -1610579967,
            -1610579966, -1610579965, -1610579964, -1610579963};
    /**
     * Both are read once per pass before the ID loop, so every change logged in one pass carries
     * the same left and right readings; upload() reads them again for its header.
     */
    static final int ID_TURN_LEFT = 0x21051100, ID_TURN_RIGHT = 0x21051200;

    /**
     * Volatile so the worker sees stop()'s write and leaves its loop once the current pass ends.
     */
    private static volatile boolean running = false;
    private static Thread worker;
    /**
     * Holds only IDs that have returned a non-null value, in the order they first did, which is
     * also the order of the upload snapshot; only the worker writes to it.
     */
    private static final Map<Integer, Integer> LAST = new LinkedHashMap<>();
    /**
     * Guarded by its own monitor rather than the class lock, so recent() and upload() can read it
     * while start() or stop() holds the class lock.
     */
    private static final List<String> CHANGES = new ArrayList<>();
    private static String status = "未啟動";
    /**
     * Starting at 0 means the first pass that has any change uploads at once, because now minus 0
     * is far past 30000.
     */
    private static long lastUpload = 0;

    private AdasWatch() {}

    static boolean running() { return running; }

    static String status() { return status; }

    static List<String> recent() {
        synchronized (CHANGES) {
            // Copies at most the 12 newest lines under the lock, so later inserts by the worker
            // cannot alter the caller's list; with 5 changes it returns all 5, and with none it
            // returns an empty list.
            return new ArrayList<>(CHANGES.subList(0, Math.min(12, CHANGES.size())));
        }
    }

    /** 已在監察時再次呼叫即停止。 */
    static synchronized void start(Context ctx, Logger log) {
        if (running) {
            stop(ctx, log);
            return;
        }
        running = true;
        // Clearing both lists means a new session never compares against the previous session's
        // values; its first pass only fills LAST and logs nothing.
        CHANGES.clear();
        LAST.clear();
        status = "監察中…";
        log.out("🛰 ADAS／盲區監察開始（" + IDS.length + " 個 ID，任何變動即記錄）");
        worker = new Thread(() -> {
            int pass = 0;
            while (running) {
                pass++;
                try {
                    int turnL = v(ctx, ID_TURN_LEFT);
                    int turnR = v(ctx, ID_TURN_RIGHT);
                    for (int id : IDS) {
                        int val = v(ctx, id);
                        // A null reading arrives here as -999 and is skipped without updating
                        // LAST, so an ID that stops answering keeps its old value and its next
                        // reading is compared with that value.
                        if (val == -999) continue;
                        Integer prev = LAST.get(id);
                        // The null check skips an ID's first reading; prev is unboxed against the
                        // int val, so the comparison is numeric. For example, ID 268435456 going
                        // from 3 to 5 with L0 R1 gives "0x10000000 3→5（L0 R1）".
                        if (prev != null && prev != val) {
                            // 每次變動都附上當輪轉向燈值
                            String line = String.format(java.util.Locale.US,
                                "0x%X %d→%d（L%d R%d）", id, prev, val, turnL, turnR);
                            note(line);
                        }
                        LAST.put(id, val);
                    }
                    // Reports the pass number, the number of IDs tracked so far, and the size of
                    // the change list, which stops growing at 400.
                    status = "監察中（第 " + pass + " 輪，追蹤 " + LAST.size()
                        + " 個，變動 " + CHANGES.size() + " 次）";
                    // 有變動時最多每 30 秒自動上載一次
                    long now = System.currentTimeMillis();
                    // Needs both a gap of more than 30 seconds and a non-empty change list;
                    // lastUpload is set before the call, so a failed upload still waits the full
                    // interval.
                    if (now - lastUpload > 30_000 && CHANGES.size() > 0) {
                        lastUpload = now;
                        upload(ctx, false);
                    }
                    // An interrupt during this pause or the error back-off ends the thread through
                    // the return statements below.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    status = "監察中（有錯誤 " + t.getClass().getSimpleName() + "）";
                    try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
                }
            }
        }, "adas-watch");
        worker.start();
    }

    static synchronized void stop(Context ctx, Logger log) {
        // Only the call that actually turns monitoring off writes the final status and uploads,
        // once the worker has ended its pass; start() waits for it.
        boolean was = running;
        running = false;
        if (was) {
            // join waits for the last pass to finish, including its sleep or back-off and any
            // upload already running, so the count and report below see the complete change list.
            try { worker.join(); } catch (InterruptedException ignored) {}
            status = "已停止（共 " + CHANGES.size() + " 次變動）";
            log.out("⏹ ADAS 監察停止 → 上載結果");
            // Called directly, so the final report is sent whatever the 30-second timer says.
            upload(ctx, true);
        }
    }

    /**
     * Formats the time at call time, prepends the line, and also forwards it to ControlLog with
     * the application context.
     */
    private static void note(String s) {
        String ts = new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.US)
                .format(new java.util.Date());
        String line = ts + "  " + s;
        synchronized (CHANGES) {
            CHANGES.add(0, line);
            // Removing from the tail drops the oldest line, so the list holds at most 400 entries.
            if (CHANGES.size() > 400) CHANGES.remove(CHANGES.size() - 1);
        }
        ControlLog.note(App.ctx, "[ADAS] " + line);
    }

    private static int v(Context ctx, int id) {
        Integer x = Live.function(ctx, id);
        // Turns a null reading into -999, which both the loop and the report use as the "no value"
        // marker.
        return x == null ? -999 : x;
    }

    /** 上載：總覽 + 全部變動記錄 + 現值快照，一份 txt。 */
    static void upload(Context ctx, boolean force) {
        try {
            StringBuilder sb = new StringBuilder();
            // The report has a header with time, ID count, status and current turn readings, then
            // all change lines newest first, then a snapshot of the last known values.
            sb.append("=== ADAS／盲區監察 ").append(Drive.now()).append(" ===\n");
            sb.append("監察 ").append(IDS.length).append(" 個候選 ID；").append(status).append('\n');
            sb.append("轉向燈：LEFT=").append(v(ctx, ID_TURN_LEFT))
                    .append(" RIGHT=").append(v(ctx, ID_TURN_RIGHT)).append('\n');
            sb.append("\n--- 變動記錄（新→舊）---\n");
            synchronized (CHANGES) {
                for (String s : CHANGES) sb.append(s).append('\n');
            }
            sb.append("\n--- 現值快照（只列有值嘅）---\n");
            for (Map.Entry<Integer, Integer> e : LAST.entrySet()) {
                sb.append(String.format(java.util.Locale.US, "0x%X = %d\n", e.getKey(), e.getValue()));
            }
            // The name is built from local time to the second plus the SDK level, so two uploads
            // in the same second get the same name.
            String name = "adas-"
                    + new java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US)
                    .format(new java.util.Date()) + "-" + android.os.Build.VERSION.SDK_INT + ".txt";
            String res = ControlLog.upload(ctx, name, sb.toString());
            ControlLog.note(ctx, "[ADAS] 上載 " + name + " → " + res);
        } catch (Throwable t) {
            ControlLog.note(ctx, "[ADAS] 上載失敗 " + t.getClass().getSimpleName());
        }
    }
}
