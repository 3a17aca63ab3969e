// Stand-in for Flipboard's bottomsheet-commons IntentPickerSheetView (not served here): a
// vertical list of the activities that can take an intent, with a title on top.
package com.flipboard.bottomsheet.commons;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IntentPickerSheetView extends LinearLayout {

    public interface OnIntentPickedListener {
        void onIntentPicked(ActivityInfo activityInfo);
    }

    public interface Filter {
        boolean include(ActivityInfo info);
    }

    public static class ActivityInfo {
        public final String label;
        public final ComponentName componentName;

        ActivityInfo(ResolveInfo resolveInfo, PackageManager pm) {
            label = resolveInfo.loadLabel(pm).toString();
            componentName = new ComponentName(resolveInfo.activityInfo.packageName,
                    resolveInfo.activityInfo.name);
        }

        public Intent getConcreteIntent(Intent intent) {
            Intent concrete = new Intent(intent);
            concrete.setComponent(componentName);
            return concrete;
        }
    }

    private final Intent intent;
    private final String title;
    private final OnIntentPickedListener listener;
    private Filter filter;
    private Comparator<ActivityInfo> sortMethod;

    public IntentPickerSheetView(Context context, Intent intent, String title, OnIntentPickedListener listener) {
        super(context);
        this.intent = intent;
        this.title = title;
        this.listener = listener;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        fillList();
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
        fillList();
    }

    public void setSortMethod(Comparator<ActivityInfo> sortMethod) {
        this.sortMethod = sortMethod;
        fillList();
    }

    private void fillList() {
        removeAllViews();
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        TextView titleView = new TextView(getContext());
        titleView.setText(title);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView);

        PackageManager pm = getContext().getPackageManager();
        List<ActivityInfo> items = new ArrayList<>();
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            ActivityInfo info = new ActivityInfo(resolveInfo, pm);
            if (filter == null || filter.include(info)) {
                items.add(info);
            }
        }
        if (sortMethod != null) {
            Collections.sort(items, sortMethod);
        }
        // In this stub each item is a plain text row showing only the label. The library's picker
        // shows each app's icon with its label in a grid.
        for (final ActivityInfo info : items) {
            TextView item = new TextView(getContext());
            item.setText(info.label);
            item.setPadding(pad, pad, pad, pad);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onIntentPicked(info);
                }
            });
            addView(item);
        }
    }
}
