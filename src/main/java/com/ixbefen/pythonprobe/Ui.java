/*
 * Static factories for the plain views the screen is built from: a vertical card with a bold 16sp
 * title, 11sp note text, horizontal rows, 13sp value text, and rows of equal-width buttons.
 * buttonRow adds only Buttons, in label order, so firstButton and buttonAt can pick them by child
 * index.
 */
package com.ixbefen.pythonprobe;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 簡單 UI 元件：卡片、說明、橫列、數值、按鈕列。 */
final class Ui {
    private Ui() {}

    static LinearLayout card(Context ctx, String title) {
        LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels, not dp.
        card.setPadding(24, 24, 24, 24);
        TextView t = new TextView(ctx); t.setText(title); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(t);
        return card;
    }

    static void note(Context ctx, LinearLayout parent, String text) {
        TextView t = new TextView(ctx); t.setText(text); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        parent.addView(t);
    }

    static LinearLayout row(Context ctx) {
        LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }

    static TextView value(Context ctx) {
        TextView v = new TextView(ctx); v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        return v;
    }

    static LinearLayout buttonRow(Context ctx, String... labels) {
        LinearLayout row = row(ctx);
        for (String s : labels) {
            Button b = new Button(ctx); b.setText(s);
            // A width of 0 with weight 1 shares the row width equally, so three labels get a third
            // each.
            row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    static Button firstButton(LinearLayout row) { return buttonAt(row, 0); }

    /**
     * The child at i must be a Button, or the cast throws ClassCastException; an index past the
     * end gives null.
     */
    static Button buttonAt(LinearLayout row, int i) { return (Button) row.getChildAt(i); }

    static LinearLayout valueRow(Context ctx, String label, TextView value) {
        LinearLayout row = row(ctx);
        // A full-width colon is appended to the label, and the value view follows it in the same
        // row.
        TextView l = new TextView(ctx); l.setText(label + "："); l.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        row.addView(l);
        row.addView(value);
        return row;
    }
}
