/*
 * Test helper that opens MainActivity through Robolectric, finds views by walking the decor view
 * tree, clicks by exact text, and reads all on-screen text after running pending main-looper work.
 * waitFor combines Robolectric's looper clock with real sleeps, because the app's background
 * threads run in real time while posted UI work needs the looper idled. It also reaches the
 * in-memory car, starts the upload receiver by reflection, and reads uploaded files and the
 * control log from disk.
 */
package com.ixbefen.pythonprobe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ecarx.xui.adaptapi.car.Car;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: MainActivity opened as the app starts, its views, the car stand-in and the receiver. */
final class Screen {
    /**
     * setup() takes the activity through create, start and resume, so its views exist as soon as a
     * Screen is constructed.
     */
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    static Car.Function car() { return Car.create(null).getICarFunction(); }

    /** The upload receiver of stubs/, on the port the upload URL names. */
    static HttpServer receiver(Path folder) throws Exception {
        // The class is loaded by name because it sits in the default package, which a named
        // package cannot import.
        return (HttpServer) Class.forName("UploadServer").getMethod("start", int.class, Path.class)
                .invoke(null, 8765, folder);
    }

    static String uploaded(Path folder, String prefix) {
        StringBuilder sb = new StringBuilder();
        // listFiles returns files in no fixed order, so when several files match, their order in
        // the result can vary.
        for (File f : folder.toFile().listFiles()) {
            if (f.getName().startsWith(prefix)) sb.append(f.getName()).append('\n').append(read(f.toPath()));
        }
        return sb.toString();
    }

    String controlLog() { return read(new File(activity.getFilesDir(), "control-log.txt").toPath()); }

    private static String read(Path p) {
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    <T extends View> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    TextView view(String text) {
        // The match is on exact full text, and the first such view in tree order wins; if none
        // matches, an AssertionError is thrown.
        for (TextView t : all(TextView.class)) if (t.getText().toString().equals(text)) return t;
        throw new AssertionError("no view " + text);
    }

    /**
     * Idling after the click runs whatever was posted to the main looper, such as log lines
     * appended through runOnUiThread from other threads.
     */
    void click(String text) { view(text).performClick(); idle(); }

    String text() {
        idle();
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(TextView.class)) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    /** The live threads that have this name. */
    static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the screen's posted work, a second of its clock at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // There are at most 150 rounds, which is up to 150 s of looper time and roughly 15 s of
        // real time; the assert then fails if the condition still does not hold.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
