/*
 * Shows the text of one song from a bundled SQLite database and lets the user zoom it, realign it,
 * mark it as a favourite and control its audio playback. The intent extras "SWITCH" and
 * "CANTARE_ID" pick the table and the row. onCreate sets up the window, views, insets and pinch
 * zoom. onResume clamps the stored font size, registers the broadcast receiver and starts a worker
 * thread running loadText, which builds a spannable title and body and posts it to the UI thread.
 * Menu actions send package-scoped ordered broadcasts, and the play/pause/stop icons follow the
 * "isPlaying" preference each time the receiver, focus changes or menu creation call playCheck.
 */
package ro.ixsalio.imnuricrestine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.github.mmin18.widget.RealtimeBlurView;

import java.util.Objects;

/**
 * Worker threads (loadText, setFavorit, playSong) share db, menu and the views with the UI thread,
 * so every view change from those threads goes through runOnUiThread.
 */
public class TextMelodie extends BaseActivity {
    /**
     * Holds the bold title line followed by the formatted body. Its size is in sp, set from
     * "fontImn" on create and resume and changed live by TextZoom.
     */
    protected AppCompatTextView textCantare;
    protected Toolbar toolbar;

    /**
     * Fed only by the touch listener on textCantare, and only for events that carry more than one
     * pointer.
     */
    ScaleGestureDetector scaleGD;

    /**
     * The content view. It receives the immersive flags and the window-insets listener that sizes
     * the bar overlays.
     */
    private View rootView;

    /**
     * The spinner and the blur are shown together while playSong starts playback. They are hidden
     * again on STOPSPINNER, on an availability error or when a tap pauses playback.
     */
    private ProgressBar circleLoader;
    private RealtimeBlurView blurView;

    /**
     * The clamped "fontImn" value applied in onCreate and onResume. TextZoom writes the preference
     * directly and does not update this field.
     */
    private int fontimn;

    /**
     * The bounds of the hymn text size in sp, for the pinch zoom and the stored "fontImn".
     */
    private final int textMinSize = 20;
    private final int textMaxSize = 60;

    private static final String TAG = "TextMelodie";

    /**
     * Opened writable because setFavorit issues UPDATE statements. It is read from worker threads
     * and from the UI thread.
     */
    protected SQLiteDatabase db;
    protected DBAssetHelper datab;

    /**
     * Title and id come from the launching intent and are printed as the "id. title" header above
     * the text.
     */
    protected String cantareTitlu;
    /**
     * Selects the data source: "imnuri" reads verses from IMNURI and favourites from TITLU_IMNURI,
     * and the other four values read a same-named upper-case table. A null value makes the string
     * switches in loadText and the equals call in onCreateOptionsMenu throw.
     */
    protected String switchDb;
    protected int cantareId;

    /**
     * Gives a short haptic tick (vibeDuration) on every handled menu action.
     */
    private Vibrator vibe;

    /**
     * Stays null until onCreateOptionsMenu runs. playCheck checks for null, but isFavorit,
     * setFavorit and the receiver use it directly. Items are addressed by position: 0 is
     * play/pause, 1 is shown only while playing or paused, 2 is the favourite star, and 4 is
     * hidden by the rules in onCreateOptionsMenu.
     */
    private Menu menu;

    /**
     * Static, so one "IPref" handle and editor are shared by every instance of this activity. They
     * are reassigned in both onCreate and onResume.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;

    /**
     * Overlay strips that setInsets sizes to the system bar insets. Together with the two
     * background views they get the light drawable when "switchTheme" is true.
     */
    private LinearLayoutCompat navLeft2;
    private LinearLayoutCompat navRight2;
    private LinearLayoutCompat navBottom2;
    private LinearLayoutCompat status2;
    private LinearLayoutCompat navbg;
    private LinearLayoutCompat statusbg;

