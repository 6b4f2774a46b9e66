/*
 * Paints a whole launch screen in onDraw, with no child views. Positions are fractions of the
 * view's width and height, or dp values scaled by the density read once in the constructor. Layers
 * are drawn back to front: background gradient, radial glow, six orbit ovals, a light terrain
 * shape with a gold horizon line, a shadowed rounded tile with the brand drawable, then captions
 * and thin bars. One Paint is reused throughout, so each step must set the shader, style, colour
 * and stroke it relies on. The content description gives accessibility services text for a view
 * that otherwise has none.
 */
package com.alvitec.futures.demo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

/** Launch screen drawn in code: layered gradients, orbit lines, a brand tile and captions. */
final class LaunchScreen extends View {
    private final Typeface font;
    private final Drawable mark;
    /**
     * Shared by every drawing step, so any setting left by one step carries into the next.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    LaunchScreen(Context context, Typeface font) {
        super(context);
        this.font = font;
        density = getResources().getDisplayMetrics().density;
        mark = context.getDrawable(R.drawable.brand_mark);
        setContentDescription("示例金融，正在开启");
    }

    /**
     * Converts dp to pixels. At density 3, dp(55) gives 165 px.
     */
    private float dp(float value) { return value * density; }

    private void word(Canvas canvas, String text, float x, float y, float size,
                      int color, boolean strong, Paint.Align align) {
        // Clears any gradient shader left on the shared paint, which would otherwise replace the
        // solid text colour.
        paint.setShader(null);
        paint.setColor(color);
        paint.setTextSize(dp(size));
        // Derives the bold or normal style from the supplied font on every call.
        paint.setTypeface(Typeface.create(font, strong ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight(), center = width / 2f;
        // The gradient spans from the top-left to 68% of the height, and CLAMP repeats the last
        // colour below that.
        paint.setShader(new LinearGradient(0, 0, width, height * .68f,
                new int[]{0xFF07192E, 0xFF133853, 0xFF204D67}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        // The glow is centred at 90% of the width and 32% of the height, fading to fully
        // transparent at a radius of 78% of the width. It covers only the top 68%, which the
        // terrain below overlaps.
        paint.setShader(new RadialGradient(width * .9f, height * .32f, width * .78f,
                new int[]{0x3349A4CC, 0x0049A4CC}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height * .68f, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(.7f));
        // Each ring i grows 25dp to each side and moves 16dp down. Ring 5 starts 125dp further
        // left than ring 0. Only the first ring uses the brighter colour.
        for (int i = 0; i < 6; i++) {
            paint.setColor(i == 0 ? 0x7779ADC0 : 0x186B99B2);
            canvas.drawOval(new RectF(
                    -width * .65f - i * dp(25), height * .04f + i * dp(16),
                    width * 1.1f + i * dp(25), height * .72f + i * dp(16)), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFF7FAFC);
        // The top edge runs from 67% of the height on the left, along a curve, to 63% on the
        // right. It is closed through the bottom corners, so it covers the gradient below that
        // edge.
        Path terrain = new Path();
        terrain.moveTo(0, height * .67f);
        terrain.cubicTo(width * .34f, height * .69f, width * .72f, height * .62f, width, height * .63f);
        terrain.lineTo(width, height);
        terrain.lineTo(0, height);
        terrain.close();
        canvas.drawPath(terrain, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(0xFFC5A064);
        // Follows the same curve one percent of the height higher, stroking a gold line along the
        // terrain's top edge.
        Path horizon = new Path();
        horizon.moveTo(0, height * .66f);
        horizon.cubicTo(width * .34f, height * .68f, width * .72f, height * .61f, width, height * .62f);
        canvas.drawPath(horizon, paint);

        paint.setStyle(Paint.Style.FILL);
        // A half-size of 55dp makes a 110dp square tile centred at 29% of the height.
        float tile = dp(55), top = height * .29f;
        // The shadow layer applies to the tile fill only. It is cleared before the border stroke
        // so the outline casts no second shadow.
        paint.setShadowLayer(dp(20), 0, dp(8), 0x55051424);
        paint.setColor(0xFF183A52);
        canvas.drawRoundRect(new RectF(center - tile, top - tile, center + tile, top + tile), dp(25), dp(25), paint);
        paint.clearShadowLayer();
        paint.setColor(0x405D94AC);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        canvas.drawRoundRect(new RectF(center - tile, top - tile, center + tile, top + tile), dp(25), dp(25), paint);
        paint.setStyle(Paint.Style.FILL);
        // The drawable gets 132dp bounds, reaching 11dp past each side of the 110dp tile.
        mark.setBounds((int) (center - dp(66)), (int) (top - dp(66)),
                (int) (center + dp(66)), (int) (top + dp(66)));
        mark.draw(canvas);

        word(canvas, "示例金融", center, height * .46f, 34, Color.WHITE, true, Paint.Align.CENTER);
        word(canvas, "Sample Finance", center, height * .505f, 13, 0xFFA1BDCF, false, Paint.Align.CENTER);
        // The style is still FILL from the step above, so this draws a solid gold bar 36dp wide
        // and 2dp tall under the captions.
        paint.setColor(0xFFD3AD6D);
        canvas.drawRoundRect(new RectF(center - dp(18), height * .55f, center + dp(18), height * .55f + dp(2)), dp(1), dp(1), paint);

        word(canvas, "看清行情，把握交易节奏", center, height * .755f, 20, 0xFF172F47, true, Paint.Align.CENTER);
        word(canvas, "期货行情    /    市场资讯    /    账户管理", center, height * .80f, 11, 0xFF6E8395, false, Paint.Align.CENTER);
        // A 92dp pale track is drawn first, then a gold segment over its left 33dp. Both lengths
        // are constants here.
        paint.setColor(0xFFDFE8EF);
        canvas.drawRoundRect(new RectF(center - dp(46), height * .873f, center + dp(46), height * .873f + dp(2)), dp(1), dp(1), paint);
        paint.setColor(0xFF9F7C44);
        canvas.drawRoundRect(new RectF(center - dp(46), height * .873f, center - dp(13), height * .873f + dp(2)), dp(1), dp(1), paint);
        word(canvas, "正在开启", center, height * .914f, 11, 0xFF8295A5, false, Paint.Align.CENTER);
    }
}
