/*
 * Brings the app up once outside the test suite, against a live server on a free port, and keeps
 * the result for inspection. Native graphics mode makes drawing the decor view produce real
 * pixels.
 */
package com.alsator.p865;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;

/**
 * Starts the app: the backend stand-in, then MainActivity under Robolectric. Writes the screen to
 * target/screen.png and prints the texts on it. Run with the README's start command; the test run
 * leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port; the socket is closed again before the
        // server binds that port.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        BackendServer.start(port);
        // InteractionTest reads this same property back to learn the port.
        System.setProperty("p865.backend", "http://127.0.0.1:" + port + "/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of idling the main looper, with 100 ms sleeps between them, give about five
        // seconds for requests to answer and post their results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png. Texts on it:");
        printTexts(decor);
        BackendServer.stop();
    }

    /**
     * Walks the view tree depth first and prints each visible, non-empty text, indented by two
     * spaces.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
