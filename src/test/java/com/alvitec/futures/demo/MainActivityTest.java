/*
 * Runs MainActivity under Robolectric against StubBackend on port 18765 and drives the support
 * chat as a user would. Setup builds the activity, which opens the chat dialog, so each test
 * starts with the dialog showing. Requests run on CustomerSupport's worker thread and post back to
 * the main looper, so the tests call await, which keeps idling the main looper until a condition
 * holds. The tests cover the launch screen's drawing, text sending, an image going from picker
 * through preview and send to full view, and an image send that fails and is retried.
 */
package com.alvitec.futures.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.StubBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubBackend stub;
    private MainActivity activity;
    private CustomerSupport support;

    @Before public void start() throws Exception {
        stub = new StubBackend(18765);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        support = activity.support;
    }

    @After public void stop() {
        stub.stop();
    }

    /** Runs the main looper until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 10 ms and fails after 30 seconds; each idle runs whatever the worker has
        // posted by then.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * The three channel differences must sum to less than 24, so differences of 10, 8 and 5 (23)
     * pass and 10, 8 and 6 (24) fail; alpha is ignored.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) + Math.abs(Color.green(color) - Color.green(expected))
                + Math.abs(Color.blue(color) - Color.blue(expected)) < 24;
    }

    @Test public void showsTheLaunchScreenUnderTheChat() {
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(screen instanceof LaunchScreen);
        // Lays out and draws the screen at 360x720 so fixed pixels can be sampled.
        screen.layout(0, 0, 360, 720);
        Bitmap shot = Bitmap.createBitmap(360, 720, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        assertTrue(near(shot.getPixel(2, 2), 0xFF07192E));
        assertTrue(near(shot.getPixel(10, 700), 0xFFF7FAFC));
        assertTrue(near(shot.getPixel(130, 209), 0xFF183A52));
        assertTrue(near(shot.getPixel(180, 209), 0xFFD3AD6D));
        assertTrue(support.dialog.isShowing());
    }

    @Test public void sendsTheDraftTextButNoEmptyOne() throws Exception {
        // performClick runs the listener at once, and the spaces-only draft must leave sending
        // false.
        support.draft.setText("  ");
        support.send.performClick();
        assertFalse(support.sending);
        support.draft.setText("请问如何入金？");
        support.send.performClick();
        // The reply's rows are appended on the main looper, so the test waits for the bubble.
        await(() -> support.messages.getChildCount() == 1);
        assertEquals("请问如何入金？", ((TextView) support.messages.getChildAt(0)).getText().toString());
        assertEquals("", support.draft.getText().toString());
    }

    private void clickImageButton() {
        ViewGroup row = (ViewGroup) support.send.getParent();
        // The image button is the row's last child, added after the send button.
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    /** The image button's picker hands back a 2000x1000 JPEG that EXIF says to turn by 90 degrees. */
    private void pickImage() throws Exception {
        Bitmap picture = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream output = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, output);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is saved into the file so the app has to turn the picture upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        clickImageButton();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        // Delivers the picked file as the picker's result; MainActivity forwards it to
        // support.images.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Waits until SupportImages has finished preparing the picked picture.
        await(() -> !support.images.preparing);
    }

    private static AlertDialog confirm() {
        // The latest dialog is taken to be the send confirmation, which its positive button's text
        // checks.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发送图片", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        return confirm;
    }

    @Test public void sendsAPickedImageAndOpensItsBubble() throws Exception {
        pickImage();
        Bitmap preview = ((BitmapDrawable) ((ImageView) shadowOf(confirm()).getView()).getDrawable()).getBitmap();
        // Turned upright, the picture is 1000x2000; the preview is expected at a quarter of that,
        // 250x500.
        assertEquals(250, preview.getWidth());
        assertEquals(500, preview.getHeight());
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> support.messages.getChildCount() == 1);
        SupportImages.Photo photo = (SupportImages.Photo) support.messages.getChildAt(0);
        await(() -> photo.loaded);
        assertEquals("点击查看大图", photo.hint.getText().toString());
        photo.performClick();
        ViewGroup viewer = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The viewer's picture is expected as the second child of the first view in its content.
        ImageView full = (ImageView) ((ViewGroup) viewer.getChildAt(0)).getChildAt(1);
        await(() -> full.getDrawable() != null);
        // The server holds the picture shrunk to fit 1600 and turned upright.
        Bitmap sent = ((BitmapDrawable) full.getDrawable()).getBitmap();
        // 500x1000 is half of the upright 1000x2000.
        assertEquals(500, sent.getWidth());
        assertEquals(1000, sent.getHeight());
    }

    @Test public void aFailedSendKeepsTheDraftAndTheRetryReusesItsRequestId() throws Exception {
        // A session is opened first, on the test thread, so it exists on the backend that is about
        // to stop and can be carried over to the new one.
        support.ensure();
        pickImage();
        // With the backend gone, the send fails.
        stub.stop();
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !support.sending);
        // The failed image draft is kept in preferences as JSON holding attempted and its
        // requestId.
        JSONObject draft = new JSONObject(support.preferences.getString(support.key + "image_pending", ""));
        assertTrue(draft.getBoolean("attempted"));
        // The server comes back with its sessions.
        StubBackend restarted = new StubBackend(18765);
        // Only the chats are copied, so the session id stays valid; keys and pictures start empty.
        restarted.chats.putAll(stub.chats);
        stub = restarted;
        // Clicking the image button again brings back the confirmation for the kept draft, now
        // with a retry-later button.
        clickImageButton();
        assertEquals("稍后重试", confirm().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        confirm().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> support.messages.getChildCount() == 1);
        JSONArray held = stub.chats.get(support.session);
        assertEquals(1, held.length());
        // A single stored message whose requestId equals the kept draft's shows that the retry
        // reused it; the preference entry is gone once the send succeeds.
        assertEquals(draft.getString("requestId"), held.getJSONObject(0).getString("requestId"));
        assertFalse(support.preferences.contains(support.key + "image_pending"));
    }
}
