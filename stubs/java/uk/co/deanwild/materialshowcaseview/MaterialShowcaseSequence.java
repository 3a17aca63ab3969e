// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (not served here): shows each
// added item's text with its dismiss button in an overlay on the activity's window, one at a
// time; the dismiss button removes the overlay and shows the next item after the configured delay.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {

    private final Activity activity;
    private final List<String[]> items = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ShowcaseConfig config = new ShowcaseConfig();
    private int next;

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    // The target view is not highlighted by this stand-in.
    public void addSequenceItem(View target, String content, String dismissText) {
        items.add(new String[]{content, dismissText});
    }

    public void start() {
        next = 0;
        showNext();
    }

    private void showNext() {
        if (next >= items.size()) {
            return;
        }
        String[] item = items.get(next++);
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final LinearLayout overlay = new LinearLayout(activity);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.argb(200, 0, 0, 0));
        overlay.setClickable(true);

        TextView text = new TextView(activity);
        text.setText(item[0]);
        text.setTextColor(Color.WHITE);
        overlay.addView(text);

        Button dismiss = new Button(activity);
        dismiss.setText(item[1]);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decor.removeView(overlay);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                }, config.delay);
            }
        });
        overlay.addView(dismiss);

        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
