/*
 * Activity that shows one song's sheet-music image, or two images as swipeable tabs, and lets the
 * user mark the song as a favourite and control its playback. onCreate reads the song id and table
 * key from the launching intent and starts loadImage on a background thread, which checks
 * connectivity and then builds the pager on the UI thread. Playback is driven only by ordered
 * broadcasts kept inside the package, and the shared "isPlaying" preference decides which command
 * to send and which menu icons to show. A receiver registered in onResume and removed in onPause
 * takes broadcasts back to refresh icons, show errors or hide the spinner.
 */
package ro.ixsalio.imnuricrestine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.github.mmin18.widget.RealtimeBlurView;
import com.google.android.material.tabs.TabLayout;

import java.util.Objects;

public class PNGMelodie extends BaseActivity {
    /**
     * Song id from the "CANTARE_ID" extra, defaulting to 0; it names the image files and selects
     * the database row.
     */
    protected int cantareId;
    /**
     * Table key from the "SWITCH" extra; "imnuri", "licurici", "companioni", "amicus" and
     * "exploratori" each map to one table in the SQL built below.
     */
    protected String switchDb;
    protected SQLiteDatabase db;
    protected DBAssetHelper datab;
    protected Toolbar toolbar;
    /**
     * Static, so every instance shares them; each onCreate reassigns them from the "IPref"
     * preferences file.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    /**
     * The first three actions are commands this activity sends; MPERR1, PNGERR3 and the icon and
     * spinner actions are ones it only receives.
     */
    final String MPPLAY = "ro.ixsalio.imnuricrestine.MPPLAY";
    final String MPPAUSE = "ro.ixsalio.imnuricrestine.MPPAUSE";
    final String MPSTOP = "ro.ixsalio.imnuricrestine.MPSTOP";
    final String MPERR1 = "ro.ixsalio.imnuricrestine.MPERR1";
    final String PNGERR3 = "ro.ixsalio.imnuricrestine.PNGERR3";
    final String MPPLAYICON = "ro.ixsalio.imnuricrestine.MPPLAYICON";
    final String MPPAUSEICON = "ro.ixsalio.imnuricrestine.MPPAUSEICON";
    final String STOPSPINNER = "ro.ixsalio.imnuricrestine.STOPSPINNER";
    /**
     * Set as the target package on every outgoing broadcast and used as the prefix of the
     * permission the receiver requires.
     */
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    private ProgressBar circleLoader;
    /**
     * Results of the inherited connectivity checks, written and read on the background threads of
     * loadImage and playSong.
     */
    private boolean isIA;
    private boolean isSA;
    private ImageView imageViewE;
    private Menu menu;
    private View rootView;
    private AppCompatTextView pages;
    private RealtimeBlurView blurView;
    private RealtimeBlurView blurView2;
    /**
     * Keeps the PNGERR3 error to one display per activity instance.
     */
    private boolean errorShown = false;
    private TabAdapter tabAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private PNGFrag1 p1;
    private PNGFrag2 p2;
    /**
     * Spacer views whose size and margins setInsets sets from the system window insets.
     */
    private LinearLayoutCompat status3;
    private LinearLayoutCompat navLeft3;
    private LinearLayoutCompat navRight3;
    private LinearLayoutCompat navBottom3;
    private LinearLayoutCompat navbg;
    private LinearLayoutCompat statusbg;
    private Vibrator vibe;
    /**
     * Haptic feedback length in milliseconds for each menu tap.
     */
    private final int vibeDuration = 10;

