package com.alvitec.futures.demo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import backend.StubBackend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its host runs it here: the stub backend, then MainActivity under Robolectric.
 * What the screen shows, the chat over the launch screen, is saved as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        StubBackend stub = new StubBackend(18765);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View screen = activity.getWindow().getDecorView();
            View chat = activity.support.dialog.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            screen.draw(canvas);
            canvas.translate((screen.getWidth() - chat.getWidth()) / 2f, (screen.getHeight() - chat.getHeight()) / 2f);
            chat.draw(canvas);
            try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        } finally {
            stub.stop();
        }
    }
}