    /**
     * Runs after every return to the screen. It re-applies the font size, re-registers the
     * receiver (onPause unregisters it), rebuilds the menu and reloads the text.
     */
    @Override
    public void onResume() {
        super.onResume();

        settings = getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();

        // Keeps "fontImn" within [textMinSize, textMaxSize]. For example, a stored 75 is rewritten
        // as 60 and a stored 12 as 20. A missing key reads as 20, which is already in range.
        if (settings.getInt("fontImn", 20) < textMinSize) {
            editor.putInt("fontImn", textMinSize);
            editor.apply();
        } else if (settings.getInt("fontImn", 20) > textMaxSize) {
            editor.putInt("fontImn", textMaxSize);
            editor.apply();
        }

        // apply() updates the in-memory preferences at once, so this read already sees the clamped
        // value.
        fontimn = settings.getInt("fontImn", 20);

        // The int overload of setTextSize uses sp, the same unit TextZoom stores.
        textCantare.setTextSize(fontimn);

        registerEventReceiver();

        // Forces onCreateOptionsMenu to run again, so the favourite star, alignment icon and play
        // icons reflect the current database and preferences.
        invalidateOptionsMenu();

        // Database reads are kept off the UI thread here. loadText posts only the final setText
        // back to the UI thread.
        new Thread(this::loadText).start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        setLayout();

        super.onCreate(savedInstanceState);

        // Read before any menu or text code, because both branch on this value.
        switchDb = getIntent().getStringExtra("SWITCH");

        setContentView(R.layout.text_melodie_pinch);


        rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Content is laid out behind the status and navigation bars. setInsets then pads the text
        // so it clears them.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // settings must be assigned before setInsets, which reads "switchTheme".
        settings = getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();

        vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        navLeft2 = findViewById(R.id.navLeft2);
        navRight2 = findViewById(R.id.navRight2);
        navBottom2 = findViewById(R.id.navBottom2);
        status2 = findViewById(R.id.status2);
        navbg = findViewById(R.id.navbg);
        statusbg = findViewById(R.id.statusbg);

        toolbar = findViewById(R.id.toolbar2);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // requireNonNull throws if setSupportActionBar did not install an action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        textCantare = findViewById(R.id.textCantare);

        circleLoader = findViewById(R.id.circle_loader);

        blurView = findViewById(R.id.blur_view);

        blurView.setClipToOutline(true);

        setInsets();

        // Alignment defaults to centred when "textAlign" was never stored. Any stored value other
        // than "center" means left.
        if (Objects.equals(settings.getString("textAlign", "center"), "center"))
            textCantare.setGravity(Gravity.CENTER_HORIZONTAL);
        else textCantare.setGravity(Gravity.LEFT);

        // Repeats the clamp in onResume, so the first layout already uses an in-range size.
        if (settings.getInt("fontImn", 20) < textMinSize) {
            editor.putInt("fontImn", textMinSize);
            editor.apply();
        } else if (settings.getInt("fontImn", 20) > textMaxSize) {
            editor.putInt("fontImn", textMaxSize);
            editor.apply();
        }

        fontimn = settings.getInt("fontImn", 20);

        textCantare.setTextSize(fontimn);

        scaleGD = new ScaleGestureDetector(this, new TextZoom());

        // The listener always returns true, so every touch on the text is consumed. Only events
        // with more than one pointer reach the scale detector, and during those the parent is told
        // not to intercept, so a pinch does not scroll.
        textCantare.setOnTouchListener((view, motionEvent) -> {
            //disable scrolling if two fingers are used and consume the event
            //detect scale (are the fingers moving towards or away from each other)
            //disable scrolling when zooming, but not when scrolling
            if (motionEvent.getPointerCount() != 1) {
                // getAction() is compared unmasked, so pointer-indexed actions such as a second
                // finger going down do not match any case.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE://disable scrolling
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        scaleGD.onTouchEvent(motionEvent);
                        break;

                    case MotionEvent.ACTION_UP://enable scrolling
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return true;
        });


        // Defaults to 0 when the extra is missing.
        cantareId = getIntent().getIntExtra("CANTARE_ID", 0);
        cantareTitlu = getIntent().getStringExtra("CANTARE_TITLU");

        datab = DBAssetHelper.getInstance(getApplicationContext());
        // Writable because setFavorit updates the FAVORIT column through this same handle.
        db = datab.getWritableDatabase();

    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered. That
     * exception is caught and logged, so a pause without a matching onResume registration does not
     * crash.
     */
    @Override
    public void onPause() {
        try {
            unregisterReceiver(TMBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "TMBroadcastReceiver not registered");
        }
        super.onPause();
    }

    /**
     * Refreshes the play/pause/stop icons each time the window regains focus, because playback
     * state may have changed while focus was elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            playCheck();
    }

    /**
     * Keeps the menu reference for later icon updates, then sets the favourite star, item
     * visibility and alignment icon. isFavorit runs its query here on the UI thread.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_melodie, menu);
        this.menu = menu;

        isFavorit();

        // The play item is shown only for the "imnuri" source and ids up to 736. For example, id
        // 737 hides it.
        if (!switchDb.equals("imnuri") || cantareId > 736) menu.getItem(0).setVisible(false);

        // Item 4 stays visible only when the source is "imnuri" and "locked" holds a value other
        // than "locked". The default for "locked" is "locked", so it is hidden when that key was
        // never stored.
        if (!switchDb.equals("imnuri")) menu.getItem(4).setVisible(false);

        if (Objects.equals(settings.getString("textAlign", "center"), "center"))
            menu.findItem(R.id.align_item).setIcon(R.drawable.ic_content_textalign_center);
        else menu.findItem(R.id.align_item).setIcon(R.drawable.ic_content_textalign_left);

        if (Objects.equals(settings.getString("locked", "locked"), "locked"))
            menu.getItem(4).setVisible(false);

        // Called after this.menu is set, so its null check passes and the icons match "isPlaying".
        playCheck();

        return super.onCreateOptionsMenu(menu);
    }


    // atribuie actiuni pe care icons din menu le vor declansa
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id) {
            // The stored "textAlign" value decides the toggle, not the view's current gravity, so
            // the view, icon and preference all flip together.
            case R.id.align_item:
                if (Objects.equals(settings.getString("textAlign", "center"), "center")) {
                    textCantare.setGravity(Gravity.LEFT);
                    menu.findItem(R.id.align_item).setIcon(R.drawable.ic_content_textalign_left);
                    editor.putString("textAlign", "left");
                } else {
                    textCantare.setGravity(Gravity.CENTER_HORIZONTAL);
                    menu.findItem(R.id.align_item).setIcon(R.drawable.ic_content_textalign_center);
                    editor.putString("textAlign", "center");
                }
                editor.apply();
                vibe.vibrate(vibeDuration);
                return true;

            // Runs the database toggle off the UI thread. setFavorit is synchronized, so rapid
            // taps are applied one after another.
            case R.id.favorit_item:
                new Thread(this::setFavorit).start();
                vibe.vibrate(vibeDuration);
                return true;

            // Runs on a worker thread because playSong runs the internet and server availability
            // checks before it broadcasts.
            case R.id.play_item:
                new Thread(this::playSong).start();
                vibe.vibrate(vibeDuration);

                return true;

            // The up arrow takes the same path as back: it sets the result, stops playback and
            // finishes.
            case android.R.id.home:
                onBackPressed();
                vibe.vibrate(vibeDuration);
                return true;

            case R.id.stop_item:
                stopSong();
                vibe.vibrate(vibeDuration);
                return true;

            // Playback is stopped before the image request is broadcast with the current
            // cantareId.
            case R.id.png_item:
                stopSong();

                Intent pngIntent = new Intent(SHOWPNG);
                pngIntent.putExtra("cantareId", cantareId);
                // setPackage limits delivery to receivers in this package.
                pngIntent.setPackage(PACKAGE);
                sendOrderedBroadcast(pngIntent, null);

                vibe.vibrate(vibeDuration);
                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * On API 21+ the bars are made transparent and drawn by the app. On API 30+ the decor no
     * longer fits system windows, so insets must be handled by setInsets. The screen is kept on
     * while this window is showing.
     */
    private void setLayout() {

        Window window = this.getWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparent));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }


