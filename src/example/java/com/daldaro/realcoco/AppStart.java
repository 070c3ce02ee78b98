/*
 * Launches MainActivity under Robolectric against TestBackend, waits for startup work to finish,
 * then prints what the user would see. That is the main web view's last loaded URL, the bottom tab
 * names, the message of any dialog still showing and the latest toast. Last, it draws the window
 * and that dialog into a PNG. The order matters: the backend is started before the launch, and
 * settle runs before anything is read, so that loads, dialogs and toasts fired at startup have
 * already happened.
 */
package com.daldaro.realcoco;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as a phone's launcher would, against the backend stand-in, and prints
 * what the screen shows. Run with `mvn -q test -Dtest=AppStart` (not part of `mvn test`).
 * The window is written to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ko-rKR-w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + TestBackend.start());
        // launch() hands back a controller whose get() yields the created activity.
        MainActivity activity = TestBackend.launch().get();
        // Lets queued startup work run before the screen state is inspected.
        TestBackend.settle(3000);

        // webFragment can be null, so "(none)" is printed rather than dereferencing it.
        System.out.println("main web view: " + (activity.webFragment == null ? "(none)"
                : shadowOf(activity.webFragment.webView).getLastLoadedUrl()));
        if (activity.webFragment != null) {
            StringBuilder tabs = new StringBuilder();
            // Each menu item is a map, and its "name" value is printed with a trailing space, e.g.
            // "Home Cart " for two tabs.
            for (HashMap<String, String> item : activity.webFragment.bottomMenu.items) tabs.append(item.get("name")).append(' ');
            System.out.println("tab menu: " + tabs);
        }
        // The latest dialog may already be dismissed, so it is used only while isShowing() is
        // true.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Only dialogs built on the standard message layout have android.R.id.message; for
            // others the dialog's class name is printed.
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + (message != null ? message.getText() : dialog.getClass().getSimpleName()));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, so nothing outside the activity
        // window is captured.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            // A dialog lives in its own window and is not part of the activity decor view, so it
            // is drawn on top, centred. For example, a 720-wide window and a 600-wide dialog shift
            // the canvas right by 60.
            canvas.translate((window.getWidth() - dv.getWidth()) / 2f, (window.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // The path is relative to the working directory, so the target folder must exist;
        // try-with-resources closes the stream even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/app-start.png");
    }
}