    @Override
    public void onResume() {
        // invalidateOptionsMenu rebuilds the menu, so the play and favourite icons are re-read
        // after the activity returns to the front.
        super.onResume();
        invalidateOptionsMenu();
        // Paired with the unregister in onPause, so broadcasts are handled only while the activity
        // is resumed.
        registerEventReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so the window flags are in place before
        // any content is laid out.
        setLayout();
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.switchDb = intent.getStringExtra("SWITCH");
        setContentView(R.layout.png_melodie);
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Lets content draw behind the status and navigation bars; the spacer views sized in
        // setInsets then fill the areas the bars cover.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        settings = getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();
        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        toolbar = findViewById(R.id.toolbar3);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        status3 = findViewById(R.id.status3);
        navLeft3 = findViewById(R.id.navLeft3);
        navRight3 = findViewById(R.id.navRight3);
        navBottom3 = findViewById(R.id.navBottom3);
        navbg = findViewById(R.id.navbg);
        statusbg = findViewById(R.id.statusbg);
        // Must follow the preferences lookup because setInsets reads "switchTheme" from settings.
        setInsets();
        circleLoader = findViewById(R.id.circle_loader);
        imageViewE = findViewById(R.id.img_view_error);
        blurView = findViewById(R.id.blur_view);
        blurView.setClipToOutline(true);
        datab = DBAssetHelper.getInstance(getApplicationContext());
        db = datab.getWritableDatabase();
        cantareId = intent.getIntExtra("CANTARE_ID", 0);
        pages = findViewById(R.id.pages);
        blurView2 = findViewById(R.id.blur_view2);
        blurView2.setClipToOutline(true);
        viewPager = findViewById(R.id.viewPager);
        tabAdapter = new TabAdapter(getSupportFragmentManager());
        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions start at 0, so the second tab shows "2/2".
                pages.setText((tab.getPosition() + 1) + "/2");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Started last because loadImage uses cantareId, the views and tabAdapter; its
        // connectivity checks stay off the UI thread and each view change it makes is posted back
        // with runOnUiThread.
        new Thread(this::loadImage).start();
    }

    @Override
    public void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is only logged so pausing still completes.
        try{
            this.unregisterReceiver(PMBroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
            Log.i("PNGMelodie","PMBroadcastReceiver not registered");
        }
        super.onPause();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Refreshes the play, pause and stop icons whenever the window regains focus, since
        // playback state can change while another window is in front.
        if (hasFocus) {
            playCheck();
        }
    }

