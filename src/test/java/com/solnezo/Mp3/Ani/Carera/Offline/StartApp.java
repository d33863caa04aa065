/*
 * Walks the app as a device would and records what it shows, without asserting anything. It resets
 * TestHost, registers media, and routes binds to AudioService to a running instance before
 * launching, so screens that bind find a service. For each screen, show() runs the looper for a
 * second, prints the text of every visible TextView, then lays the window out at 480×800 and draws
 * it to a PNG.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the device's part and no more. It launches the manifest's launcher activity,
 * prints what the screen shows and writes target/home.png; then it opens each screen that the home
 * screen lists, the same way, and writes target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Resets the local broadcast manager and the map of running services.
        new TestHost();
        AudioServiceTest.registerMedia();
        // Screens that bind to AudioService reach this running instance.
        TestHost.bind(AudioService.class);
        Activity home = ShellTest.launch();
        show(home, "home");
        ListView list = home.findViewById(R.id.home_list);
        for (int i = 0; i < list.getCount(); i++) {
            // The click queues an intent; the screen is then built from that intent so that it
            // gets its component and extras.
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(home).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            show(Robolectric.buildActivity(type, intent).setup().get(), "screen-" + (i + 1));
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // Lets posted work and started services run for a second before the screen is captured.
        TestHost.settle(1000);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(root);
        // The exact 480×800 measure matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
