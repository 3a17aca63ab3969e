/*
 * ImageView that measures normally and then, when enabled, replaces only the height with width
 * times aspectRatio. The ratio defaults to 1 and stays off until setAspectRatioEnabled(true) is
 * called.
 */
package garnono.moigorod.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose height follows its measured width: height = width * aspectRatio, while the
 * ratio is enabled. For example, 0.56 gives roughly 16:9.
 */
public class AspectRatioImageView extends ImageView {
    private float aspectRatio = 1f;
    private boolean aspectRatioEnabled = false;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!aspectRatioEnabled) {
            return;
        }
        int width = getMeasuredWidth();
        // The result is rounded: a measured width of 1080 with ratio 0.5625 gives 607.5, which
        // rounds to 608.
        int height = Math.round(width * aspectRatio);
        setMeasuredDimension(width, height);
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // Lays out again only when enabled. A ratio set while disabled takes effect at the next
        // enable, and enabling always requests layout.
        if (aspectRatioEnabled) {
            requestLayout();
        }
    }

    public void setAspectRatioEnabled(boolean aspectRatioEnabled) {
        this.aspectRatioEnabled = aspectRatioEnabled;
        requestLayout();
    }
}