    private void setLayout() {
        Window window = getWindow();
        // From Lollipop on, both system bars are drawn transparent over the content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.transparent));
            window.setNavigationBarColor(ContextCompat.getColor(this,R.color.transparent));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Sizes the status and navigation bar spacers to the system window insets
    private void setInsets() {
        // && binds tighter than ||, so the first block runs when the bottom inset is positive or
        // when all three side and bottom insets are 0. With a 48 px bottom bar, the bottom spacer
        // gets a 48 px bottom margin and the status spacer gets the top inset as its top margin.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {

            if (windowInsets.getSystemWindowInsetBottom() > 0 || windowInsets.getSystemWindowInsetLeft() == 0 && windowInsets.getSystemWindowInsetRight() == 0 && windowInsets.getSystemWindowInsetBottom() == 0) {
                LinearLayoutCompat.LayoutParams navBottomParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                navBottomParams.setMargins(-displayWidth(getWindowManager()), 0, 0, windowInsets.getSystemWindowInsetBottom());
                navBottom3.setLayoutParams(navBottomParams);

                LinearLayoutCompat.LayoutParams statusParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                statusParams.setMargins(-displayWidth(getWindowManager()), windowInsets.getSystemWindowInsetTop(), 0, 0);
                status3.setLayoutParams(statusParams);
            }

            // With only a right inset, the status spacer is narrowed by it. For a 2000 px display
            // with a right inset of 100, the width becomes 1900 and the left margin becomes -2000
            // + 100 = -1900.
            if (windowInsets.getSystemWindowInsetRight() > 0) {
                if (windowInsets.getSystemWindowInsetLeft() > 0) {
                    LinearLayoutCompat.LayoutParams statusParams = new LinearLayoutCompat.LayoutParams(displayWidth(getWindowManager()) - windowInsets.getSystemWindowInsetRight() - windowInsets.getSystemWindowInsetLeft(), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    statusParams.setMargins(-displayWidth(getWindowManager()) + windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetTop(), 0, 0);
                    status3.setLayoutParams(statusParams);
                } else {
                    LinearLayoutCompat.LayoutParams statusParams = new LinearLayoutCompat.LayoutParams(displayWidth(getWindowManager()) - windowInsets.getSystemWindowInsetRight(), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    statusParams.setMargins(-displayWidth(getWindowManager()) + windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetTop(), 0, 0);
                    status3.setLayoutParams(statusParams);
                }

                LinearLayoutCompat.LayoutParams navRightParams = new LinearLayoutCompat.LayoutParams(windowInsets.getSystemWindowInsetRight(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
                navRight3.setLayoutParams(navRightParams);
                navbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            }

            // When both side insets are positive, this block runs after the right-inset block and
            // overwrites status3. For 2000 px with left 80 and right 100, the width is 1820 and
            // the margin is -2000 + 180 = -1820.
            if (windowInsets.getSystemWindowInsetLeft() > 0) {
                if (windowInsets.getSystemWindowInsetRight() > 0) {
                    LinearLayoutCompat.LayoutParams statusParams = new LinearLayoutCompat.LayoutParams(displayWidth(getWindowManager()) - windowInsets.getSystemWindowInsetLeft() - windowInsets.getSystemWindowInsetRight(), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    statusParams.setMargins(-displayWidth(getWindowManager()) + windowInsets.getSystemWindowInsetLeft() + windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetTop(), 0, 0);
                    status3.setLayoutParams(statusParams);
                } else {
                    LinearLayoutCompat.LayoutParams statusParams = new LinearLayoutCompat.LayoutParams(displayWidth(getWindowManager()) - windowInsets.getSystemWindowInsetLeft(), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    statusParams.setMargins(-displayWidth(getWindowManager()) + windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), 0, 0);
                    status3.setLayoutParams(statusParams);
                }

                LinearLayoutCompat.LayoutParams navLeftParams = new LinearLayoutCompat.LayoutParams(windowInsets.getSystemWindowInsetLeft(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
                navLeft3.setLayoutParams(navLeftParams);
                navbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            }

            // Consuming the insets stops child views from applying the same system window insets
            // again.
            return windowInsets.consumeSystemWindowInsets();
        });

        // Applied once at setup; the inset listener may later set navbg to the same drawable
        // again.
        if (settings.getBoolean("switchTheme", false)) {
            statusbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navLeft3.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navRight3.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
        }
    }

    // Hymns whose score is split over two images
    private boolean contains(int value) {
        // The array is rebuilt on every call and scanned until the first match. For example, 7
        // returns true and two images load, 8 returns false and one loads, and the default id 0
        // returns false.
        final int[] VALUES = new int[]{7,14,20,34,69,75,78,82,96,100,120,121,133,134,136,151,162,174,202,206,217,221,235,243,255,259,267,270,274,278,279,283,285,287,289,290,303,320,338,386,387,389,393,418,422,424,429,438,439,440,444,451,461,471,476,484,486,489,493,497,500,505,509,513,517,518,526,536,540,548,549,553,555,557,562,583,593,606,637,667,687,707,725,728,740,743,745,749,772,773,776,777,779,780,782,789,790,793,794,795,799,800,801,802,807,810,813,814,819,821,823,826,827,830,833,835,836,839,840,842,844,845,850,851,852,855,859,860,863,876,877,892,896,897,906,909,910,911,912};
        boolean ret = false;
        for (int VALUE : VALUES) {
            if (VALUE == value) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    private void loadImage() {
        // Both branches follow the same pattern: show the spinner, run both checks on this thread,
        // then on success build the pager, or otherwise show error 2 when there is no internet and
        // error 3 when the server is unavailable.
        if (contains(cantareId)) {
            runOnUiThread(() -> {
                circleLoader.setVisibility(ProgressBar.VISIBLE);
                blurView.setVisibility(View.VISIBLE);
            });
            isIA = isInternetAvailable();
            isSA = isServerAvailable();
            if(isIA & isSA) {
                runOnUiThread(() -> {
                    circleLoader.setVisibility(ProgressBar.INVISIBLE);
                    blurView.setVisibility(View.INVISIBLE);
                });
                // Split songs load "<id>-1.png" and "<id>-2.png", so id 14 gives "14-1.png" and
                // "14-2.png"; the fragments are created here and added to the pager on the UI
                // thread.
                p1 = PNGFrag1.getInstance(cantareId + "-1.png");
                p2 = PNGFrag2.getInstance(cantareId + "-2.png");
                runOnUiThread(() -> {
                    // Tabs and fragments are added before setAdapter and setupWithViewPager link
                    // the adapter, pager and tab strip.
                    tabLayout.addTab(tabLayout.newTab(), 0);
                    tabLayout.addTab(tabLayout.newTab(), 1);
                    tabAdapter.addFragment(p1, "PNG 1", 0);
                    tabAdapter.addFragment(p2, "PNG 2", 1);
                    viewPager.setAdapter(tabAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                    pages.setVisibility(View.VISIBLE);
                    // The page indicator starts at the first tab and is then updated by the tab
                    // listener set in onCreate.
                    pages.setText("1/2");
                    blurView2.setVisibility(View.VISIBLE);
                });
            } else if (!isIA) {
                runOnUiThread(() -> {
                    // If the activity is finishing, the error views are left untouched.
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        pages.setVisibility(View.INVISIBLE);
                        blurView2.setVisibility(View.INVISIBLE);
                        // Code 2 is used when no internet is available; the page indicator and its
                        // blur are hidden with the spinner.
                        showError(2);
                        imageViewE.setVisibility(View.VISIBLE);
                    }
                });
            } else if(!isSA) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        pages.setVisibility(View.INVISIBLE);
                        blurView2.setVisibility(View.INVISIBLE);
                        showError(3);
                        imageViewE.setVisibility(View.VISIBLE);
                    }
                });
            }
        } else {
            runOnUiThread(() -> {
                circleLoader.setVisibility(ProgressBar.VISIBLE);
                blurView.setVisibility(View.VISIBLE);
            });

            isIA = isInternetAvailable();
            isSA = isServerAvailable();
            if (isSA & isIA) {
                runOnUiThread(() -> {
                    circleLoader.setVisibility(ProgressBar.INVISIBLE);
                    blurView.setVisibility(View.INVISIBLE);
                });
                // Single-image songs load "<id>.png", so id 8 gives "8.png"; only one tab is added
                // and the page indicator stays hidden.
                p1 = PNGFrag1.getInstance(cantareId + ".png");
                runOnUiThread(() -> {
                    tabLayout.addTab(tabLayout.newTab(), 0);
                    tabAdapter.addFragment(p1, "PNG 1", 0);
                    viewPager.setAdapter(tabAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                });
            } else if(!isIA) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        showError(2);
                        imageViewE.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        // Code 3 is used when the internet is available but the server check
                        // failed.
                        showError(3);
                        imageViewE.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.png_melodie, menu);
        // Kept so the background threads and the receiver can change icons later; playCheck and
        // isFavorit depend on it, and until it is set playCheck does nothing.
        this.menu = menu;
        isFavorit();
        // Hides item 0 unless the table is "imnuri" and the id is at most 736. For example, imnuri
        // 736 keeps it, imnuri 737 hides it, and any licurici song hides it.
        if (!switchDb.equals("imnuri") || cantareId > 736) {
            menu.getItem(0).setVisible(false);
        }
        playCheck();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item 0 is the play/pause toggle, item 1 stops playback and item 2 is the favourite star;
        // the indexes used elsewhere follow this menu order.
        switch (item.getItemId()) {
            case R.id.stop_item:
                stopSong();
                vibe.vibrate(vibeDuration);
                return true;
            case R.id.play_item:
                // Play and favourite run on new threads because they do connectivity checks or
                // database work, and stop runs on the UI thread.
                new Thread(this::playSong).start();
                vibe.vibrate(vibeDuration);
                return true;
            case R.id.favorit_item:
                new Thread(this::setFavorit).start();
                vibe.vibrate(vibeDuration);
                return true;
            case android.R.id.home:
                // Goes through onBackPressed so that leaving by the home button also stops
                // playback.
                onBackPressed();
                vibe.vibrate(vibeDuration);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void isFavorit() {
        // The query returns a row only when FAVORIT is exactly 1, so a zero count shows the empty
        // star; called from onCreateOptionsMenu on the UI thread.
        String sql = "";
        switch (switchDb) {
            case "imnuri" -> sql = "SELECT _id, FAVORIT FROM TITLU_IMNURI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "licurici" -> sql = "SELECT _id, FAVORIT FROM LICURICI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "companioni" -> sql = "SELECT _id, FAVORIT FROM COMPANIONI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "amicus" -> sql = "SELECT _id, FAVORIT FROM AMICUS WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "exploratori" -> sql = "SELECT _id, FAVORIT FROM EXPLORATORI WHERE _id = " + cantareId + " AND FAVORIT = 1";
        }
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            // Posted with runOnUiThread so the icon update is safe whichever thread calls this
            // method.
            runOnUiThread(() -> menu.getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_star_empty)));
        } else {
            runOnUiThread(() -> menu.getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_star_full)));
        }
        cursor.close();
    }

    /**
     * Toggles the favourite flag and runs on a background thread, one toggle at a time. Clearing
     * writes NULL rather than 0, and isFavorit's "FAVORIT = 1" test treats both as not favourite.
     */
    private synchronized void setFavorit() {
        String sql = "";
        switch (switchDb) {
            case "imnuri" ->
                    sql = "SELECT _id, FAVORIT FROM TITLU_IMNURI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "licurici" ->
                    sql = "SELECT _id, FAVORIT FROM LICURICI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "companioni" ->
                    sql = "SELECT _id, FAVORIT FROM COMPANIONI WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "amicus" -> sql = "SELECT _id, FAVORIT FROM AMICUS WHERE _id = " + cantareId + " AND FAVORIT = 1";
            case "exploratori" ->
                    sql = "SELECT _id, FAVORIT FROM EXPLORATORI WHERE _id = " + cantareId + " AND FAVORIT = 1";
        }
        Cursor cursor = db.rawQuery(sql, null);
        cursor.moveToFirst();
        // A zero count means the song is not a favourite yet, so the UPDATE sets FAVORIT to 1;
        // otherwise the else branch clears it.
        if (cursor.getCount() == 0) {
            switch (switchDb) {
                case "imnuri" ->
                        sql = "UPDATE TITLU_IMNURI SET FAVORIT = 1 WHERE _id = " + cantareId;
                case "licurici" ->
                        sql = "UPDATE LICURICI SET FAVORIT = 1 WHERE _id = " + cantareId;
                case "companioni" ->
                        sql = "UPDATE COMPANIONI SET FAVORIT = 1 WHERE _id = " + cantareId;
                case "amicus" -> sql = "UPDATE AMICUS SET FAVORIT = 1 WHERE _id = " + cantareId;
                case "exploratori" -> sql = "UPDATE EXPLORATORI SET FAVORIT = 1 WHERE _id = " + cantareId;
            }
            db.execSQL(sql);
            // The star and the toast are changed on the UI thread only after execSQL has returned.
            runOnUiThread(() -> {
                menu.getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_star_full));
                Toast.makeText(this, "Imn \"" + cantareId + "\" adăugat la favorite", Toast.LENGTH_SHORT).show();
            });
            cursor.close();
        } else {
            switch (switchDb) {
                case "imnuri" ->
                        sql = "UPDATE TITLU_IMNURI SET FAVORIT = NULL WHERE _id = " + cantareId;
                case "licurici" ->
                        sql = "UPDATE LICURICI SET FAVORIT = NULL WHERE _id = " + cantareId;
                case "companioni" ->
                        sql = "UPDATE COMPANIONI SET FAVORIT = NULL WHERE _id = " + cantareId;
                case "amicus" -> sql = "UPDATE AMICUS SET FAVORIT = NULL WHERE _id = " + cantareId;
                case "exploratori" -> sql = "UPDATE EXPLORATORI SET FAVORIT = NULL WHERE _id = " + cantareId;
            }
            db.execSQL(sql);
            runOnUiThread(() -> {
                menu.getItem(2).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_star_empty));
                Toast.makeText(this, "Imn \"" + cantareId + "\" șters din favorite", Toast.LENGTH_SHORT).show();
            });
            cursor.close();
        }
    }

    public void playSong() {
        // A missing preference counts as "STOP". STOP or PAUSE starts playback after the
        // connectivity checks, PLAY pauses, and any other value does nothing.
        if (Objects.equals(settings.getString("isPlaying", "STOP"), "STOP") || Objects.equals(settings.getString("isPlaying", "STOP"), "PAUSE")) {
            runOnUiThread(() -> {
                circleLoader.setVisibility(ProgressBar.VISIBLE);
                blurView.setVisibility(View.VISIBLE);
            });
            isIA = isInternetAvailable();
            isSA = isServerAvailable();
            if (!isIA) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        // Playback uses code 2 when there is no internet and code 1 when the
                        // server is unavailable, while loadImage uses 3 for the server case.
                        showError(2);
                    }

                });
            } else if (!isSA) {
                runOnUiThread(() -> {
                    if (!isFinishing()) {
                        circleLoader.setVisibility(ProgressBar.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        showError(1);
                    }

                });
            } else if (isIA & isSA) {
                // Icons are refreshed from the current preference before the play command is sent.
                runOnUiThread(this::playCheck);
                Intent playIntent = new Intent(MPPLAY);
                playIntent.putExtra("cantareId", cantareId);
                playIntent.setPackage(PACKAGE);
                // The command carries the song id as "cantareId", and setPackage keeps it inside
                // this app.
                sendOrderedBroadcast(playIntent, null);

                // The spinner stays visible and the play item stays disabled until a STOPSPINNER
                // broadcast reverses both.
                runOnUiThread(() -> menu.getItem(0).setEnabled(false));
            }

        } else if (Objects.equals(settings.getString("isPlaying", "STOP"), "PLAY")) {
            // While playing, a tap hides any spinner and sends the pause command instead.
            runOnUiThread(() -> {
                circleLoader.setVisibility(ProgressBar.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
            });
            pauseSong();
        }
    }

    private void pauseSong() {
        Intent pauseIntent = new Intent(MPPAUSE).setPackage(PACKAGE);
        sendOrderedBroadcast(pauseIntent, null);
    }

    private void stopSong() {
        // Sends stop only while playing or paused; in the STOP state nothing is sent.
        if (Objects.equals(settings.getString("isPlaying", "STOP"), "PLAY") || Objects.equals(settings.getString("isPlaying", "STOP"), "PAUSE")) {
            playCheck();
            Intent stopIntent = new Intent(MPSTOP).setPackage(PACKAGE);
            sendOrderedBroadcast(stopIntent, null);
        }
    }

    public void playCheck() {
        // Null until onCreateOptionsMenu runs, which can happen after the first focus change or
        // icon broadcast.
        if (menu != null) {
            // Any value other than the three cases leaves the menu unchanged.
            switch (Objects.requireNonNull(settings.getString("isPlaying", "STOP"))) {
                case "PLAY":
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_pause));
                    menu.getItem(1).setVisible(true);
                    break;
                case "PAUSE":
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_play));
                    menu.getItem(1).setVisible(true);
                    break;
                case "STOP":
                    // When stopped, the play icon shows and the stop item is hidden; in PLAY and
                    // PAUSE it is visible.
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_content_play));
                    menu.getItem(1).setVisible(false);
                    break;
            }
        }
    }

    private void registerEventReceiver() {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction(MPPLAYICON);
        receiverFilter.addAction(MPPAUSEICON);
        receiverFilter.addAction(MPERR1);
        receiverFilter.addAction(PNGERR3);
        receiverFilter.addAction(STOPSPINNER);
        // Only senders that hold this permission can deliver; the null handler means onReceive
        // runs on the main thread.
        registerReceiver(PMBroadcastReceiver, receiverFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    private final BroadcastReceiver PMBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both icon actions re-read the "isPlaying" preference through playCheck and do not
            // look at the intent's extras.
            if (action.equalsIgnoreCase(MPPLAYICON)) {
                playCheck();
            } else if (action.equalsIgnoreCase(MPPAUSEICON)) {
                playCheck();
            } else if (action.equalsIgnoreCase(MPERR1)) {
                if (!isFinishing()) {
                    showError(1);
                }
            } else if (action.equalsIgnoreCase(PNGERR3)) {
                // errorShown makes a repeated PNGERR3 broadcast show its error only once.
                if (!errorShown && !isFinishing()) {
                    showError(3);
                    errorShown = true;
                }
            } else if (action.equalsIgnoreCase(STOPSPINNER)) {
                // Ends the wait started by a successful play request by hiding the spinner and
                // re-enabling the item playSong disabled.
                circleLoader.setVisibility(ProgressBar.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
                menu.getItem(0).setEnabled(true);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Reports RESULT_OK with no data, and stops any active playback before the activity
        // finishes.
        setResult(RESULT_OK, null);
        stopSong();
        finish();
    }
}
