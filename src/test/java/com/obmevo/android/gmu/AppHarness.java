/*
 * Helpers for Robolectric tests: start TransitServer, step the main looper until a condition
 * holds, and read text, rows and colors from views. waitFor lets network responses from other
 * threads reach the UI before the test asserts.
 */
package com.obmevo.android.gmu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.TransitServer;

/** What the tests share: the stand-in services, waiting on the main looper, reading the screen. */
public final class AppHarness {

    public static void startServices() {
        try {
            TransitServer.start();
        } catch (Exception e) {
            // A server that fails to start fails the test at once rather than later as a timeout.
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper, and the clock for the loopers of other threads, until the condition
     * holds, as responses arrive from other threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // At most 500 rounds of 20 ms looper time plus a 20 ms sleep, so a condition that never
        // holds fails after about ten seconds of real time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Checked after each idle, so a condition that is already true returns after one
            // round.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives worker threads real time to post their results to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** The text of every visible TextView under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped with its whole subtree, so text inside an invisible or gone
        // container is not collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and edit fields are TextView subclasses, so their text is collected too.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** A view of each row of a list, from its adapter. */
    public static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh view for every row, with no recycling, so rows that would be off
            // screen are included.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    public static int color(View row, int id) {
        // Throws ClassCastException if the background is not a ColorDrawable, and
        // NullPointerException if no view has that id.
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
