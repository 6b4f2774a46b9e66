/*
 * Builds and shows a support chat dialog and sends typed messages to the server. A click on send
 * runs on the main thread: it sets sending and disables the inputs, then queues the request on the
 * single worker thread. That thread opens a session through ensure if none exists and posts the
 * text with the cursor. The reply's rows come back through the main-looper handler, where append
 * adds one bubble per row and moves cursor to the last id. Dismissing the dialog sets closed, and
 * results posted after that leave the views alone.
 */
package com.alvitec.futures.demo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Support chat dialog: one server session, a list of text and image messages, a draft line with a
 * send button and an image button. Requests run on one worker thread; results return on the main
 * looper.
 */
final class CustomerSupport {
    final Activity activity;
    final ApiClient api;
    final SharedPreferences preferences;
    /**
     * Prefix for entries in preferences; the tests read the entry key + "image_pending".
     */
    final String key = "support_";
    /**
     * Results from the worker are posted here because Android views may only be changed on the
     * main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so tasks submitted here run one at a time in submission order, and ensure's null
     * check on session cannot overlap another task of this executor.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created during field initialisation, before the constructor body assigns activity, api and
     * preferences, so those fields are still null while SupportImages' constructor runs.
     */
    final SupportImages images = new SupportImages(this);
    Dialog dialog;
    ScrollView scroll;
    LinearLayout messages;
    TextView status;
    EditText draft;
    Button send;
    /**
     * Null until ensure stores the id of a new server session; written on the worker thread.
     */
    String session;
    /**
     * Id of the last appended row, sent as "after" with each send; 0 before any row has arrived.
     */
    long cursor;
    /**
     * sending blocks a second send while one is running; closed becomes true on dismissal and is
     * never reset.
     */
    boolean sending, closed;

    CustomerSupport(Activity activity, ApiClient api) {
        this.activity = activity;
        this.api = api;
        preferences = activity.getSharedPreferences("support", Context.MODE_PRIVATE);
    }

    void open() {
        LinearLayout root = box();
        root.setPadding(dp(12), dp(12), dp(12), dp(12));
        messages = box();
        scroll = new ScrollView(activity);
        scroll.addView(messages);
        // Each scroll asks SupportImages to load the image bubbles now in view.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                images.loadVisible();
            }
        });
        // The message list has a fixed height of 220 dp, with the status line and the input row
        // below it.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220)));
        status = text("您好，请问有什么可以帮您？", 12, 0xff6e8395);
        root.addView(status);
        LinearLayout row = new LinearLayout(activity);
        root.addView(row);
        draft = new EditText(activity);
        draft.setHint("请输入消息");
        row.addView(draft, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        send = new Button(activity);
        send.setText("发送");
        send.setOnClickListener(new View.OnClickListener() {
            // Sends the draft's text the way SupportImages.upload sends an image; an empty draft
            // sends nothing.
            public void onClick(View view) {
                final String content = draft.getText().toString().trim();
                // The draft is trimmed, so a draft of only spaces counts as empty and returns
                // before anything changes, sending included.
                if (sending || content.isEmpty())
                    return;
                // The flag and inputs are switched off before the task is queued, so a second
                // click or an edit cannot slip in while the request runs.
                sending = true;
                send.setEnabled(false);
                draft.setEnabled(false);
                status.setText("正在发送…");
                worker.execute(new Runnable() {
                    public void run() {
                        try {
                            // Network calls run here, off the main thread, where Android would
                            // reject them.
                            ensure();
                            // Each click gets a fresh random requestId; cursor is read when the
                            // task runs, so the request asks for the rows after the last one
                            // shown.
                            JSONArray sent = api.post("/support/send", new JSONObject().put("content", content)
                                    .put("requestId", UUID.randomUUID().toString()).put("sessionId", session)
                                    .put("after", cursor).put("markRead", true)).getJSONArray("data");
                            handler.post(new Runnable() {
                                public void run() {
                                    // sending is cleared before the closed check, so it is reset
                                    // even after the dialog is gone.
                                    sending = false;
                                    if (closed || !dialog.isShowing())
                                        return;
                                    send.setEnabled(true);
                                    draft.setEnabled(true);
                                    // The draft is emptied only on success; on failure it keeps
                                    // its text for another try.
                                    draft.setText("");
                                    append(sent);
                                    status.setText("已发送");
                                }
                            });
                        } catch (Exception sendError) {
                            handler.post(new Runnable() {
                                public void run() {
                                    sending = false;
                                    if (closed || !dialog.isShowing())
                                        return;
                                    send.setEnabled(true);
                                    draft.setEnabled(true);
                                    status.setText("发送失败：" + sendError.getMessage());
                                }
                            });
                        }
                    }
                });
            }
        });
        row.addView(send);
        Button image = new Button(activity);
        image.setText("图片");
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                images.pick();
            }
        });
        row.addView(image);
        dialog = new Dialog(activity);
        dialog.setTitle("在线客服");
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface ignored) {
                closed = true;
            }
        });
        dialog.show();
    }

    /** Runs on the worker: opens a server session once. */
    void ensure() throws Exception {
        // If the post throws, session stays null and the next call tries again; once set, it is
        // kept for the life of this object.
        if (session == null)
            session = api.post("/support/session", new JSONObject()).getJSONObject("data").getString("sessionId");
    }

    void append(JSONArray rows) {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // Entries that are not JSON objects are skipped and leave cursor as it was.
            if (row == null)
                continue;
            String imageId = row.optString("imageId");
            // optString gives "" for a missing imageId, so such a row becomes a text bubble; any
            // other value becomes an image view from SupportImages.
            if (!imageId.isEmpty())
                messages.addView(images.message(imageId));
            else {
                TextView bubble = text(row.optString("content"), 15, 0xff172f47);
                bubble.setPadding(dp(10), dp(6), dp(10), dp(6));
                bubble.setBackground(bg(0xffe6edf5, 12));
                messages.addView(bubble);
            }
            // A missing or non-numeric id keeps the old cursor; rows with ids 4 and then 5 leave
            // it at 5.
            cursor = row.optLong("id", cursor);
        }
    }

    int dp(int value) {
        // Converts dp to pixels by the screen density and rounds: at density 1.5, dp(7) is 10.5,
        // which rounds to 11.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // The corner radius is given in dp and converted here.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    TextView text(String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        // setTextSize with a bare number takes scaled pixels (sp).
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    LinearLayout box() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }
}
