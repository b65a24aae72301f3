/*
 * Opens songs on the hymn screen by tapping their rows in the list activity and checks what the
 * screen shows and keeps: the styled text of each layout, favourites stored per collection table,
 * text alignment and zoomed font size saved in the "IPref" preferences, and the menu items shown.
 * Every test begins in start, which clears the shared database helper and then builds the list
 * activity, and each test then reaches the hymn screen through Screens.openHymn.
 */
package ro.ixsalio.imnuricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalio.imnuricrestine.Screens.fragment;
import static ro.ixsalio.imnuricrestine.Screens.icon;
import static ro.ixsalio.imnuricrestine.Screens.idleUntil;
import static ro.ixsalio.imnuricrestine.Screens.isFavourite;
import static ro.ixsalio.imnuricrestine.Screens.menu;
import static ro.ixsalio.imnuricrestine.Screens.row;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextMelodieTest {
    private Imnuri imnuri;

    @Before
    public void start() {
        // Must come before building Imnuri, so the activity opens the database through a new
        // helper and not one left over from an earlier test.
        Screens.newProcess();
        imnuri = Robolectric.buildActivity(Imnuri.class).setup().get();
        // A condition that is already true still idles the main looper once for 20 ms, letting
        // work posted during setup run before the test begins.
        idleUntil(() -> true);
    }

    private ListView hymns() {
        return fragment(imnuri, ImnuriFrag1.class).getListView();
    }

    /**
     * openHymn taps row id - 1, so ids count from 1 in list order.
     */
    private TextMelodie open(int id) {
        return Screens.openHymn(imnuri, id);
    }

    private static TextView textView(TextMelodie hymn) {
        return hymn.findViewById(R.id.textCantare);
    }

    private static CharSequence text(TextMelodie hymn) {
        return textView(hymn).getText();
    }

    /**
     * Lets the first CustomTypeFaceSpan covering the character draw into a fresh TextPaint and
     * reads back its typeface; null means no such span covers the index.
     */
    private static Typeface typefaceAt(Spanned text, int index) {
        CustomTypeFaceSpan[] spans = text.getSpans(index, index + 1, CustomTypeFaceSpan.class);
        if (spans.length == 0) return null;
        TextPaint paint = new TextPaint();
        spans[0].updateDrawState(paint);
        return paint.getTypeface();
    }

    /** The heading is bold, every "Refren:" label is italic, and nothing else is styled. */
    private void assertStyled(TextMelodie hymn, String expected) {
        Spanned shown = (Spanned) text(hymn);
        assertEquals(expected, shown.toString());
        Typeface bold = ResourcesCompat.getFont(hymn, R.font.roboto_bold);
        Typeface italic = ResourcesCompat.getFont(hymn, R.font.roboto_italic);
        // The heading is everything before the first blank line; if the text has none, indexOf
        // gives -1 and no character is expected to be bold.
        int headingEnd = expected.indexOf("\n\n");
        for (int i = 0; i < expected.length(); i++) {
            // The nearest "Refren:" starting at or before i; with a label at 40, positions 40 to
            // 46 fall inside it and 47 does not.
            int label = expected.lastIndexOf("Refren:", i);
            boolean inLabel = label >= 0 && i < label + "Refren:".length();
            // The heading check comes first, so a "Refren:" inside the heading would be expected
            // bold, not italic.
            Typeface expectedFace = i < headingEnd ? bold : inLabel ? italic : null;
            assertEquals("style at " + i, expectedFace, typefaceAt(shown, i));
        }
    }

    @Test
    public void hymnTextFollowsEachLayoutType() {
        // Each song has a different layout: verses only (1), a refrain after each verse (2 and 3),
        // a refrain whose wording changes (4), and a refrain before the first verse (14).
        assertStyled(open(1), "1. Cântare de dimineață\n\n1. Zorii se ridică\nNoi cântăm în cor\n\n"
                + "2. Ziua ne cheamă\nLa lucru și dor");
        assertStyled(open(2), "2. Pe cărarea vieții\n\n1. Drumul e lung\n\nRefren:\nMergem pe cărare\nCu pas ușor\n\n"
                + "2. Seara e caldă\n\nRefren:\nMergem pe cărare\nCu pas ușor");
        assertStyled(open(3), "3. Lumină în zori\n\n1. Zorii se aprind\n\nRefren:\nLumină, lumină\n\n"
                + "2. Cerul se deschide\n\nRefren:\nLumină, lumină");
        assertStyled(open(4), "4. Cu bucurie vom cânta\n\n1. Cântăm cu bucurie\n\nRefren:\nAleluia\n\n"
                + "2. Cântăm cu mulțumire\n\nRefren:\nAleluia, amin");
        assertStyled(open(14), "14. Slăvit să fie Numele\n\nRefren:\nSlăvit să fie Numele\n\n"
                + "1. Prima strofă a cântării\n\nRefren:\nSlăvit să fie Numele\n\n"
                + "2. A doua strofă a cântării\n\nRefren:\nSlăvit să fie Numele");
    }

    @Test
    public void otherCollectionsShowTheirTextAndKeepTheirOwnFavourites() {
        ((NavigationView) imnuri.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_amicus, 0);
        idleUntil(() -> true);
        TextMelodie song = open(1);
        assertStyled(song, "1. Prieteni buni\n\n1. Prieteni buni am găsit\nȘi împreună am pornit\n\n"
                + "Refren:\nCântăm cu toții, cântăm\n\n2. Pe drum lung am mers\nȘi la capăt am ajuns\n\n"
                + "Refren:\nCântăm cu toții, cântăm");
        // The same id is favourited only in the AMICUS table; the flag for id 1 in TITLU_IMNURI
        // must stay unset.
        menu(song).performIdentifierAction(R.id.favorit_item, 0);
        idleUntil(() -> isFavourite("AMICUS", 1));
        assertFalse(isFavourite("TITLU_IMNURI", 1));
    }

    @Test
    public void alignItemTogglesGravityIconAndIsKept() {
        TextMelodie hymn = open(1);
        // The mask drops the vertical bits, so only the horizontal alignment is compared.
        assertEquals(Gravity.CENTER_HORIZONTAL, textView(hymn).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        menu(hymn).performIdentifierAction(R.id.align_item, 0);
        assertEquals(Gravity.LEFT, textView(hymn).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(R.drawable.ic_content_textalign_left,
                shadowOf(menu(hymn).findItem(R.id.align_item).getIcon()).getCreatedFromResId());
        assertEquals("left", prefs().getString("textAlign", null));

        hymn.onBackPressed();
        // Reopening from the list shows the alignment is read back from the preferences, not just
        // held by the closed screen.
        TextMelodie again = open(1);
        assertEquals(Gravity.LEFT, textView(again).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        menu(again).performIdentifierAction(R.id.align_item, 0);
        assertEquals(Gravity.CENTER_HORIZONTAL, textView(again).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals("center", prefs().getString("textAlign", null));
    }

    private SharedPreferences prefs() {
        return imnuri.getSharedPreferences("IPref", Context.MODE_PRIVATE);
    }

    /** Two fingers on the text, moved apart (factor above 1) or together, step by step. */
    private void pinch(TextView view, float factor) {
        // All events share one down time and each step is 20 ms later. Step 0 brings down pointer
        // 1 (index 1 shifted into the action), and the 20 moves that follow scale the half-gap by
        // factor each time. With 1.03 the gap grows from 300 px to about 542 px.
        long down = SystemClock.uptimeMillis();
        float centre = 400;
        float half = 150;
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        for (int step = 0; step <= 20; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = centre - half;
            at[1].x = centre + half;
            at[0].y = at[1].y = 300;
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
            half *= factor;
        }
    }

    private float textSp(TextMelodie hymn) {
        // Dividing the pixel size by scaledDensity turns it back into sp.
        return textView(hymn).getTextSize() / hymn.getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void pinchZoomsTheTextWithin20To60AndKeepsIt() {
        TextMelodie hymn = open(1);
        assertEquals(20, textSp(hymn), 0.01);
        pinch(textView(hymn), 0.97f);
        // 20 sp is the floor, so pinching the fingers together leaves the size unchanged.
        assertEquals(20, textSp(hymn), 0.01);
        pinch(textView(hymn), 1.03f);
        float zoomed = textSp(hymn);
        assertTrue(zoomed > 22 && zoomed <= 60);
        // The preference holds the zoomed size rounded to a whole number.
        assertEquals(Math.round(zoomed), prefs().getInt("fontImn", 0));

        // A stored 75 is above the ceiling; reopening clamps the text to 60 and writes 60 back.
        prefs().edit().putInt("fontImn", 75).commit();
        hymn.onBackPressed();
        TextMelodie again = open(1);
        assertEquals(60, prefs().getInt("fontImn", 0));
        assertEquals(60, textSp(again), 0.01);
    }

    @Test
    public void favouriteItemTogglesStarAndDatabaseAndTheListAgrees() {
        TextMelodie hymn = open(5);
        // The favourite item is the third item in the menu, at index 2.
        assertEquals(R.drawable.ic_content_star_empty, icon(menu(hymn), 2));
        menu(hymn).performIdentifierAction(R.id.favorit_item, 0);
        idleUntil(() -> icon(menu(hymn), 2) == R.drawable.ic_content_star_full);
        assertEquals("Imn \"5\" adăugat la favorite", ShadowToast.getTextOfLatestToast());
        assertTrue(isFavourite("TITLU_IMNURI", 5));

        hymn.onBackPressed();
        // Delivers RESULT_OK to the list activity as if the hymn screen had returned it, so the
        // list reloads; row 4 is song 5.
        shadowOf(imnuri).receiveResult(hymn.getIntent(), Activity.RESULT_OK, null);
        idleUntil(() -> true);
        ImageView star = row(hymns(), 4).findViewById(R.id.favorit);
        assertEquals(R.drawable.ic_content_star_full, shadowOf(star.getDrawable()).getCreatedFromResId());

        TextMelodie again = open(5);
        assertEquals(R.drawable.ic_content_star_full, icon(menu(again), 2));
        menu(again).performIdentifierAction(R.id.favorit_item, 0);
        idleUntil(() -> icon(menu(again), 2) == R.drawable.ic_content_star_empty);
        assertEquals("Imn \"5\" șters din favorite", ShadowToast.getTextOfLatestToast());
        assertFalse(isFavourite("TITLU_IMNURI", 5));
    }

    @Test
    public void whileLockedTheMenuHasNoScoreItem() {
        // The score item is in the menu but hidden.
        assertFalse(menu(open(1)).findItem(R.id.png_item).isVisible());
    }
}
