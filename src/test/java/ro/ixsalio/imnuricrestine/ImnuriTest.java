/*
 * Robolectric tests of the Imnuri main screen, driven through its real views: the tabs, search
 * field, drawer items and switches, favourite stars and about panel. Each test gets a fresh
 * activity from start and reads results back from list rows, tab titles, toasts and the "IPref"
 * preferences. The list fragments are reached through the Screens helpers, and idleUntil is called
 * after each action before anything is asserted. HYMNS is the full first-tab listing of the
 * default collection, so a filter result or a restored list can be compared with it directly.
 */
package ro.ixsalio.imnuricrestine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ro.ixsalio.imnuricrestine.Screens.fragment;
import static ro.ixsalio.imnuricrestine.Screens.idleUntil;
import static ro.ixsalio.imnuricrestine.Screens.row;
import static ro.ixsalio.imnuricrestine.Screens.rows;
import static ro.ixsalio.imnuricrestine.Screens.tapRow;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImnuriTest {
    /**
     * In number order, so hymn n sits at index n - 1; the back-navigation test expects hymn 12 to
     * be selected at position 11.
     */
    static final List<String> HYMNS = Arrays.asList("1. Cântare de dimineață", "2. Pe cărarea vieții",
            "3. Lumină în zori", "4. Cu bucurie vom cânta", "5. Pace peste ape", "6. Harul cel bogat",
            "7. Sus pe munte", "8. Glas de laudă", "9. Inimi recunoscătoare", "10. Steaua serii",
            "11. Drumul spre casă", "12. Izvor de viață", "13. Ploaie de har", "14. Slăvit să fie Numele");

    /**
     * Kept so the dark-theme test can fetch the activity from the same controller again after the
     * theme change.
     */
    private ActivityController<Imnuri> controller;
    private Imnuri imnuri;

    @Before
    public void start() {
        Screens.newProcess();
        controller = Robolectric.buildActivity(Imnuri.class).setup();
        imnuri = controller.get();
        idleUntil(() -> true);
    }

    /**
     * Every tab fragment passed here must be a ListFragment, or the cast throws.
     */
    private ListView list(Class<? extends Fragment> tab) {
        return ((androidx.fragment.app.ListFragment) fragment(imnuri, tab)).getListView();
    }

    /**
     * The search field lives in ImnuriFrag1's view; requireView throws if that fragment has no
     * view yet.
     */
    private EditText searchField() {
        return fragment(imnuri, ImnuriFrag1.class).requireView().findViewById(R.id.searchText);
    }

    /**
     * The list is expected to update from the text change alone, with no submit step, once the
     * main thread has idled.
     */
    private void type(String text) {
        searchField().setText(text);
        idleUntil(() -> true);
    }

    private SharedPreferences prefs() {
        return imnuri.getSharedPreferences("IPref", Context.MODE_PRIVATE);
    }

    private NavigationView drawer() {
        return imnuri.findViewById(R.id.nav_view);
    }

    /**
     * Flag 0 runs the drawer item as a tap would, including its listener.
     */
    private void pick(int drawerItem) {
        drawer().getMenu().performIdentifierAction(drawerItem, 0);
        idleUntil(() -> true);
    }

    /**
     * The drawer switches sit inside the action views of menu items, so they are looked up through
     * the item and not the activity.
     */
    private SwitchCompat drawerSwitch(int item, int switchId) {
        return drawer().getMenu().findItem(item).getActionView().findViewById(switchId);
    }

    /**
     * String.valueOf turns a tab with no text into "null" instead of throwing, so such a tab shows
     * up as a failed comparison.
     */
    private List<String> tabTitles() {
        TabLayout tabs = imnuri.findViewById(R.id.tabLayout);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(tabs.getTabAt(i).getText());
        return Arrays.asList(titles);
    }

    /**
     * Returns the resource id Robolectric recorded for the star's drawable, so it can be compared
     * with R.drawable ids.
     */
    private int starOf(ListView list, int position) {
        View star = row(list, position).findViewById(R.id.favorit);
        return shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsTitleTabsAndAllHymns() {
        assertEquals("Imnuri Creștine", ((Toolbar) imnuri.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Imnuri", "Categorii", "Favorite"), tabTitles());
        assertEquals(HYMNS, rows(list(ImnuriFrag1.class)));
        // Only senders holding the app's signature permission reach its receivers.
        for (ShadowApplication.Wrapper receiver : shadowOf(imnuri.getApplication()).getRegisteredReceivers()) {
            assertEquals(BuildConfig.APPLICATION_ID + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", receiver.broadcastPermission);
        }
    }

    @Test
    public void searchByNumberOrTitleWithoutDiacriticsAndClear() {
        // The cursor is captured before typing so the test can check that the search closed the
        // cursor it replaced.
        Cursor shown = ((CursorAdapter) list(ImnuriFrag1.class).getAdapter()).getCursor();
        // "carare" has no diacritics but still matches "cărarea", because the search goes through
        // accentsRegex.
        type("carare");
        assertEquals(Arrays.asList("2. Pe cărarea vieții"), rows(list(ImnuriFrag1.class)));
        assertTrue(shown.isClosed());
        // The number 12 lists hymn 12 alone.
        type("12");
        assertEquals(Arrays.asList("12. Izvor de viață"), rows(list(ImnuriFrag1.class)));
        fragment(imnuri, ImnuriFrag1.class).requireView().findViewById(R.id.clearButton).performClick();
        idleUntil(() -> true);
        assertEquals("", searchField().getText().toString());
        assertEquals(HYMNS, rows(list(ImnuriFrag1.class)));
    }

    @Test
    public void contentSearchSwitchAlsoMatchesHymnText() {
        // Turning content search on must store "searchIMN" as true and change the field's hint.
        SwitchCompat contentSearch = drawerSwitch(R.id.switch2, R.id.search_switch);
        contentSearch.performClick();
        idleUntil(() -> true);
        assertTrue(prefs().getBoolean("searchIMN", false));
        assertEquals("Număr, titlu sau conținut imn", searchField().getHint().toString());
        // "curcubeu" is in no title, so the single match has to come from the text of hymn 5.
        type("curcubeu");
        assertEquals(Arrays.asList("5. Pace peste ape"), rows(list(ImnuriFrag1.class)));

        // Turning the switch off again must drop the content match, leaving an empty list for the
        // same word.
        contentSearch.performClick();
        idleUntil(() -> true);
        assertFalse(prefs().getBoolean("searchIMN", true));
        assertEquals("Număr sau titlu imn", searchField().getHint().toString());
        type("curcubeu");
        assertEquals(Arrays.asList(), rows(list(ImnuriFrag1.class)));
    }

    @Test
    public void drawerSwitchesCollectionsWithTheirOwnFragments() {
        // Each row holds the collection key, the toolbar title expected for it and its first list
        // row.
        String[][] collections = {{"amicus", "Imnuri Amicus", "1. Prieteni buni"},
                {"companioni", "Imnuri Companioni", "1. Împreună mergem"},
                {"exploratori", "Imnuri Exploratori", "1. Busola"},
                {"licurici", "Imnuri Licurici", "1. Licurici mic"}};
        int[] items = {R.id.nav_amicus, R.id.nav_companioni, R.id.nav_exploratori, R.id.nav_licurici};
        for (int i = 0; i < items.length; i++) {
            // Typing "1" before each switch lets the test check, further down, that changing
            // collection clears the search field.
            type("1");
            pick(items[i]);
            assertEquals(collections[i][1], ((Toolbar) imnuri.findViewById(R.id.toolbar)).getTitle().toString());
            assertEquals(Arrays.asList("Imnuri", "Favorite"), tabTitles());
            // Only two fragments remain because these collections have no categories tab, so the
            // previous collection's fragments must be removed.
            assertEquals(2, imnuri.getSupportFragmentManager().getFragments().size());
            // The collection key reaches the fragments as the "switch1" argument of ImnuriFrag1
            // and the "switch2" argument of ImnuriFrag3.
            assertEquals(collections[i][0], fragment(imnuri, ImnuriFrag1.class).requireArguments().getString("switch1"));
            assertEquals(collections[i][0], fragment(imnuri, ImnuriFrag3.class).requireArguments().getString("switch2"));
            assertEquals("", searchField().getText().toString());
            assertEquals(collections[i][2], rows(list(ImnuriFrag1.class)).get(0));
        }
        pick(R.id.nav_imnuri);
        assertEquals("Imnuri Creștine", ((Toolbar) imnuri.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Imnuri", "Categorii", "Favorite"), tabTitles());
        // Going back to the default collection brings back the categories tab, so three fragments
        // again.
        assertEquals(3, imnuri.getSupportFragmentManager().getFragments().size());
        assertEquals(HYMNS, rows(list(ImnuriFrag1.class)));
    }

    @Test
    public void starTogglesFavouriteAndFavoriteTabDeletesIt() {
        ListView hymns = list(ImnuriFrag1.class);
        // Row index 2 is hymn 3, which is why the toast names "3".
        row(hymns, 2).findViewById(R.id.favorit).performClick();
        idleUntil(() -> true);
        assertEquals("Imn \"3\" adăugat la favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_content_star_full, starOf(hymns, 2));
        assertEquals(Arrays.asList("3. Lumină în zori"), rows(list(ImnuriFrag3.class)));

        // Deleting from the Favorite tab must also empty the star on the first tab's row, so both
        // lists follow the same favourites.
        row(list(ImnuriFrag3.class), 0).findViewById(R.id.delete).performClick();
        idleUntil(() -> true);
        assertEquals("Imn \"3\" șters din favorite", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), rows(list(ImnuriFrag3.class)));
        assertEquals(R.drawable.ic_content_star_empty, starOf(hymns, 2));

        // The same round trip runs in the licurici collection, where row 1 is "2. Stele mici".
        pick(R.id.nav_licurici);
        ListView songs = list(ImnuriFrag1.class);
        row(songs, 1).findViewById(R.id.favorit).performClick();
        idleUntil(() -> true);
        assertEquals(R.drawable.ic_content_star_full, starOf(songs, 1));
        assertEquals(Arrays.asList("2. Stele mici"), rows(list(ImnuriFrag3.class)));
        row(list(ImnuriFrag3.class), 0).findViewById(R.id.delete).performClick();
        idleUntil(() -> true);
        assertEquals(R.drawable.ic_content_star_empty, starOf(songs, 1));
    }

    @Test
    public void categoryTapListsItsHymnsOnTheFirstTab() {
        TabLayout tabs = imnuri.findViewById(R.id.tabLayout);
        // Selects the Categorii tab and taps its first category, "Laudă".
        tabs.getTabAt(1).select();
        tapRow(list(ImnuriFrag2.class), 0);
        idleUntil(() -> true);
        assertEquals(0, tabs.getSelectedTabPosition());
        // The category tap writes the category name into the search field and jumps back to tab 0,
        // which then lists hymns 1, 4 and 8.
        assertEquals("Laudă", searchField().getText().toString());
        assertEquals(Arrays.asList("1. Cântare de dimineață", "4. Cu bucurie vom cânta", "8. Glas de laudă"),
                rows(list(ImnuriFrag1.class)));
    }

    @Test
    public void darkThemeSwitchSetsNightModeAndKeepsIt() {
        // The switch sets the global default night mode and stores the choice as "switchTheme".
        drawerSwitch(R.id.switch1, R.id.dark_theme_switch).performClick();
        idleUntil(() -> true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs().getBoolean("switchTheme", false));

        // The activity is taken again from the controller; its switch must come up checked from
        // the stored choice.
        imnuri = controller.get();
        SwitchCompat theme = drawerSwitch(R.id.switch1, R.id.dark_theme_switch);
        assertTrue(theme.isChecked());
        theme.performClick();
        idleUntil(() -> true);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(prefs().getBoolean("switchTheme", true));
    }

    @Test
    public void aboutShowsAndOkOrBackHidesIt() {
        View about = imnuri.findViewById(R.id.about);
        pick(R.id.nav_about);
        assertEquals(View.VISIBLE, about.getVisibility());
        // The OK button hides the panel with INVISIBLE, not GONE.
        imnuri.findViewById(R.id.okButton).performClick();
        assertEquals(View.INVISIBLE, about.getVisibility());
        pick(R.id.nav_about);
        // With the about panel open, back only hides the panel and leaves the activity running.
        imnuri.onBackPressed();
        assertEquals(View.INVISIBLE, about.getVisibility());
        assertFalse(imnuri.isFinishing());
    }

    @Test
    public void backAfterOpeningASearchedHymnScrollsToIt() {
        type("12");
        // The tapped row is the single result of searching "12", so the started TextMelodie must
        // carry CANTARE_ID 12.
        tapRow(list(ImnuriFrag1.class), 0);
        assertEquals(12, Screens.follow(imnuri, TextMelodie.class).getIntent().getIntExtra("CANTARE_ID", 0));

        // The first back clears the search, restores the full list and selects hymn 12 at position
        // 11; the second back finishes the activity.
        imnuri.onBackPressed();
        idleUntil(() -> true);
        ListView hymns = list(ImnuriFrag1.class);
        assertEquals("", searchField().getText().toString());
        assertEquals(HYMNS, rows(hymns));
        assertEquals(11, hymns.getSelectedItemPosition());
        imnuri.onBackPressed();
        assertTrue(imnuri.isFinishing());
    }

    @Test
    public void whileLockedNoRowShowsTheScoreButton() {
        ListView hymns = list(ImnuriFrag1.class);
        // Every row of the adapter is checked, so any row showing the score button fails the test.
        for (int i = 0; i < hymns.getAdapter().getCount(); i++) {
            assertEquals(View.GONE, row(hymns, i).findViewById(R.id.png).getVisibility());
        }
    }

    @Test
    public void accentsRegexMatchesAnyDiacriticAndEscapesGlob() {
        // Each letter becomes the lower-case class of all its accented forms: "Ă" gives "[aâă]",
        // and both the cedilla and comma forms of Ş and Ț fall into one class.
        assertEquals("[aâă]", ImnuriFrag1.accentsRegex("Ă"));
        assertEquals("c[aâă]r[aâă]r[iî]", ImnuriFrag1.accentsRegex("cărări"));
        assertEquals("[sșş][tţț]", ImnuriFrag1.accentsRegex("ŞȚ"));
        // A space becomes "[^a-z0-9]", so "1 p" also matches any punctuation between the parts.
        assertEquals("1[^a-z0-9]p", ImnuriFrag1.accentsRegex("1 p"));
        // * and ? are wrapped in brackets so a GLOB pattern reads them as literal characters and
        // not as wildcards.
        assertEquals("[*][?]", ImnuriFrag1.accentsRegex("*?"));
    }
}
