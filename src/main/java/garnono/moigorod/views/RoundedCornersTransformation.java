/*
 * Picasso transformation that paints the source through a clamped BitmapShader onto a transparent
 * ARGB_8888 bitmap of the same size, clipped to a rounded rectangle, and then recycles the source.
 */
package garnono.moigorod.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that draws the bitmap with rounded corners of the given radius, inset
 * by margin on every side.
 */
public class RoundedCornersTransformation implements Transformation {
    private int radius;
    private int margin;

    public RoundedCornersTransformation(int radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The margin insets every side: a 100x80 source with margin 4 fills (4,4) to (96,76) and
        // leaves a 4-pixel transparent border.
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        // Picasso requires the source to be recycled when a new bitmap is returned, so source must
        // not be used after this.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // The key includes both values, so Picasso caches each radius and margin pair separately.
        return "RoundedCornersTransformation(radius=" + radius + ", margin=" + margin + ")";
    }
}
