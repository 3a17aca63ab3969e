package garnono.moigorod.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import garnono.moigorod.R;

public class About extends Activity {

    Typeface roboto_light;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The font is loaded before the views are styled, because every text view and the button
        // below reuse this one typeface.
        roboto_light = Typeface.createFromAsset(getAssets(), "font/Roboto-Light.ttf");
        setContentView(R.layout.activity_about);
        TextView textVersion = (TextView) findViewById(R.id.version_id);

        TextView garnonoInfo = (TextView) findViewById(R.id.garnono_info);
        TextView versionInfo = (TextView) findViewById(R.id.version_name);
        TextView web_version = (TextView) findViewById(R.id.web_ver);
        Button rate = (Button) findViewById(R.id.toMarket);
        Integer copyrightDate;
        // This literal is separate from MainActivity.versionName, so changing one does not update
        // the other.
        String versionName = "2.2.0";

        Calendar c = Calendar.getInstance();
        copyrightDate = c.get(Calendar.YEAR);

            garnonoInfo.setText("© " + copyrightDate + ", ООО «Северный Ромб»");
        versionInfo.setText("Версия приложения:");
            textVersion.setText(versionName);
        rate.setText("Оценить приложение");

        web_version.setTypeface(roboto_light);
        garnonoInfo.setTypeface(roboto_light);
        versionInfo.setTypeface(roboto_light);
        textVersion.setTypeface(roboto_light);
        rate.setTypeface(roboto_light);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market link first; if no activity can handle it, falls
                // back to the same listing as a web page.
                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });

    }

    /**
     * Back closes only this screen and returns to whatever activity opened it.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
