/*
 * Handles image messages in a customer support chat: choosing a JPEG or PNG with the system
 * picker, preparing it on a worker thread, keeping it as a draft in shared preferences, confirming
 * and uploading it, and showing received images as thumbnails that load on demand. Background work
 * runs on chat.worker and every UI change is posted back through chat.handler. The preparing flag
 * and chat.sending keep one preparation or upload running at a time. While a draft is stored under
 * the chat key plus "image_pending", pick() offers that draft again instead of opening the picker,
 * and only a successful upload or cancelling an unattempted draft removes it.
 */
package com.alvitec.futures.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportImages {
    /**
     * Request code passed with the picker intent; the activity result for it is expected to be
     * forwarded to result().
     */
    static final int PICK = 7406;
    final CustomerSupport chat;
    /**
     * Weak references let thumbnails that are no longer referenced be collected; loadVisible()
     * prunes cleared or detached entries.
     */
    final ArrayList<WeakReference<Photo>> photos = new ArrayList<>();
    /**
     * True from the moment a picked image is accepted until the worker posts its outcome back to
     * the UI thread.
     */
    boolean preparing;

    SupportImages(CustomerSupport chat) {
        this.chat = chat;
    }

    void pick() {
        if (chat.sending || preparing)
            return;
        // A stored draft, whether new or already attempted, is shown again with its own requestId
        // instead of letting a second image replace it.
        String draft = chat.preferences.getString(chat.key + "image_pending", "");
        if (!draft.isEmpty()) {
            try {
                preview(new JSONObject(draft));
            } catch (Exception pendingError) {
                error("待发送图片无法恢复，请联系客服处理");
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});
        try {
            chat.activity.startActivityForResult(intent, PICK);
        } catch (ActivityNotFoundException exception) {
            error("未找到图片选择器");
        }
    }

    /** Cancellation never creates a draft. */
    void result(int resultCode, Intent data) {
        // Cancelling or returning no URI leaves preferences and the preparing flag untouched.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        final Uri uri = data.getData();
        preparing = true;
        chat.status.setText("正在处理图片…");
        chat.worker.execute(new Runnable() {
            public void run() {
                try {
                    ByteArrayOutputStream source = new ByteArrayOutputStream();
                    InputStream input = chat.activity.getContentResolver().openInputStream(uri);
                    if (input == null)
                        throw new Exception("无法读取图片");
                    try {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // Checked before writing, so no more than 10 MiB is ever buffered:
                            // with 10,480,000 bytes held, a further 8192-byte read exceeds
                            // 10,485,760 and aborts.
                            if (source.size() + read > 10 * 1024 * 1024)
                                throw new Exception("请选择10MB以内图片");
                            source.write(buffer, 0, read);
                        }
                    } finally {
                        input.close();
                    }
                    byte[] data = source.toByteArray();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    // Decodes only the header; the dimensions stay non-positive when the bytes are
                    // not a decodable image, which the next check rejects.
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 20000 || bounds.outHeight > 20000)
                        throw new Exception("图片格式或尺寸不支持");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize starts at 0 and is treated as 1, then doubles until the longest
                    // side divided by it is at most 1600: for 5000 px, 5000 and 2500 are too large
                    // and 4 gives 1250.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, options.inSampleSize) > 1600)
                        options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (bitmap == null)
                        throw new Exception("图片无法读取");
                    try {
                        // Orientation is read from the original bytes; an IOException skips
                        // rotation and keeps the decoded bitmap as it is.
                        int rotation = new ExifInterface(new ByteArrayInputStream(data)).getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        Matrix rotate = new Matrix();
                        if (rotation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL)
                            rotate.setScale(-1, 1);
                        else if (rotation == ExifInterface.ORIENTATION_ROTATE_180)
                            rotate.setRotate(180);
                        else if (rotation == ExifInterface.ORIENTATION_FLIP_VERTICAL)
                            rotate.setScale(1, -1);
                        else if (rotation == ExifInterface.ORIENTATION_TRANSPOSE) {
                            // Transpose is a 90 degree rotation followed by a horizontal mirror;
                            // transverse below does the same with 270 degrees.
                            rotate.setRotate(90); rotate.postScale(-1, 1);
                        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_90)
                            rotate.setRotate(90);
                        else if (rotation == ExifInterface.ORIENTATION_TRANSVERSE) {
                            rotate.setRotate(270); rotate.postScale(-1, 1);
                        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270)
                            rotate.setRotate(270);
                        if (!rotate.isIdentity()) {
                            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotate, true);
                            // The original is recycled only when a new bitmap was created, so the
                            // same object is never both recycled and kept.
                            if (rotated != bitmap) {
                                bitmap.recycle();
                                bitmap = rotated;
                            }
                        }
                    } catch (IOException ignored) {
                    }
                    /* Flatten onto white before JPEG encoding. */
                    Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(opaque);
                    // RGB_565 has no alpha channel, so filling with white first makes transparent
                    // PNG areas white in the JPEG.
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    bitmap.recycle();
                    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                    opaque.compress(Bitmap.CompressFormat.JPEG, 85, encoded);
                    // A second pass at quality 65 is made only when quality 85 exceeds 2 MiB; a
                    // result still over the limit is rejected below.
                    if (encoded.size() > 2 * 1024 * 1024) {
                        encoded.reset();
                        opaque.compress(Bitmap.CompressFormat.JPEG, 65, encoded);
                    }
                    opaque.recycle();
                    if (encoded.size() > 2 * 1024 * 1024)
                        throw new Exception("图片仍超过2MB，请缩小后重试");
                    // The requestId is created once per draft and stored with it; Base64 NO_WRAP
                    // keeps the image data on a single line.
                    final JSONObject pending = new JSONObject().put("content", "[图片]")
                            .put("requestId", UUID.randomUUID().toString())
                            .put("imageData", Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP));
                    /* Persist before offering the send action, so the draft can be restored later. */
                    if (!chat.preferences.edit().putString(chat.key + "image_pending", pending.toString()).commit())
                        throw new Exception("无法保存待发送图片");
                    // preparing is cleared even when the chat dialog has gone; the saved draft
                    // then comes back on the next pick().
                    chat.handler.post(new Runnable() {
                        public void run() {
                            preparing = false;
                            if (!chat.closed && chat.dialog != null && chat.dialog.isShowing()) {
                                chat.status.setText("图片已就绪，请确认发送");
                                preview(pending);
                            }
                        }
                    });
                } catch (Exception prepareError) {
                    // A null exception message falls back to the generic text inside error().
                    chat.handler.post(new Runnable() {
                        public void run() {
                            preparing = false;
                            if (!chat.closed)
                                error(prepareError.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Decodes the draft at half size for the confirmation dialog; the dismiss listener recycles
     * that bitmap whichever way the dialog closes.
     */
    void preview(final JSONObject pending) {
        if (chat.closed)
            return;
        byte[] data = Base64.decode(pending.optString("imageData"), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        final ImageView view = new ImageView(chat.activity);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setMaxHeight(chat.dp(340));
        view.setPadding(chat.dp(16), chat.dp(8), chat.dp(16), chat.dp(8));
        boolean attempted = pending.optBoolean("attempted");
        AlertDialog confirm = new AlertDialog.Builder(chat.activity)
                .setTitle("发送图片")
                .setView(view)
                .setNegativeButton(attempted ? "稍后重试" : "取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read at click time because upload() sets it on this same
                        // object; an attempted draft stays stored so pick() offers it again.
                        if (!pending.optBoolean("attempted"))
                            chat.preferences.edit().remove(chat.key + "image_pending").apply();
                    }
                })
                .setPositiveButton("发送图片", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        upload(pending);
                    }
                })
                .create();
        confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                view.setImageDrawable(null);
                if (bitmap != null)
                    bitmap.recycle();
            }
        });
        confirm.show();
    }

    /** Marks the stored draft as attempted before sending; a retry reuses the same request ID. */
    void upload(final JSONObject pending) {
        // Also blocks a second tap while a send is running; sending is set here on the UI thread
        // before the worker starts.
        if (chat.sending)
            return;
        chat.sending = true;
        chat.send.setEnabled(false);
        chat.draft.setEnabled(false);
        chat.status.setText("正在发送图片…");
        chat.worker.execute(new Runnable() {
            public void run() {
                try {
                    // If this throws, the draft is not yet marked attempted and the error path
                    // leaves it unchanged.
                    chat.ensure();
                    pending.put("attempted", true);
                    /* Persist the attempted flag before the request goes out. */
                    if (!chat.preferences.edit().putString(chat.key + "image_pending", pending.toString()).commit())
                        throw new Exception("无法保存发送状态");
                    // The request body is a copy, so sessionId, after and markRead are not written
                    // into the stored draft, and the attempted flag is removed from the body.
                    JSONObject body = new JSONObject(pending.toString()).put("sessionId", chat.session)
                            .put("after", chat.cursor).put("markRead", true);
                    body.remove("attempted");
                    // A response without a data array throws, which keeps the draft stored as
                    // attempted for a retry with the same requestId.
                    JSONArray sent = chat.api.post("/support/send", body).getJSONArray("data");
                    chat.preferences.edit().remove(chat.key + "image_pending").commit();
                    chat.handler.post(new Runnable() {
                        public void run() {
                            // Cleared even when the dialog is gone, so later sends are not
                            // blocked.
                            chat.sending = false;
                            if (chat.closed || chat.dialog == null || !chat.dialog.isShowing())
                                return;
                            chat.send.setEnabled(true);
                            chat.draft.setEnabled(true);
                            chat.append(sent);
                            chat.status.setText("图片已发送");
                            // Posted so the scroll runs after the appended messages are laid out
                            // and counted in the height.
                            chat.scroll.post(new Runnable() {
                                public void run() {
                                    chat.scroll.smoothScrollTo(0, chat.messages.getHeight());
                                }
                            });
                        }
                    });
                } catch (Exception sendError) {
                    chat.handler.post(new Runnable() {
                        public void run() {
                            chat.sending = false;
                            if (chat.closed || chat.dialog == null || !chat.dialog.isShowing())
                                return;
                            chat.send.setEnabled(true);
                            chat.draft.setEnabled(true);
                            chat.status.setText("图片发送失败，点击图片按钮重试");
                            error(sendError.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows nothing once the chat is closed; a null message becomes a generic failure text.
     */
    void error(String message) {
        if (chat.closed)
            return;
        new AlertDialog.Builder(chat.activity).setTitle("图片提示")
                .setMessage(message == null ? "操作失败，请重试" : message)
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * The returned view is registered weakly, so the caller must add it to a layout for
     * loadVisible() to keep it.
     */
    View message(String imageId) {
        Photo photo = new Photo(imageId);
        photos.add(new WeakReference<>(photo));
        return photo;
    }

    /**
     * Loads every registered thumbnail with any part on screen; getGlobalVisibleRect() returns
     * false when the view is fully clipped.
     */
    void loadVisible() {
        if (chat.closed || chat.dialog == null || !chat.dialog.isShowing())
            return;
        for (Iterator<WeakReference<Photo>> iterator = photos.iterator(); iterator.hasNext();) {
            Photo photo = iterator.next().get();
            if (photo == null || photo.getParent() == null) {
                iterator.remove();
                continue;
            }
            Rect rect = new Rect();
            if (photo.getGlobalVisibleRect(rect))
                photo.load();
        }
    }

    /**
     * Thumbnail view whose loading, loaded and failed flags allow one request at a time and stop
     * automatic retries after a failure until the user taps.
     */
    final class Photo extends LinearLayout {
        final String id;
        final ImageView image;
        final TextView hint;
        Bitmap bitmap;
        boolean loading, loaded, failed;

        Photo(String imageId) {
            super(chat.activity);
            id = imageId;
            setOrientation(VERTICAL);
            setPadding(chat.dp(4), chat.dp(4), chat.dp(4), chat.dp(4));
            setBackground(chat.bg(0xffe6edf5, 12));
            image = new ImageView(chat.activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("聊天图片，点击查看大图");
            addView(image, new LinearLayout.LayoutParams(chat.dp(210), chat.dp(145)));
            hint = chat.text("图片加载中…", 12, 0xff235893);
            hint.setGravity(Gravity.CENTER);
            addView(hint);

            // A tap opens the full view once loaded; otherwise it clears the failure so load()
            // will try again.
            setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    if (loaded)
                        enlarge();
                    else {
                        failed = false;
                        load();
                    }
                }
            });
            // Posted so the visibility check runs after this view has been added and laid out.
            post(new Runnable() {
                public void run() {
                    loadVisible();
                }
            });
        }

        void load() {
            // Any of these flags stops a duplicate request, including calls from repeated
            // loadVisible() passes.
            if (loading || loaded || failed || chat.closed)
                return;
            loading = true;
            chat.worker.execute(new Runnable() {
                public void run() {
                    try {
                        JSONObject response = chat.api.post("/support/image", new JSONObject()
                                .put("sessionId", chat.session).put("imageId", id));
                        byte[] encoded = Base64.decode(response.getJSONObject("data")
                                .getString("imageData"), Base64.DEFAULT);
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // Halves the size until the longest side is at most 512: 2000 px goes to
                        // 1000 and then 500 with sample size 4.
                        while (Math.max(bounds.outWidth, bounds.outHeight)
                                / options.inSampleSize > 512)
                            options.inSampleSize *= 2;
                        Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0,
                                encoded.length, options);
                        if (decoded == null)
                            throw new Exception("image");
                        chat.handler.post(new Runnable() {
                            public void run() {
                                loading = false;
                                // A thumbnail detached during the request drops its bitmap instead
                                // of showing it.
                                if (chat.closed || !isAttachedToWindow()) {
                                    decoded.recycle();
                                    return;
                                }
                                bitmap = decoded;
                                loaded = true;
                                image.setImageBitmap(bitmap);
                                hint.setText("点击查看大图");
                            }
                        });
                    } catch (Exception loadError) {
                        chat.handler.post(new Runnable() {
                            public void run() {
                                loading = false;
                                // failed stays set, so scrolling won't retry; only the click
                                // handler clears it.
                                failed = true;
                                hint.setText("图片加载失败，点击重试");
                            }
                        });
                    }
                }
            });
        }

        @Override
        protected void onDetachedFromWindow() {
            // Freeing the bitmap and clearing loaded lets a reattached thumbnail be loaded again
            // by loadVisible().
            super.onDetachedFromWindow();
            image.setImageDrawable(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            loaded = false;
        }

        /**
         * Fetches the image again and decodes it without downsampling for a full-screen dialog;
         * the one-element array lets the callbacks share the bitmap so the dismiss listener can
         * recycle it.
         */
        void enlarge() {
            final Dialog dialog = new Dialog(chat.activity);
            LinearLayout root = chat.box();
            root.setBackgroundColor(Color.BLACK);
            final Bitmap[] shown = new Bitmap[1];
            final ImageView full = new ImageView(chat.activity);
            full.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Button close = new Button(chat.activity);
            close.setText("关闭图片");
            close.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            root.addView(close);
            root.addView(full, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface ignored) {
                    full.setImageDrawable(null);
                    if (shown[0] != null) {
                        shown[0].recycle();
                        shown[0] = null;
                    }
                }
            });
            dialog.setContentView(root);
            dialog.show();
            // The full-screen size is applied to the window once the dialog has been shown.
            dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            chat.worker.execute(new Runnable() {
                public void run() {
                    try {
                        JSONObject response = chat.api.post("/support/image", new JSONObject()
                                .put("sessionId", chat.session).put("imageId", id));
                        byte[] encoded = Base64.decode(response.getJSONObject("data")
                                .getString("imageData"), Base64.DEFAULT);
                        final Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0,
                                encoded.length);
                        if (decoded == null)
                            throw new Exception("图片无法读取");
                        chat.handler.post(new Runnable() {
                            public void run() {
                                // Closing the dialog before the image arrives recycles it instead
                                // of leaking it.
                                if (!dialog.isShowing() || chat.closed) {
                                    decoded.recycle();
                                    return;
                                }
                                shown[0] = decoded;
                                full.setImageBitmap(decoded);
                            }
                        });
                    } catch (Exception imageError) {
                        chat.handler.post(new Runnable() {
                            public void run() {
                                // The error is shown only while the dialog is still open, so a
                                // dialog the user already closed stays closed quietly.
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                    error("图片加载失败，请重试");
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
