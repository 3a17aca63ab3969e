/*
 * Hosts the four main pages in a pager with icon-only tabs and a toolbar. Selecting a tab swaps
 * its icon for a selector drawable, and selecting a page sets the toolbar title, hides the soft
 * keyboard and reports the screen to the analytics tracker. Connection problems are shown as red,
 * persistent snackbars whose retry button asks App to re-check the connection. Back is handed to a
 * web view fragment when one is in the fragment container.
 */
package garnono.moigorod.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

import garnono.moigorod.R;
import garnono.moigorod.fragments.Auth;
import garnono.moigorod.fragments.Authorization;
import garnono.moigorod.fragments.CamListRecycler;
import garnono.moigorod.fragments.FavoritesListRecycler;
import garnono.moigorod.fragments.HomeCamListRecycler;
import garnono.moigorod.fragments.WebViewFragment;
import garnono.moigorod.tools.App;
import garnono.moigorod.views.CustomViewPager;

public class MainActivity extends AppCompatActivity {


    Context context;
    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * UserAgent is built from this value when the class is initialized, so changing it later does
     * not change the header already built.
     */
    public static String versionName = "2.2.0";
    public static String versionDevice = Build.DEVICE;

    private CustomViewPager viewPager;
    private TabLayout tabLayout;
    private Toolbar toolbar;
    String name = null;
    private BroadcastReceiver receiver;
    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;
    Snackbar snackbar;
    WebViewFragment fragment;
    public final String URL = "https://service.example/api/";
    App myApp;
    FrameLayout ll;
    static final String SAVED_COOKIE = "MyCookie";
    Intent intent;
    Auth auth;
    /**
     * Static fields initialize in textual order, so versionName and versionDevice are set before
     * this line runs; on a device reporting "generic" the header is "MoigorodAndroidApp/2.2.0
     * (generic)".
     */
    public static final String UserAgent = "MoigorodAndroidApp/" + MainActivity.versionName + " (" + MainActivity.versionDevice + ")";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key counts as a first run, because the default is true.
        boolean firstRun = settings.getBoolean("firstRun", true);

        setContentView(R.layout.activity_icon_tabs);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.root);
        appBarLayout = (AppBarLayout) findViewById(R.id.appBar);

        // The cast holds only while the application class is App; any other class makes it throw
        // ClassCastException.
        myApp = (App) getApplicationContext();

        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        // The adapter must be set before setupWithViewPager below, because the tabs are created
        // from the adapter's pages.
        setupViewPager(viewPager);
        // With four pages, a limit of 4 keeps every page's fragment alive instead of recreating
        // them on page changes.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPagingEnabled(false);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Must come after setupWithViewPager, since getTabAt returns null until the four tabs
        // exist.
        setupTabIcons();
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#F7F7F7"));
        tabLayout.getTabAt(0).select();
        tabLayout.getTabAt(0).setIcon(R.drawable.selector_for_vp);
// Only the newly selected tab is changed, since the unselected callback is empty, so a tab keeps
// its selector icon after it is left.
tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.getPosition()) {
            case 0:
                tab.setIcon(R.drawable.selector_for_vp);
                break;
            case 1:
                tab.setIcon(R.drawable.selector_ohrana);
                break;
            case 2:
                tab.setIcon(R.drawable.selector_favorite);
                break;
            case 3:
                tab.setIcon(R.drawable.selector_account);
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
});
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions match the order fragments are added in setupViewPager; the default
                // case sets a name for logging but leaves the toolbar title unchanged.
                switch (position) {
                    case 0:
                        name = "Мой Город";
                        toolbar.setTitle(name);
                        break;
                    case 1:
                        name = "Проект «Безопасный дом»";
                        toolbar.setTitle(name);
                        break;
                    case 2:
                        name = "Избранное";
                        toolbar.setTitle(name);
                        break;
                    case 3:
                        name = "Профиль";
                        toolbar.setTitle(name);
                        break;
                    default:
                        name = "Неизвестно";
                        break;
                }
                // The keyboard is hidden only when some view holds focus, because its window token
                // is needed for the call.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                Log.d("Экран ", name);
                // The same name feeds the log, the tracker's screen name and the "Open" event sent
                // next.
                App.tracker().setScreenName(name);
                App.tracker().send(new HitBuilders.EventBuilder("Open", "MainActivity").build());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        context=  getApplicationContext();
    }



    /**
     * Looks the toolbar up by id on each call, so it returns the same view stored in the toolbar
     * field.
     */
    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    public ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Icon order must follow the page order in setupViewPager, and exactly four tabs must exist or
     * getTabAt returns null.
     */
    private void setupTabIcons() {
        int[] tabIcons = {
                R.drawable.mg_new, R.drawable.ohrana, R.drawable.favorite, R.drawable.account
        };
        RelativeLayout customTab = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.custom_tab, null, false);

        tabLayout.getTabAt(0).setIcon(tabIcons[0]);
        tabLayout.getTabAt(1).setIcon(tabIcons[1]);
        tabLayout.getTabAt(2).setIcon(tabIcons[2]);
        tabLayout.getTabAt(3).setIcon(tabIcons[3]);

    }
    /**
     * The snackbar stays until dismissed; retry with no connection builds and shows a new one, and
     * the field always holds the latest for onResume.
     */
    public void showSnackInternetError() {
        snackbar = Snackbar
                .make(coordinatorLayout, R.string.internet_error_test, Snackbar.LENGTH_INDEFINITE)
                .setAction("Повторить", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myApp.hasConnection()) {
                            myApp.internetConnectionAvailable();
                        } else {
                            showSnackInternetError();
                        }
                    }
                });

        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FF7755"));
        final TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        snackbar.show();
    }

    /**
     * Retry with no connection falls back to the generic internet error, so the custom text is not
     * shown again.
     */
    public void showSnackException(String text) {
        snackbar = Snackbar
                .make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE)
                .setAction("Повторить", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (myApp.hasConnection()) {
                            myApp.internetConnectionAvailable();
                        } else {
                            showSnackInternetError();
                        }
                    }
                });

        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.parseColor("#FF7755"));
        final TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        snackbar.show();
    }


    /**
     * The order of addFrag calls fixes pages 0 to 3, which the tab icons and titles above rely on.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new CamListRecycler(), "Мой Город");
        adapter.addFrag(new HomeCamListRecycler(), "Проект «Безопасный дом»");
        adapter.addFrag(new FavoritesListRecycler(), "Избранное");
        adapter.addFrag(new Authorization(), "Профиль");
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Only the settings item is handled here, by opening About; any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent i = new Intent(this, About.class);
                startActivity(i);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * A web view fragment in the container steps back through its history first; with no history
     * the default back applies, and any other fragment, or none, closes the activity.
     */
    @Override
    public void onBackPressed() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frgmCont);
        if (frag instanceof WebViewFragment) {
            if (((WebViewFragment) frag).canGoBack()) {
                ((WebViewFragment) frag).goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An error snackbar is dismissed on return only when the connection is back; otherwise it
        // stays visible.
        if (snackbar != null) {
            if (myApp.hasConnection()) {
                snackbar.dismiss();
            }
        }
    }

    /**
     * Two parallel lists hold each page's fragment and title; addFrag appends to both, so they
     * always have the same length.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance created in setupViewPager; the pager asks for it only when no
            // fragment is attached yet for that position.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // return null (не показываем название раздела) для того что бы
            // показать только иконки табов без самих названий
            return null;
        }
    }
}
