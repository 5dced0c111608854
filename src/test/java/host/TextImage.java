/*
 * Draws lines of text on a white bitmap with Android's Canvas and writes it as a PNG, so the OCR
 * tests have images whose text is known.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** PNGs of printed text, drawn for the OCR tests. */
public final class TextImage {
    private TextImage() {}

    /** Black lines of text on white, centred, spread evenly down a width x height image. */
    public static File png(File dir, String name, int width, int height, String... lines) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < lines.length; i++) {
            // Line i's baseline is the centre of the i-th of n equal horizontal bands plus 17
            // pixels. For 3 lines on 600 px, the band centres are 100, 300 and 500, so the
            // baselines are 117, 317 and 517.
            canvas.drawText(lines[i], width / 2f, height * (2 * i + 1) / (2f * lines.length) + 17, paint);
        }
        File file = new File(dir, name);
        try (OutputStream os = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }
}
