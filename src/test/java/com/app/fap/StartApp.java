/*
 * Runs the host side of the start command as a Robolectric test. It builds the launcher activity,
 * waits for pending work, then walks the view tree to print every visible text. It then draws the
 * decor view at a fixed phone size into a PNG.
 */
package com.app.fap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fap.activities.ConnectionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the host's part only. It starts the server stand-in, launches
 * the launcher activity with a device position, prints the texts on screen and saves a
 * screenshot to target/start/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends FapTestCase {

    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view exists and can be measured and drawn
        // below.
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().visible().get();
        idle();
        View root = activity.getWindow().getDecorView().getRootView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (server: " + server.getBaseUrl() + ")");
        printTexts(root);
        // Exact specs force a 1080×1920 layout whatever window size Robolectric reports, so the
        // layout matches the bitmap drawn into next.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/screen.png");
        // The path always has a parent; the boolean from mkdirs is ignored, so an existing
        // directory is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first walk that drops a non-visible view together with all its children, so text
     * inside a GONE container is never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field prints its hint in brackets, e.g. an empty login box with hint
            // "Login" prints "EditText: [Login]", and a field with no hint prints "[null]".
            String text = textView.getText().length() > 0 ? textView.getText().toString() : "[" + textView.getHint() + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
