/*
 * Robolectric tests of the older list screens: the hymn list with its search, context and options
 * menus, the favourites list, the categories, and the preferences screen. Each test calls
 * Screens.newProcess, then builds the activities it needs. Favourites added through one screen's
 * context menu are read back on another, and preference choices are checked in the "IPref" file
 * and in the hymn list that the OK button reopens. Rows on these screens read "N.Title", with no
 * space after the dot.
 */
package ro.ixsalio.imnuricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalio.imnuricrestine.Screens.follow;
import static ro.ixsalio.imnuricrestine.Screens.idleUntil;
import static ro.ixsalio.imnuricrestine.Screens.rows;
import static ro.ixsalio.imnuricrestine.Screens.tapRow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    @Before
    public void start() {
        Screens.newProcess();
    }

    /**
     * The older screens use the platform list id, not an app id.
     */
    private static ListView list(Activity screen) {
        return screen.findViewById(android.R.id.list);
    }

    /** A long press on a row, then a tap on the given item of the context menu it opens. */
    private static void longPress(Activity screen, int position, int menuItem) {
        ListView list = list(screen);
        // Rows are laid out only after the main thread runs, and showContextMenuForChild needs the
        // row's view, so the helper waits for the row to exist.
        idleUntil(() -> list.getChildCount() > position);
        list.showContextMenuForChild(list.getChildAt(position));
        // Robolectric shows the context menu as an alert dialog, so the item is chosen by its
        // index in that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
        idleUntil(() -> true);
    }

    private static void assertOpensHymn(Activity list, int id) {
        TextMelodie hymn = follow(list, TextMelodie.class);
        // Waits until the hymn text view holds text, so the screen has loaded before its intent is
        // checked.
        idleUntil(() -> ((TextView) hymn.findViewById(R.id.textCantare)).length() > 0);
        assertEquals(id, hymn.getIntent().getIntExtra("CANTARE_ID", 0));
    }

    private static SharedPreferences prefs(Activity screen) {
        return screen.getSharedPreferences("IPref", Context.MODE_PRIVATE);
    }

    @Test
    public void hymnListSearchesAddsFavouritesAndLeadsToTheOtherScreens() {
        ListaMelodii screen = Robolectric.buildActivity(ListaMelodii.class).setup().get();
        assertEquals(14, list(screen).getAdapter().getCount());
        assertEquals("1.Cântare de dimineață", rows(list(screen)).get(0));
        EditText search = screen.findViewById(R.id.searchText);
        Cursor shown = ((CursorAdapter) list(screen).getAdapter()).getCursor();
        // These screens filter as the text changes, with no idling, and the cursor shown before
        // must be closed.
        search.setText("cantare");
        assertEquals(Arrays.asList("1.Cântare de dimineață"), rows(list(screen)));
        assertTrue(shown.isClosed());
        // Typing the accented form finds the same single hymn as the plain form.
        search.setText("Cântare");
        assertEquals(Arrays.asList("1.Cântare de dimineață"), rows(list(screen)));
        ((ViewGroup) search.getParent()).getChildAt(1).performClick();
        assertEquals("", search.getText().toString());
        assertEquals(14, list(screen).getAdapter().getCount());

        longPress(screen, 2, 0);
        assertEquals("Imn adăugat la favorite", ShadowToast.getTextOfLatestToast());
        // Adding the same hymn a second time only shows that it already exists.
        longPress(screen, 2, 0);
        assertEquals("Imnul există in favorite", ShadowToast.getTextOfLatestToast());

        // Row 1 is hymn 2.
        tapRow(list(screen), 1);
        assertOpensHymn(screen, 2);
        // Parallel arrays: each options item must start the screen at the same index.
        int[] items = {R.id.favorite, R.id.categorii, R.id.setari};
        Class<?>[] screens = {ListaFavorite.class, ListaCategorii.class, Preferences.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(screen).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(screen).clickMenuItem(R.id.despre);
        assertEquals("Imnuri Creştine AZȘ (2.3.1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // Back does not leave at once; it asks first, and only the neutral button finishes the
        // screen.
        screen.onBackPressed();
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Parasiţi aplicaţia?", shadowOf(leave).getMessage());
        assertFalse(screen.isFinishing());
        leave.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(screen::isFinishing);
    }

    @Test
    public void favouritesListRemovesOneOrAll() {
        ListaMelodii hymns = Robolectric.buildActivity(ListaMelodii.class).setup().get();
        // Rows 0, 4 and 6 are hymns 1, 5 and 7, the three expected on the favourites screen.
        longPress(hymns, 0, 0);
        longPress(hymns, 4, 0);
        longPress(hymns, 6, 0);

        ListaFavorite screen = Robolectric.buildActivity(ListaFavorite.class).setup().get();
        assertEquals(Arrays.asList("1.Cântare de dimineață", "5.Pace peste ape", "7.Sus pe munte"), rows(list(screen)));
        tapRow(list(screen), 1);
        assertOpensHymn(screen, 5);
        // On the favourites screen, context item 0 removes the one row and item 1 removes all
        // rows.
        longPress(screen, 1, 0);
        assertEquals(Arrays.asList("1.Cântare de dimineață", "7.Sus pe munte"), rows(list(screen)));
        longPress(screen, 0, 1);
        assertEquals(Arrays.asList(), rows(list(screen)));
    }

    @Test
    public void categoriesOpenTheirHymns() {
        ListaCategorii categories = Robolectric.buildActivity(ListaCategorii.class).setup().get();
        assertEquals(Arrays.asList("1.Laudă", "2.Rugăciune", "3.Har"), rows(list(categories)));
        tapRow(list(categories), 0);
        MelodiiCategorie screen = follow(categories, MelodiiCategorie.class);
        // The category's name becomes the action bar title of the screen that lists its hymns.
        assertEquals("Laudă", screen.getActionBar().getTitle().toString());
        assertEquals(Arrays.asList("1.Cântare de dimineață", "4.Cu bucurie vom cânta", "8.Glas de laudă"),
                rows(list(screen)));
        tapRow(list(screen), 1);
        assertOpensHymn(screen, 4);
    }

    @Test
    public void preferencesStoreChoicesAndOkReturnsToTheList() {
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        ListView list = screen.getListView();
        // Taps the first four preference rows in order; only rows 2 and 3 open a dialog of font
        // sizes, and in both the third size is chosen.
        for (int position = 0; position < 4; position++) {
            list.performItemClick(list.getChildAt(position), position, position);
            if (position >= 2) {
                // A font list opens its choices; the third size is tapped.
                AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
                idleUntil(() -> sizes.getListView().getChildCount() > 0);
                shadowOf(sizes).clickOnItem(2);
                idleUntil(() -> !sizes.isShowing());
            }
        }
        SharedPreferences prefs = prefs(screen);
        // Together, these values are what the four taps above must leave in the preferences.
        assertEquals(R.style.StyleImnuriBlack, prefs.getInt("swtema", 0));
        assertEquals(1, prefs.getInt("swfull", 0));
        assertEquals(18, prefs.getInt("nrcantare", 0));
        assertEquals(18, prefs.getInt("titlucantare", 0));
        assertEquals(40, prefs.getInt("fontImn", 0));

        // Back alone does not close the preferences; the OK button does, and starts ListaMelodii
        // with FLAG_ACTIVITY_CLEAR_TOP.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.ok).performClick();
        assertTrue(screen.isFinishing());
        ListaMelodii hymns = follow(screen, ListaMelodii.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, hymns.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TextView number = list(hymns).getChildAt(0).findViewById(R.id.nrcantare);
        // The list reopened after OK must already use the stored number size of 18 and the
        // full-screen window flag.
        assertEquals(18, number.getTextSize(), 0.01);
        assertTrue((hymns.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