    /**
     * Sizes the overlay strips to the current system bar insets. The three checks run in sequence,
     * so a later branch can overwrite status2 and the text padding set by an earlier one. For
     * example, top 24 px and bottom 48 px with no side insets take only the first branch:
     * navBottom2 gets a 48 px bottom margin, status2 a 24 px top margin, and the text gets
     * 24+dp(65) top and 48+dp(15) bottom padding.
     */
    private void setInsets() {

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {

            // Taken when there is a bottom bar, or when there are no bottom or side insets at all.
            if (insets.getSystemWindowInsetBottom() > 0 || (insets.getSystemWindowInsetLeft() == 0 && insets.getSystemWindowInsetRight() == 0 && insets.getSystemWindowInsetBottom() == 0)) {
                LinearLayoutCompat.LayoutParams overBottom = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                overBottom.setMargins(-displayWidth(getWindowManager()), 0, 0, insets.getSystemWindowInsetBottom());
                navBottom2.setLayoutParams(overBottom);

                LinearLayoutCompat.LayoutParams overTop = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                overTop.setMargins(-displayWidth(getWindowManager()), insets.getSystemWindowInsetTop(), 0, 0);
                status2.setLayoutParams(overTop);

                textCantare.setPadding(dpToPx(5), insets.getSystemWindowInsetTop() + dpToPx(65), dpToPx(5), insets.getSystemWindowInsetBottom() + dpToPx(15));

            }

            // A right-side bar, for example in landscape. status2 is narrowed by the side insets.
            // With a 2400 px display and a 120 px right inset, the width is 2280 and the left
            // margin is -2280. navRight2 becomes exactly 120 px wide, and the text keeps only
            // dp(15) bottom padding.
            if (insets.getSystemWindowInsetRight() > 0) {
                if (insets.getSystemWindowInsetLeft() > 0) {
                    LinearLayoutCompat.LayoutParams overTop = new LinearLayoutCompat.LayoutParams((displayWidth(getWindowManager()) - insets.getSystemWindowInsetRight() - insets.getSystemWindowInsetLeft()), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    overTop.setMargins(-displayWidth(getWindowManager()) + insets.getSystemWindowInsetRight() + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), 0, 0);
                    status2.setLayoutParams(overTop);
                } else {
                    LinearLayoutCompat.LayoutParams overTop = new LinearLayoutCompat.LayoutParams((displayWidth(getWindowManager()) - insets.getSystemWindowInsetRight()), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    overTop.setMargins(-displayWidth(getWindowManager()) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetTop(), 0, 0);
                    status2.setLayoutParams(overTop);
                }


                LinearLayoutCompat.LayoutParams overRight = new LinearLayoutCompat.LayoutParams(insets.getSystemWindowInsetRight(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
                navRight2.setLayoutParams(overRight);

                textCantare.setPadding(dpToPx(5), insets.getSystemWindowInsetTop() + dpToPx(65), dpToPx(5), dpToPx(15));

            }

            // Mirrors the right-side case for a left bar. When both sides are non-zero, both
            // branches compute the same status2 params and both strips are sized.
            if (insets.getSystemWindowInsetLeft() > 0) {
                if (insets.getSystemWindowInsetRight() > 0) {
                    LinearLayoutCompat.LayoutParams overTop = new LinearLayoutCompat.LayoutParams((displayWidth(getWindowManager()) - insets.getSystemWindowInsetLeft() - insets.getSystemWindowInsetRight()), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    overTop.setMargins(-displayWidth(getWindowManager()) + insets.getSystemWindowInsetLeft() + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetTop(), 0, 0);
                    status2.setLayoutParams(overTop);
                } else {
                    LinearLayoutCompat.LayoutParams overTop = new LinearLayoutCompat.LayoutParams((displayWidth(getWindowManager()) - insets.getSystemWindowInsetLeft()), LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
                    overTop.setMargins(-displayWidth(getWindowManager()) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), 0, 0);
                    status2.setLayoutParams(overTop);
                }
                LinearLayoutCompat.LayoutParams overLeft = new LinearLayoutCompat.LayoutParams(insets.getSystemWindowInsetLeft(), LinearLayoutCompat.LayoutParams.MATCH_PARENT);
                navLeft2.setLayoutParams(overLeft);

                textCantare.setPadding(dpToPx(5), insets.getSystemWindowInsetTop() + dpToPx(65), dpToPx(5), dpToPx(15));
            }

            // The insets are consumed so child views do not apply them again on top of this manual
            // sizing.
            return insets.consumeSystemWindowInsets();
        });

        // Only the light theme replaces the backgrounds. Otherwise the layout's own backgrounds
        // stay.
        if (settings.getBoolean("switchTheme", false)) {
            statusbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navbg.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navLeft2.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
            navRight2.setBackground(ContextCompat.getDrawable(this, R.drawable.bottom_color_light));
        }
    }

    /**
     * Returns the index of the n-th '\n' in text, or -1 if there are fewer. For example, on
     * "a\nb\nc", n=2 gives 3 and n=3 gives -1. n of 0 or less also gives -1, because the counter
     * is already 1 at the first match. The loadText callers pass the result to substring, which
     * throws on -1, so their text must hold at least n line breaks.
     */
    public static int nthIndexOf(String text, int n) {
        // index of the n-th line break in text, or -1 if there are fewer than n
        int matchCounter = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                matchCounter++;
                if (matchCounter == n) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Runs on a worker thread. For "imnuri" it reads every verse row of one hymn and lays out
     * numbering and chorus placement according to the first row's STROFA value. For the other
     * sources it reads one row whose text already contains the "Refren:" labels. Either way, a
     * single setText is posted to the UI thread.
     */
    private void loadText() {

        SpannableStringBuilder refrenDef;
        SpannableStringBuilder textDef;

        switch (switchDb) {
            case "imnuri":
                // The id is bound as a query argument. Rows are processed in the order the query
                // returns them.
                @SuppressLint("Recycle") Cursor c = db.rawQuery("SELECT * FROM IMNURI WHERE IMN = ?", new String[]{cantareId + ""});

                refrenDef = new SpannableStringBuilder();
                textDef = new SpannableStringBuilder();

                // The hymn must have at least one row. On an empty cursor moveToFirst fails and
                // the following getInt throws.
                c.moveToFirst();

                // The first row's STROFA picks the layout: 0 for plain verses, -1 or -2 for a
                // stored chorus repeated around each verse, and -3 for alternating verse/chorus
                // rows. For -1 and -2 the chorus row must come first, because verses append
                // refrenDef as it stands when they are read.
                int typeCheck = c.getInt(c.getColumnIndexOrThrow("STROFA"));
                // Equals cantareId, since the query filters on IMN. It selects the per-hymn
                // layouts below.
                int cantCheck = c.getInt(c.getColumnIndexOrThrow("IMN"));

                // Verse numbering used only by the -3 layout. It counts from 1 independently of
                // STROFA.
                int strofaId = 1;

                // Rewinds before the first row, because the probe above moved onto it and the
                // loop's moveToNext must start at that row again.
                c.moveToPosition(-1);

                while (c.moveToNext()) {

                    // Plain layout: each row prints as "STROFA+1. text", so STROFA 0 becomes "1.
                    // ". Every row but the last ends with a blank line, so the text has no
                    // trailing gap.
                    if (typeCheck == 0) {
                        if (!c.isLast()) {
                            // Splits each verse after its fourth line. For "l1\nl2\nl3\nl4\nr1"
                            // the verse is "l1\nl2\nl3\nl4" and "r1" prints under an italic
                            // "Refren:" label.
                            if (cantCheck == 439) {

                                // Trailing whitespace is stripped so the appended "\n\n" alone
                                // controls paragraph spacing.
                                String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                                String firstPart = odettext.substring(0, nthIndexOf(odettext, 4));
                                String lastPart = odettext.substring(nthIndexOf(odettext, 4) + 1);

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(firstPart).append("\n\n")
                                        .append(setSpannableText("Refren:", "italic")).append("\n").append(lastPart)
                                        .append("\n\n");

                            } else if (cantCheck == 829) {
                                String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                                String firstPart = odettext.substring(0, nthIndexOf(odettext, 2));
                                String lastPart = odettext.substring(nthIndexOf(odettext, 2) + 1);

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(firstPart).append("\n\n").append(lastPart).append("\n\n")
                                        .append(firstPart).append("\n\n");

                            } else if (cantCheck == 53) {

                                String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                                String firstPart = odettext.substring(0, nthIndexOf(odettext, 4));
                                String lastPart = odettext.substring(nthIndexOf(odettext, 4) + 1);

                                textDef.append(setSpannableText("Refren:", "italic")).append("\n").append(firstPart)
                                        .append("\n\n")
                                        .append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(lastPart)
                                        .append("\n\n");

                            } else {
                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n");

                            }
                        } else if (cantCheck == 635) {
                            textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                    .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replace(" Amin!", "\n\nAmin!").replaceAll("\\s+$", ""));
                        } else if (cantCheck == 439) {

                            String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                            String firstPart = odettext.substring(0, nthIndexOf(odettext, 4));

                            textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ").append(firstPart);

                        } else if (cantCheck == 829) {
                            String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                            String firstPart = odettext.substring(0, nthIndexOf(odettext, 2));
                            String lastPart = odettext.substring(nthIndexOf(odettext, 2) + 1);

                            textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                    .append(firstPart).append("\n\n").append(lastPart).append("\n\n")
                                    .append(firstPart);

                        } else if (cantCheck == 53) {

                            String odettext = c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                            String firstPart = odettext.substring(0, nthIndexOf(odettext, 4));
                            String lastPart = odettext.substring(nthIndexOf(odettext, 4) + 1);

                            textDef.append(setSpannableText("Refren:", "italic")).append("\n").append(firstPart)
                                    .append("\n\n")
                                    .append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                    .append(lastPart);

                        } else {
                            textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                    .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));

                        }
                    } else if (typeCheck == -1) {

                        if (c.getInt(c.getColumnIndexOrThrow("STROFA")) == -1) {
                            refrenDef.append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));

                        } else if (c.getInt(c.getColumnIndexOrThrow("STROFA")) >= 0) {
                            if (!c.isLast()) {

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n").append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef)
                                        .append("\n\n");


                            } else if (cantCheck == 749 || cantCheck == 871) {

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));

                            } else {

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n").append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef);
                            }
                        }
                    } else if (typeCheck == -2) {
                        if (c.getInt(c.getColumnIndexOrThrow("STROFA")) == -2) {
                            refrenDef.append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));
                        } else if (c.getInt(c.getColumnIndexOrThrow("STROFA")) >= 0) {

                            if (!c.isLast()) {

                                if (cantCheck == 14 || cantCheck == 99 || cantCheck == 644) {
                                    textDef.append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef)
                                            .append("\n\n")
                                            .append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                            .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                            .append("\n\n");
                                } else {
                                    textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                            .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                            .append("\n\n").append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef)
                                            .append("\n\n");
                                }
                            } else if (cantCheck == 14 || cantCheck == 99 || cantCheck == 644) {
                                textDef.append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef)
                                        .append("\n\n")
                                        .append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n").append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef);
                            } else {

                                textDef.append(c.getInt(c.getColumnIndexOrThrow("STROFA")) + 1 + ". ")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n").append(setSpannableText("Refren:", "italic")).append("\n").append(refrenDef);
                            }
                        }
                    } else if (typeCheck == -3) {
                        if (c.getInt(c.getColumnIndexOrThrow("STROFA")) % 2 != 0) {

                            // valueOf replaces refrenDef instead of appending, so only the most
                            // recent verse is held.
                            refrenDef = SpannableStringBuilder.valueOf(strofaId++ + ". " + c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));
                        } else {


                            if (!c.isLast()) {

                                textDef.append(refrenDef).append("\n\n")
                                        .append(setSpannableText("Refren:", "italic")).append("\n")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""))
                                        .append("\n\n");
                            } else {

                                textDef.append(refrenDef).append("\n\n")
                                        .append(setSpannableText("Refren:", "italic")).append("\n")
                                        .append(c.getString(c.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", ""));

                            }
                        }
                    }
                }

                // The header "id. title" is bold and followed by a blank line before the body.
                SpannableStringBuilder odetDef1 = new SpannableStringBuilder(setSpannableText(cantareId + ". " + cantareTitlu,"bold"))
                        .append("\n\n").append(textDef);

                // setText is posted to the UI thread, because this method runs on a worker thread.
                runOnUiThread(() -> textCantare.setText(odetDef1, TextView.BufferType.SPANNABLE));

                // Closing the cursor after posting is fine, because the posted text is already
                // fully built.
                c.close();
                break;
            case "exploratori":

                // The id is an int, so the concatenated SQL holds only digits. Exactly one row is
                // expected, and without one the getString below throws.
                Cursor exploratoriCursor = db.rawQuery("SELECT * FROM EXPLORATORI WHERE _id = " + cantareId, null);
                exploratoriCursor.moveToFirst();

                // loadText runs on a worker thread, so the toolbar is set up on the UI thread.
                runOnUiThread(() -> {
                    setSupportActionBar(toolbar);
                    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                });

                String exploratoriText = exploratoriCursor.getString(exploratoriCursor.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                // The stored text already contains the chorus labels, so only each "Refren:"
                // occurrence is italicised.
                SpannableString exploratoriBuilder = setSpannableText(exploratoriText,"refren");

                SpannableStringBuilder exploratoriDef = new SpannableStringBuilder(setSpannableText(cantareId + ". " + cantareTitlu,"bold"))
                        .append("\n\n").append(exploratoriBuilder);

                runOnUiThread(() -> textCantare.setText(exploratoriDef, TextView.BufferType.SPANNABLE));

                exploratoriCursor.close();

                break;
            case "amicus":

                Cursor amicusCursor = db.rawQuery("SELECT * FROM AMICUS WHERE _id = " + cantareId, null);
                amicusCursor.moveToFirst();

                runOnUiThread(() -> {
                    setSupportActionBar(toolbar);
                    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                });

                String amicusText = amicusCursor.getString(amicusCursor.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                SpannableString amicusBuilder = setSpannableText(amicusText,"refren");

                SpannableStringBuilder amicusDef = new SpannableStringBuilder(setSpannableText(cantareId + ". " + cantareTitlu,"bold"))
                        .append("\n\n").append(amicusBuilder);

                runOnUiThread(() -> textCantare.setText(amicusDef, TextView.BufferType.SPANNABLE));

                amicusCursor.close();


                break;
            case "licurici":

                Cursor licuriciCursor = db.rawQuery("SELECT * FROM LICURICI WHERE _id = " + cantareId, null);
                licuriciCursor.moveToFirst();

                runOnUiThread(() -> {
                    setSupportActionBar(toolbar);
                    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                });

                String licuriciText = licuriciCursor.getString(licuriciCursor.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                SpannableString licuriciBuilder = setSpannableText(licuriciText,"refren");

                SpannableStringBuilder licuriciDef = new SpannableStringBuilder(setSpannableText(cantareId + ". " + cantareTitlu,"bold"))
                        .append("\n\n").append(licuriciBuilder);

                runOnUiThread(() -> textCantare.setText(licuriciDef, TextView.BufferType.SPANNABLE));

                licuriciCursor.close();


                break;

            case "companioni":

                Cursor companioniCursor = db.rawQuery("SELECT * FROM COMPANIONI WHERE _id = " + cantareId, null);
                companioniCursor.moveToFirst();

                runOnUiThread(() -> {
                    setSupportActionBar(toolbar);
                    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setDisplayShowHomeEnabled(true);
                });

                String companioniText = companioniCursor.getString(companioniCursor.getColumnIndexOrThrow("TEXTIMN")).replaceAll("\\s+$", "");
                SpannableString companioniBuilder = setSpannableText(companioniText,"refren");

                SpannableStringBuilder companioniDef = new SpannableStringBuilder(setSpannableText(cantareId + ". " + cantareTitlu,"bold"))
                        .append("\n\n").append(companioniBuilder);

                runOnUiThread(() -> textCantare.setText(companioniDef, TextView.BufferType.SPANNABLE));

                companioniCursor.close();

                break;

        }

    }

    /**
     * Returns text styled by the second argument. "italic" and "bold" span the whole text with the
     * Roboto face, "refren" italicises each "Refren:" label, and any other value returns the text
     * unstyled. The font is looked up on each call.
     */
    private SpannableString setSpannableText(String text, String string){
        SpannableString spannableString = new SpannableString(text);

        switch (string) {
            case "italic":
                Typeface roboto_italic = ResourcesCompat.getFont(this, R.font.roboto_italic);
                spannableString.setSpan(new CustomTypeFaceSpan(roboto_italic), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "bold":
                Typeface roboto_bold = ResourcesCompat.getFont(this, R.font.roboto_bold);
                spannableString.setSpan(new CustomTypeFaceSpan(roboto_bold), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case "refren":
                Typeface roboto_italic_n = ResourcesCompat.getFont(this, R.font.roboto_italic);
                int index = 0; // the first value is the index from where to start searching

                while ((index = text.indexOf("Refren:", index)) >= 0) {   // value found at index
                    spannableString.setSpan(new CustomTypeFaceSpan(roboto_italic_n), index, index + "Refren:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // span covers the "Refren:" label

                    // The next search starts one past this match's start. For example, a label
                    // found at 10 resumes at 11, so every occurrence gets its own span.
                    index = index + 1; // we wish to get the next occurrence of the substring, based on the value of index.
                }
                break;
        }

        return spannableString;

    }

    /**
     * A row comes back only when FAVORIT is exactly 1, so NULL and 0 both show the empty star.
     * When called from onCreateOptionsMenu on the UI thread, runOnUiThread runs the icon change
     * immediately.
     */
    public void isFavorit() {
        String selectFav;

        switch (switchDb) {
            case "imnuri":
                selectFav = ("SELECT _id, FAVORIT FROM TITLU_IMNURI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "exploratori":
                selectFav = ("SELECT _id, FAVORIT FROM EXPLORATORI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "amicus":
                selectFav = ("SELECT _id, FAVORIT FROM AMICUS WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "licurici":
                selectFav = ("SELECT _id, FAVORIT FROM LICURICI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "companioni":
                selectFav = ("SELECT _id, FAVORIT FROM COMPANIONI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            default:
                selectFav = "";
        }

        Cursor favoritCheck = db.rawQuery(selectFav, null);
        favoritCheck.moveToFirst();

        if (favoritCheck.getCount() == 0) {
            runOnUiThread(() -> menu.getItem(2).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_star_empty)));
        } else {
            runOnUiThread(() -> menu.getItem(2).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_star_full)));

        }
        favoritCheck.close();

    }

    /**
     * Toggles the favourite flag, one toggle at a time as each tap starts its own thread. Clearing
     * it writes NULL, not 0, which the FAVORIT = 1 check also reads as "not favourite".
     */
    public synchronized void setFavorit() {
        String selectFav;
        String updateFav2 = "";

        switch (switchDb) {
            case "imnuri":
                selectFav = ("SELECT _id, FAVORIT FROM TITLU_IMNURI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "exploratori":
                selectFav = ("SELECT _id, FAVORIT FROM EXPLORATORI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "amicus":
                selectFav = ("SELECT _id, FAVORIT FROM AMICUS WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "licurici":
                selectFav = ("SELECT _id, FAVORIT FROM LICURICI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            case "companioni":
                selectFav = ("SELECT _id, FAVORIT FROM COMPANIONI WHERE _id = " + cantareId + " AND FAVORIT = 1");
                break;
            default:
                selectFav = "";
        }

        // The same FAVORIT = 1 check as isFavorit decides which way the toggle goes.
        Cursor favoritCheck = db.rawQuery(selectFav, null);
        favoritCheck.moveToFirst();

        if (favoritCheck.getCount() == 0) {
            switch (switchDb) {
                case "imnuri":
                    updateFav2 = ("UPDATE TITLU_IMNURI SET FAVORIT = 1 WHERE _id = " + cantareId);
                    break;
                case "exploratori":
                    updateFav2 = ("UPDATE EXPLORATORI SET FAVORIT = 1 WHERE _id = " + cantareId);
                    break;
                case "amicus":
                    updateFav2 = ("UPDATE AMICUS SET FAVORIT = 1 WHERE _id = " + cantareId);
                    break;
                case "licurici":
                    updateFav2 = ("UPDATE LICURICI SET FAVORIT = 1 WHERE _id = " + cantareId);
                    break;
                case "companioni":
                    updateFav2 = ("UPDATE COMPANIONI SET FAVORIT = 1 WHERE _id = " + cantareId);
                    break;
            }
            // The database is updated first, then the icon and toast are posted to the UI thread,
            // because this runs on a worker thread.
            db.execSQL(updateFav2);
            runOnUiThread(() -> {
                menu.getItem(2).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_star_full));
                Toast.makeText(TextMelodie.this, "Imn \"" + cantareId + "\" adăugat la favorite", Toast.LENGTH_SHORT).show();
            });

        } else {
            switch (switchDb) {
                case "imnuri":
                    updateFav2 = ("UPDATE TITLU_IMNURI SET FAVORIT = NULL WHERE _id = " + cantareId);
                    break;
                case "exploratori":
                    updateFav2 = ("UPDATE EXPLORATORI SET FAVORIT = NULL WHERE _id = " + cantareId);
                    break;
                case "amicus":
                    updateFav2 = ("UPDATE AMICUS SET FAVORIT = NULL WHERE _id = " + cantareId);
                    break;
                case "licurici":
                    updateFav2 = ("UPDATE LICURICI SET FAVORIT = NULL WHERE _id = " + cantareId);
                    break;
                case "companioni":
                    updateFav2 = ("UPDATE COMPANIONI SET FAVORIT = NULL WHERE _id = " + cantareId);
                    break;
            }
            db.execSQL(updateFav2);
            runOnUiThread(() -> {
                menu.getItem(2).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_star_empty));
                Toast.makeText(TextMelodie.this, "Imn \"" + cantareId + "\" șters din favorite", Toast.LENGTH_SHORT).show();
            });
        }
        favoritCheck.close();
    }

    /**
     * Driven by the "isPlaying" preference (default "STOP"). From STOP or PAUSE it shows the
     * spinner, checks availability and broadcasts MPPLAY with the id, then disables item 0 until
     * STOPSPINNER re-enables it. A missing connection shows error 2, and an unreachable server
     * shows error 1. From PLAY it hides the spinner and pauses.
     */
    public void playSong() {

        if (Objects.equals(settings.getString("isPlaying", "STOP"), "STOP") || Objects.equals(settings.getString("isPlaying", "STOP"), "PAUSE")) {
            runOnUiThread(() -> {
                circleLoader.setVisibility(View.VISIBLE);
                blurView.setVisibility(View.VISIBLE);
            });

            // Both checks run before the branch, so the else branch below means internet is
            // available but the server is not.
            boolean internetAvailable = isInternetAvailable();
            boolean serverAvailable = isServerAvailable();

            if (serverAvailable & internetAvailable) {
                // Refreshes the icons from the stored state before the play request is sent.
                runOnUiThread(this::playCheck);

                Intent playSongIntent = new Intent(MPPLAY);
                playSongIntent.putExtra("cantareId", cantareId);
                playSongIntent.setPackage(PACKAGE);
                sendOrderedBroadcast(playSongIntent, null);

                runOnUiThread(() -> menu.getItem(0).setEnabled(false));

            } else if (!internetAvailable) {
                runOnUiThread(() -> {
                    // The availability checks can take long enough for the activity to start
                    // finishing, so the error is shown only if it is still active.
                    if (!TextMelodie.this.isFinishing()) {
                        circleLoader.setVisibility(View.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        showError(2);
                    }
                });
            } else {
                runOnUiThread(() -> {
                    if (!TextMelodie.this.isFinishing()) {
                        circleLoader.setVisibility(View.INVISIBLE);
                        blurView.setVisibility(View.INVISIBLE);
                        showError(1);
                    }
                });
            }
        } else if (Objects.equals(settings.getString("isPlaying", "STOP"), "PLAY")) {

            runOnUiThread(() -> {
                circleLoader.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
            });

            pauseSong();
        }
    }


    /**
     * Sends only the request. The icon change arrives later through MPPAUSEICON.
     */
    public void pauseSong() {
        Intent pauseSongIntent = new Intent(MPPAUSE);
        pauseSongIntent.setPackage(PACKAGE);
        sendOrderedBroadcast(pauseSongIntent, null);
    }


    /**
     * Sends a stop request only while something is playing or paused. The icons are refreshed
     * before the broadcast, from the state that is still stored. Called on the UI thread from
     * back, the stop item and the image item.
     */
    public void stopSong() {

        if (Objects.equals(settings.getString("isPlaying", "STOP"), "PLAY") || Objects.equals(settings.getString("isPlaying", "STOP"), "PAUSE")) {

            playCheck();

            Intent stopSongIntent = new Intent(MPSTOP);
            stopSongIntent.setPackage(PACKAGE);
            sendOrderedBroadcast(stopSongIntent, null);

        }
    }


    /**
     * Maps "isPlaying" to the menu. PLAY shows pause plus the stop item, PAUSE shows play plus
     * stop, and STOP shows play and hides stop. Other values leave the menu unchanged, and nothing
     * happens before the menu exists.
     */
    public void playCheck() {
        if (menu != null) {
            switch (Objects.requireNonNull(settings.getString("isPlaying", "STOP"))) {
                case "PLAY":
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_pause));
                    menu.getItem(1).setVisible(true);
                    break;
                case "PAUSE":
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_play));
                    menu.getItem(1).setVisible(true);
                    break;
                case "STOP":
                    menu.getItem(0).setIcon(ContextCompat.getDrawable(TextMelodie.this, R.drawable.ic_content_play));
                    menu.getItem(1).setVisible(false);
                    break;
            }
        }
    }
    /**
     * Duration in milliseconds passed to every vibrate call.
     */
    private final int vibeDuration = 10;

    /**
     * The receiver is registered with a broadcast permission, so only senders holding it can
     * deliver. The null scheduler makes onReceive run on the main thread, where it can update
     * views directly.
     */
    private void registerEventReceiver() {
        // For action bar controls
        IntentFilter ibr = new IntentFilter();
        ibr.addAction(MPPLAYICON);
        ibr.addAction(MPPAUSEICON);
        ibr.addAction(MPERR1);
        ibr.addAction(STOPSPINNER);
        registerReceiver(TMBroadcastReceiver, ibr, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * Action names for the package-scoped broadcasts. The MP* requests are sent from here, and
     * MPPLAYICON, MPPAUSEICON, MPERR1 and STOPSPINNER are received here.
     */
    final String MPPLAY = "ro.ixsalio.imnuricrestine.MPPLAY";
    final String MPPAUSE = "ro.ixsalio.imnuricrestine.MPPAUSE";
    final String MPSTOP = "ro.ixsalio.imnuricrestine.MPSTOP";
    final String MPERR1 = "ro.ixsalio.imnuricrestine.MPERR1";
    final String MPPLAYICON = "ro.ixsalio.imnuricrestine.MPPLAYICON";
    final String MPPAUSEICON = "ro.ixsalio.imnuricrestine.MPPAUSEICON";
    final String STOPSPINNER = "ro.ixsalio.imnuricrestine.STOPSPINNER";
    final String SHOWPNG = "ro.ixsalio.imnuricrestine.SHOWPNG";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    /**
     * Play and pause notifications both just call playCheck, which reads the state from
     * preferences. MPERR1 shows error 1 unless the activity is finishing. STOPSPINNER hides the
     * loader and re-enables the play item that playSong disabled, and it assumes the menu was
     * already created.
     */
    private final BroadcastReceiver TMBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equalsIgnoreCase(MPPLAYICON)) {
                // play
                playCheck();
            } else if (action.equalsIgnoreCase(MPPAUSEICON)) {
                // pause
                playCheck();
            } else if (action.equalsIgnoreCase(MPERR1)) {
                if (!isFinishing()) showError(1);
            } else if (action.equalsIgnoreCase(STOPSPINNER)) {
                circleLoader.setVisibility(View.INVISIBLE);
                blurView.setVisibility(View.INVISIBLE);
                menu.getItem(0).setEnabled(true);
            }
        }
    };

    /**
     * Returns RESULT_OK without data and stops any playback before finishing, so audio does not
     * keep playing after leaving this screen.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, null);
        stopSong();
        finish();
    }


    /**
     * Scales the hymn text by the pinch factor, which is clamped to [0.5, 2]. A step is accepted
     * only if the result stays within [20, 60] sp and changes by less than 3 sp. For example, 30
     * sp at factor 1.05 gives 31.5, which is applied and stored as 32. At factor 1.2 it would give
     * 36, a 6 sp jump, which is ignored. Returning true makes the detector measure each factor
     * from the previous event, so zooming builds up in small steps.
     */
    public class TextZoom extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        // when a scale gesture is detected, use it to resize the text
        @Override
        public boolean onScale(ScaleGestureDetector scaleGD) {
            // textCantare reports its size in pixels, so it is converted back to sp to compare
            // with the sp bounds.
            float currentFontSize = pxToSp(textCantare.getTextSize());
            float factor = Math.max(0.5f, Math.min(scaleGD.getScaleFactor(), 2.0f));
            //taking the scale factor between 0.5 and 2 times and only increase by this factor
            float newFontSize = currentFontSize * factor;
            float diff = Math.abs(newFontSize - currentFontSize);

            // update the text size only within the allowed range and for small steps
            if (newFontSize <= textMaxSize && newFontSize >= textMinSize && diff < 3) {
                textCantare.setTextSize(newFontSize);

                if (Math.round(newFontSize) < textMinSize) {
                    editor.putInt("fontImn", textMinSize);
                    editor.apply();
                } else if (Math.round(newFontSize) > textMaxSize) {
                    editor.putInt("fontImn", textMaxSize);
                    editor.apply();
                } else {
                    editor.putInt("fontImn", Math.round(newFontSize));
                    editor.apply();
                }
            }
            return true;
        }
    }

}
