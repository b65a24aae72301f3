/*
 * Main activity that shows a navigation drawer and a tabbed pager of hymn lists, and rebuilds the
 * tab set when one of five hymn collections is picked in the drawer. Settings live in a static
 * SharedPreferences pair used by every part of the class: theme, search mode, a saved list
 * position, a playback flag and a cached maximum texture size. The activity reaches its fragments
 * only through ordered broadcasts limited to its own package. It sends search, clear, position and
 * search-mode actions, and while resumed it listens for three actions that it relays back out.
 * onCreate opens the preferences and sets the night mode before calling super.onCreate. The
 * receiver is registered in onResume and removed in onPause.
 */
package ro.ixsalio.imnuricrestine;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

/**
 * Handles drawer item clicks itself through onNavigationItemSelected, which onCreate attaches to
 * the NavigationView.
 */
public class Imnuri extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "Imnuri";
    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    protected Toolbar toolbar;
    protected MenuItem menuItem;
    protected MenuItem menuItem2;
    protected Menu menu;
    protected AppCompatEditText searchText;
    protected SwitchCompat switchTheme;
    protected SwitchCompat switchSearch;
    /**
     * Static preferences and editor, assigned near the start of onCreate; setTheme, setInsets, the
     * switches and getMaxTexture all read them afterwards.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;

    private View rootView;
    private NestedScrollView scrollView;
    /**
     * True while the about overlay is shown; it is saved across recreation and makes the back
     * button close the overlay before doing anything else.
     */
    private boolean aboutVisibility;
    private LinearLayoutCompat about;
    private Vibrator vibe;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabAdapter tabAdapter;
    private LinearLayoutCompat navBottom1;
    private LinearLayoutCompat navRight1;
    private LinearLayoutCompat navLeft1;
    private LinearLayoutCompat navbg;
    private LinearLayoutCompat appbar;
    private LinearLayoutCompat status1;

    /**
     * One of the five collection keys ("imnuri", "amicus", "companioni", "exploratori",
     * "licurici"). tabSwitch and setNavSelected both key off it, and it is restored from the saved
     * bundle.
     */
    private String selectedTab;
    private boolean isDrawerFixed;
    /**
     * The last bottom inset below 200 px; larger readings are ignored so the bottom spacer keeps
     * its previous height. For example, a reading of 126 is stored, and a later reading of 800
     * leaves it at 126.
     */
    private int tempBottomInsets = 0;

    /**
     * SEARCHTAB1, SWITCHSEARCHTAB1, SETPOSITION, CLEARTAB1 and SEARCHTAB3 are sent from here.
     * ISEARCHTAB1, ISEARCHTAB3 and SHOWCAT are received. PACKAGE scopes every outgoing intent and
     * also prefixes the receiver permission name.
     */
    final String SEARCHTAB1 = "ro.ixsalio.imnuricrestine.SEARCHTAB1";
    final String SWITCHSEARCHTAB1 = "ro.ixsalio.imnuricrestine.SWITCHSEARCHTAB1";
    final String SETPOSITION = "ro.ixsalio.imnuricrestine.SETPOSITION";
    final String CLEARTAB1 = "ro.ixsalio.imnuricrestine.CLEARTAB1";
    final String SEARCHTAB3 = "ro.ixsalio.imnuricrestine.SEARCHTAB3";
    final String ISEARCHTAB1 = "ro.ixsalio.imnuricrestine.ISEARCHTAB1";
    final String ISEARCHTAB3 = "ro.ixsalio.imnuricrestine.ISEARCHTAB3";
    final String SHOWCAT = "ro.ixsalio.imnuricrestine.SHOWCAT";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    /**
     * Passed to Vibrator.vibrate, so it is a duration in milliseconds for each tap on a button or
     * switch.
     */
    private final int vibeDuration = 10;

    @Override
    public void onResume() {
        // Resets the playback flag each time the activity comes to the foreground, then listens
        // for fragment actions until onPause unregisters the receiver.
        super.onResume();
        editor.putString("isPlaying", "STOP");
        editor.apply();
        registerEventReceiver();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window flags are set before the content view is inflated, so the layout is drawn edge to
        // edge from the start.
        setLayout();

        // The preferences must exist before setTheme reads the stored theme flag, and the night
        // mode is applied ahead of super.onCreate.
        settings = getSharedPreferences("IPref", MODE_PRIVATE);
        editor = settings.edit();

        setTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imnuri);

        about = findViewById(R.id.about);
        scrollView = findViewById(R.id.scrollview);

        // showAbout needs the about and scrollView views that were looked up just above. A fresh
        // start falls back to the main collection.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getString("selectedTab");
            if (savedInstanceState.getBoolean("aboutVisibility")) {
                showAbout();
            }
        } else {
            selectedTab = "imnuri";
        }

        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Lays the content out behind the navigation bar and keeps that layout stable; setInsets
        // then pads the views to compensate.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        vibe = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        navBottom1 = findViewById(R.id.navBottom1);
        navRight1 = findViewById(R.id.navRight1);
        navLeft1 = findViewById(R.id.navLeft1);
        navbg = findViewById(R.id.navbg);
        appbar = findViewById(R.id.appbar);
        status1 = findViewById(R.id.status1);
        navigationView = findViewById(R.id.nav_view);

        final AppCompatButton ok_button = findViewById(R.id.okButton);
        // Closing the about overlay gives the same short vibration as the drawer switches.
        ok_button.setOnClickListener(v -> {
            hideAbout();
            vibe.vibrate(vibeDuration);
        });

        final AppCompatTextView textView = findViewById(R.id.textDespre);
        String text = "Dezvoltator: Mihai Ionescu\nDată lansare v3.0: 31.01.2021\n\nNou în v3.0.7:\n- Corectat câteva probleme întâlnite în v3.0.6\n- Modificat cod serviciu media care cauza probleme la parte din utilizatori\n\nNou în v3.0.6:\n- Corectat cod redare imnuri audio\n- Corectat cod detecție disponibilitate internet + mesajele de eroare aferente\n- Modificat mod aliniere text imn\n- Adăugat funcționalitate nouă: după ce a fost căutat și accesat un imn din listă, și se apasă butonul de navigare 'înapoi', lista nu se va reseta de la imnul 1 (ca pană acum) ci va sari la imnul căutat anterior\n- Adăugat strofă extra imn 654\n- Adăugat meniu 'Despre'\n\nNou în v3.0.5:\n- Corectat text pentru alte câteva imnuri\n\nNou în v3.0.4:\n- Corectat text pentru imnurile 153, 372 și 885\n\nNou în v3.0.3:\n- Rezolvat o problemă în cod care afecta modul de afișare al mai multor imnuri (inclusiv imnul 500)\n\nNou în v3.0.2:\n- Corectat cod la serviciul media care cauza erori pe unele device-uri\n\nNou în v3.0.1:\n- Rezolvat mai multe bug-uri din v3.0\n- Dezactivat fast-scroll în lista de imnuri\n\nNou în v3.0:\n- Design nou, intuitiv (aplicație rescrisă de la 0)\n- Opțiune căutare și în conținutul imnului\n- Imnurile și în variantă audio\n- Pinch-zoom pentru mărire / micșorare text (în loc de slider) \n- Opțiune aliniere text imn\n- Interfață adaptabilă în funcție de dispozitiv\n- Meniu accesibil ușor pentru selecție imnuri și setări\n- Adăugat imnuri Amicus, Companioni, Exploratori și Licurici\n\nNOTĂ: Datorită modificării structurii bazei de date de imnuri, la upgrade către versiunea 3, imnurile favorite se vor pierde.";
        textView.setText(text);

        // Must run after rootView and the spacer views are looked up, because the inset listener
        // writes their layout params.
        setInsets();

        // A resource flag; when true, the drawer gets no toggle and is never closed from code,
        // both here and in the back and item handlers.
        isDrawerFixed = getResources().getBoolean(R.bool.isDrawerFixed);

        searchText = findViewById(R.id.searchText);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Imnuri Creștine");
        setSupportActionBar(toolbar);

        drawer = findViewById(R.id.drawer_layout_imnuri);

        if (!isDrawerFixed) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        if (!isDrawerFixed) {
            drawer.closeDrawer(GravityCompat.START);
        }

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);

        // One adapter serves for the whole activity; tabSwitch empties and refills it on each
        // collection change.
        tabAdapter = new TabAdapter(getSupportFragmentManager());

        navigationView.setCheckedItem(R.id.nav_imnuri);

        // Overrides the default checked item above with the collection restored from the bundle.
        setNavSelected();

        navigationView.setNavigationItemSelectedListener(this);

        menu = navigationView.getMenu();
        menuItem = menu.findItem(R.id.switch1);
        switchTheme = menuItem.getActionView().findViewById(R.id.dark_theme_switch);
        // The stored state is set before the listener is attached, so restoring it does not call
        // switchTheme.
        switchTheme.setChecked(settings.getBoolean("switchTheme", false));
        switchTheme.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchTheme(isChecked);
            vibe.vibrate(vibeDuration);
        });

        menuItem2 = menu.findItem(R.id.switch2);
        switchSearch = menuItem2.getActionView().findViewById(R.id.search_switch);
        // Same order as the theme switch: the stored value first, then the listener, so restoring
        // it does not send a broadcast.
        switchSearch.setChecked(settings.getBoolean("searchIMN", false));
        switchSearch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            switchSearch(isChecked);
            vibe.vibrate(vibeDuration);
        });

        // The EGL query runs on a separate thread, off the UI thread. It writes its result only
        // through the shared editor.
        new Thread(this::getMaxTexture).start();

        editor.putString("isPlaying", "STOP");
        editor.apply();

        // Builds the tabs for the restored or default collection, then tells the receivers the
        // current search mode.
        tabSwitch(selectedTab);
        setSearch();
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is logged and ignored.
            unregisterReceiver(IBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IBroadcastReceiver not registered");
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        savedInstanceState.putString("selectedTab", selectedTab);
        savedInstanceState.putBoolean("aboutVisibility", aboutVisibility);
        super.onSaveInstanceState(savedInstanceState);
    }

    private void setNavSelected() {
        // An unknown key leaves the checked item as it was.
        switch (selectedTab) {
            case "imnuri":
                navigationView.setCheckedItem(R.id.nav_imnuri);
                break;
            case "amicus":
                navigationView.setCheckedItem(R.id.nav_amicus);
                break;
            case "companioni":
                navigationView.setCheckedItem(R.id.nav_companioni);
                break;
            case "exploratori":
                navigationView.setCheckedItem(R.id.nav_exploratori);
                break;
            case "licurici":
                navigationView.setCheckedItem(R.id.nav_licurici);
                break;
        }

    }

    /**
     * Acts only when the switch differs from the stored flag, so a repeated value does nothing. It
     * sets the night mode and then saves the flag.
     */
    private void switchTheme(Boolean isChecked) {
        if (isChecked && !settings.getBoolean("switchTheme", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            editor.putBoolean("switchTheme", true);
            editor.apply();
        } else if (!isChecked && settings.getBoolean("switchTheme", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            editor.putBoolean("switchTheme", false);
            editor.apply();
        }
    }

    private void setTheme() {
        // A missing flag reads as false, so a first launch uses the day mode.
        if (!settings.getBoolean("switchTheme", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (settings.getBoolean("switchTheme", false)){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }

    }

    /**
     * The new value is written before the broadcast because the intent carries no extra; receivers
     * get the flag only from the preferences. apply updates the in-memory copy at once.
     */
    private void switchSearch(Boolean isChecked) {
        if (isChecked && !settings.getBoolean("searchIMN", false)) {
            editor.putBoolean("searchIMN", true);
            editor.apply();
            Intent intent = new Intent(SWITCHSEARCHTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (!isChecked && settings.getBoolean("searchIMN", false)){
            editor.putBoolean("searchIMN", false);
            editor.apply();
            Intent intent = new Intent(SWITCHSEARCHTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        }
    }

    private void setSearch() {
        // Sent unconditionally at startup so the receivers pick up the stored search mode.
        Intent intent = new Intent(SWITCHSEARCHTAB1);
        intent.setPackage(PACKAGE);
        sendOrderedBroadcast(intent, null);
    }

    private void setLayout() {
        Window window = getWindow();
        // From API 21 the status and navigation bars get transparent colours. From API 30 the
        // decor no longer fits system windows, and setInsets handles the padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
    }

    private void setInsets() {
        // Resizes the spacer views to the system bar insets each time the insets change, and pads
        // the app bar, the drawer header and the about overlay to match.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {

            if (insets.getSystemWindowInsetBottom() < 200) {
                tempBottomInsets = insets.getSystemWindowInsetBottom();
            }

            LinearLayoutCompat.LayoutParams layoutParams1 = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, tempBottomInsets);
            navBottom1.setLayoutParams(layoutParams1);

            // The left and right spacers take the side insets, for example on a landscape phone
            // with a side navigation bar.
            LinearLayoutCompat.LayoutParams layoutParams2 = new LinearLayoutCompat.LayoutParams(insets.getSystemWindowInsetLeft(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            navLeft1.setLayoutParams(layoutParams2);

            LinearLayoutCompat.LayoutParams layoutParams3 = new LinearLayoutCompat.LayoutParams(insets.getSystemWindowInsetRight(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
            navRight1.setLayoutParams(layoutParams3);

            LinearLayoutCompat.LayoutParams layoutParams4 = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, insets.getSystemWindowInsetTop());
            status1.setLayoutParams(layoutParams4);

            // The && binds tighter than ||, so this is true when the smallest width is under 600
            // dp, or when it is at least 600 dp and screenOrientation() returns "portrate". For
            // example, 411 dp in any orientation qualifies; otherwise the header and drawer width
            // are left untouched.
            if (smallestDP() < 600 || smallestDP() >= 600 && screenOrientation().equals("portrate")) {
                navigationView.getHeaderView(0).findViewById(R.id.navHeader).setPadding(insets.getSystemWindowInsetLeft() + dpToPx(16), dpToPx(40), dpToPx(16), dpToPx(16));
                if (insets.getSystemWindowInsetLeft() > 0) {
                    // With a left inset of 96 px the drawer becomes 96 px plus 300 dp wide; with
                    // no left inset it is 260 dp.
                    navigationView.getLayoutParams().width = insets.getSystemWindowInsetLeft() + dpToPx(300);
                } else {
                    navigationView.getLayoutParams().width = dpToPx(260);
                }
                navigationView.setItemHorizontalPadding(insets.getSystemWindowInsetLeft() + 35);
            }

            // The header grows by the top inset so its content stays below the status bar.
            navigationView.getHeaderView(0).findViewById(R.id.navHeader).getLayoutParams().height = insets.getSystemWindowInsetTop() + dpToPx(180);

            appbar.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);

            // Unlike the bottom spacer, the overlay uses the raw bottom inset, so it is not capped
            // at 200 px.
            about.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

            // The insets are returned unchanged rather than consumed.
            return insets;
        });

        // When the dark-theme flag is stored, the background strip and both side spacers get the
        // bottom_color_light drawable.
        if (settings.getBoolean("switchTheme", false)) {
            navbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navLeft1.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navRight1.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
        }
    }


    /**
     * Each known key clears the old tabs and fragments and then rebuilds them. "imnuri" gets three
     * pages (list, categories, favourites); the other four get two (list and favourites). An
     * unknown key does nothing and leaves selectedTab unchanged.
     */
    public void tabSwitch (String tabSelected) {
        switch (tabSelected) {
            case "imnuri":
                selectedTab = "imnuri";

                toolbar.setTitle("Imnuri Creștine");

                // The old tabs and fragments are removed and the adapter is notified before new
                // pages are added, so the pager never mixes two collections.
                tabLayout.removeAllTabs();
                tabAdapter.removeFragments();
                tabAdapter.notifyDataSetChanged();
                tabLayout.addTab(tabLayout.newTab(), 0);
                tabLayout.addTab(tabLayout.newTab(), 1);
                tabLayout.addTab(tabLayout.newTab(), 2);

                tabAdapter.addFragment(ImnuriFrag1.getInstance("imnuri"), "Imnuri", 0);
                tabAdapter.addFragment(ImnuriFrag2.getInstance(), "Categorii", 1);
                tabAdapter.addFragment(ImnuriFrag3.getInstance("imnuri"), "Favorite", 2);

                // setupWithViewPager rebuilds the tabs from the adapter's pages. The icons are
                // then set by index, so each getTabAt index needs a matching page.
                viewPager.setAdapter(tabAdapter);
                // Keeps up to two pages on either side alive, so all three main pages stay loaded
                // while the user swipes.
                viewPager.setOffscreenPageLimit(2);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_list);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_content_categorii);
                tabLayout.getTabAt(2).setIcon(R.drawable.ic_content_star_full);
                break;
            case "amicus":
                selectedTab = "amicus";

                toolbar.setTitle("Imnuri Amicus");

                tabLayout.removeAllTabs();
                tabAdapter.removeFragments();
                tabAdapter.notifyDataSetChanged();
                tabLayout.addTab(tabLayout.newTab(), 0);
                tabLayout.addTab(tabLayout.newTab(), 1);

                tabAdapter.addFragment(ImnuriFrag1.getInstance("amicus"), "Imnuri", 0);
                tabAdapter.addFragment(ImnuriFrag3.getInstance("amicus"), "Favorite", 1);

                viewPager.setAdapter(tabAdapter);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_list);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_content_star_full);
                break;
            case "companioni":
                selectedTab = "companioni";

                toolbar.setTitle("Imnuri Companioni");

                tabLayout.removeAllTabs();
                tabAdapter.removeFragments();
                tabAdapter.notifyDataSetChanged();
                tabLayout.addTab(tabLayout.newTab(), 0);
                tabLayout.addTab(tabLayout.newTab(), 1);

                tabAdapter.addFragment(ImnuriFrag1.getInstance("companioni"), "Imnuri", 0);
                tabAdapter.addFragment(ImnuriFrag3.getInstance("companioni"), "Favorite", 1);

                viewPager.setAdapter(tabAdapter);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_list);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_content_star_full);
                break;
            case "exploratori":
                selectedTab = "exploratori";

                toolbar.setTitle("Imnuri Exploratori");

                tabLayout.removeAllTabs();
                tabAdapter.removeFragments();
                tabAdapter.notifyDataSetChanged();
                tabLayout.addTab(tabLayout.newTab(), 0);
                tabLayout.addTab(tabLayout.newTab(), 1);

                tabAdapter.addFragment(ImnuriFrag1.getInstance("exploratori"), "Imnuri", 0);
                tabAdapter.addFragment(ImnuriFrag3.getInstance("exploratori"), "Favorite", 1);

                viewPager.setAdapter(tabAdapter);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_list);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_content_star_full);
                break;
            case "licurici":
                selectedTab = "licurici";

                toolbar.setTitle("Imnuri Licurici");

                tabLayout.removeAllTabs();
                tabAdapter.removeFragments();
                tabAdapter.notifyDataSetChanged();
                tabLayout.addTab(tabLayout.newTab(), 0);
                tabLayout.addTab(tabLayout.newTab(), 1);

                tabAdapter.addFragment(ImnuriFrag1.getInstance("licurici"), "Imnuri", 0);
                tabAdapter.addFragment(ImnuriFrag3.getInstance("licurici"), "Favorite", 1);

                viewPager.setAdapter(tabAdapter);
                tabLayout.setupWithViewPager(viewPager);
                tabLayout.getTabAt(0).setIcon(R.drawable.ic_content_list);
                tabLayout.getTabAt(1).setIcon(R.drawable.ic_content_star_full);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        searchText = findViewById(R.id.searchText);

        // Back is handled in priority order: close the overlay, then close a sliding drawer, then
        // restore a saved list position, then fall back to the default. For example, on the first
        // tab with setPosition 57, a broadcast carries cantareId 57 and the stored value becomes
        // 0, so the next back press takes the default path.
        if (aboutVisibility) {
            hideAbout();
        } else if (drawer.isDrawerOpen(GravityCompat.START) && !isDrawerFixed) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (tabLayout.getSelectedTabPosition() == 0 && settings.getInt("setPosition", 0) > 0) {
            // Jump the list back to the previously searched hymn
            Intent intent = new Intent(SETPOSITION);
            intent.putExtra("cantareId", settings.getInt("setPosition", 0));
            intent.setPackage(PACKAGE);
            // The saved position is cleared before sending, so it is used only once.
            editor.putInt("setPosition", 0);
            editor.apply();
            sendOrderedBroadcast(intent, null);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each collection item rebuilds the tabs and broadcasts CLEARTAB1. The about item only
        // shows the overlay, and any other id changes nothing. Returning true marks the clicked
        // item as selected.
        int id = item.getItemId();

        if (id == R.id.nav_imnuri) {
            tabSwitch("imnuri");
            Intent intent = new Intent(CLEARTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (id == R.id.nav_amicus) {
            tabSwitch("amicus");
            Intent intent = new Intent(CLEARTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (id == R.id.nav_companioni) {
            tabSwitch("companioni");
            Intent intent = new Intent(CLEARTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (id == R.id.nav_exploratori) {
            tabSwitch("exploratori");
            Intent intent = new Intent(CLEARTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (id == R.id.nav_licurici) {
            tabSwitch("licurici");
            Intent intent = new Intent(CLEARTAB1);
            intent.setPackage(PACKAGE);
            sendOrderedBroadcast(intent, null);
        } else if (id == R.id.nav_about) {
            showAbout();
        }

        if (!isDrawerFixed) {
            drawer.closeDrawer(GravityCompat.START);
        }

        return true;
    }

    public void showAbout() {
        about.setVisibility(View.VISIBLE);
        // Scrolls the overlay back to the top each time it is shown.
        scrollView.scrollTo(0,0);
        aboutVisibility = true;
    }

    public void hideAbout() {
        // INVISIBLE keeps the overlay's layout space while it is hidden.
        about.setVisibility(View.INVISIBLE);
        aboutVisibility = false;
    }

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ISEARCHTAB1);
        intentFilter.addAction(ISEARCHTAB3);
        intentFilter.addAction(SHOWCAT);

        // Only broadcasters that hold the permission named here are delivered; the null handler
        // means onReceive runs on the main thread.
        registerReceiver(IBroadcastReceiver, intentFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Relays two fragment actions as SEARCHTAB1 and SEARCHTAB3, and on SHOWCAT moves the pager to
     * the first tab. Any other action is ignored.
     */
    private final BroadcastReceiver IBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {
                case ISEARCHTAB1:
                    searchTab1();
                    break;
                case ISEARCHTAB3:
                    searchTab3();
                    break;
                case SHOWCAT:
                    tabLayout.getTabAt(0).select();
                    break;
            }
        }
    };

    public void searchTab3() {
        Intent intent = new Intent(SEARCHTAB3);
        intent.setPackage(PACKAGE);
        sendOrderedBroadcast(intent, null);
    }

    public void searchTab1() {
        Intent intent = new Intent(SEARCHTAB1);
        intent.setPackage(PACKAGE);
        sendOrderedBroadcast(intent, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK, whatever the request code, reruns both searches; other result codes are
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            searchTab1();
            searchTab3();
        }
    }

    // Queries the maximum GL texture size once through an offscreen EGL context and stores it
    public void getMaxTexture() {

        // A stored value of 10 is what getInt returns when nothing has been saved, so the query
        // runs until a real size is stored. For example, a device that reports 4096 stores it, and
        // later launches skip the query.
        if (settings.getInt("MaxSize", 10) == 10) {
            final int[] version = new int[2];

            EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // Fills version[0] with the major and version[1] with the minor EGL version.
            EGL14.eglInitialize(dpy, version, 0, version, 1);

            // Asks for an RGB colour buffer that OpenGL ES 2 can render to on an offscreen pbuffer
            // surface.
            final int[] configAttributes =
                    {
                            EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                            EGL14.EGL_LEVEL, 0,
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_NONE
                    };

            final EGLConfig[] config = new EGLConfig[1];
            final int[] configCounts = new int[1];
            // Asks for at most one matching config and uses the first one.
            EGL14.eglChooseConfig(dpy, configAttributes, 0, config, 0, config.length, configCounts, 0);
            EGLConfig eglConfig = config[0];

            final int renderBufferAttributes[] =
                    {
                            EGL14.EGL_WIDTH, 64,
                            EGL14.EGL_HEIGHT, 64,
                            EGL14.EGL_NONE
                    };
            // A small 64 by 64 pbuffer gives the context a surface to be made current on, which a
            // GL query needs.
            EGLSurface surface = EGL14.eglCreatePbufferSurface(dpy, eglConfig, renderBufferAttributes, 0);

            final int contextAttributes[] =
                    {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL14.EGL_NONE
                    };

            EGLContext context = EGL14.eglCreateContext(dpy, eglConfig,
                    EGL14.EGL_NO_CONTEXT, contextAttributes, 0);

            // Makes the context current on this worker thread, so the following GLES20 call has a
            // context to query.
            EGL14.eglMakeCurrent(dpy, surface, surface, context);

            final int[] maxSize = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);

            editor.putInt("MaxSize", maxSize[0]);
            editor.apply();

            // The context is unbound before the surface and context are destroyed and the display
            // is terminated.
            EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(dpy, surface);
            EGL14.eglDestroyContext(dpy, context);
            EGL14.eglTerminate(dpy);

        }
    }
}
