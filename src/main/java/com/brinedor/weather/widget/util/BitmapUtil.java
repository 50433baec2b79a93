package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Bitmaps for the widget: text drawn as pictures, and the custom background.
 */
public class BitmapUtil {

    /**
     * Draws the text in the colour and pixel size given into a bitmap that just fits it. A
     * maxWidth above 0 shrinks the text to fit that width; -1 leaves it as it is.
     */
    public static Bitmap createTextBitmap(Context context, String text, int color, int textSize, int maxWidth) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        // Example: at size 40, text 200 px wide and a maxWidth of 100 shrink the size to 40 × 100
        // / 200 = 20.
        float width = paint.measureText(text);
        if (maxWidth > 0 && width > maxWidth) {
            paint.setTextSize(textSize * maxWidth / width);
            // Measured again, because width does not scale exactly with size.
            width = paint.measureText(text);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // At least 1×1, since createBitmap rejects a zero size, as empty text would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(width)),
                Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent)), Bitmap.Config.ARGB_8888);
        // Baseline at -ascent, so the tallest glyph starts at row 0.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /**
     * Null when the file is missing or is no picture.
     */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * A box blur of the given radius, across then down; null stays null.
     */
    public static Bitmap applyBlur(Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] across = new int[w * h];
        // First along each row (pixels 1 apart, rows w apart), then along each column (pixels w
        // apart, columns 1 apart); the result ends back in pixels.
        blurPass(pixels, across, w, h, 1, w, radius);
        blurPass(across, pixels, h, w, w, 1, radius);
        // Always ARGB_8888, whatever the source's config.
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * Averages each pixel with its neighbours within radius along one direction: len pixels a line,
     * step apart, lines lineStep apart.
     */
    private static void blurPass(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the ends: with radius 2, pixel 0 averages 3 pixels.
                // Radius must be 0 or more, or n stays 0.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++, n++) {
                    int c = in[start + k * step];
                    // >>> keeps alpha unsigned: 0xFF000000 gives 255, not -1.
                    a += c >>> 24;
                    r += (c >> 16) & 0xFF;
                    g += (c >> 8) & 0xFF;
                    b += c & 0xFF;
                }
                // Each channel average rounds down: (255 + 0 + 0) / 3 = 85.
                out[start + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
