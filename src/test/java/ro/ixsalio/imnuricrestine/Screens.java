package ro.ixsalio.imnuricrestine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: what a person sees on the screens and taps on them. */
final class Screens {
    private Screens() {
    }

    /**
     * Each test is a new start of the app's process: the previous test's DBAssetHelper and
     * activities (which AppCompat would recreate on a night mode change) are gone.
     */
    static void newProcess() {
        try {
            java.lang.reflect.Field instance = DBAssetHelper.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
            delegates.setAccessible(true);
            ((java.util.Collection<?>) delegates.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds while the app's threads run. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        fail("timed out");
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Each row as shown: the number view's text followed by the title's. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = row(list, i);
            rows.add(((TextView) row.findViewById(R.id.nrcantare)).getText() + ""
                    + ((TextView) row.findViewById(R.id.titlucantare)).getText());
        }
        return rows;
    }

    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the last tap asked for, as the device would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the row of the given song on the first tab and opens the hymn screen it starts. */
    static TextMelodie openHymn(Imnuri imnuri, int id) {
        tapRow(fragment(imnuri, ImnuriFrag1.class).getListView(), id - 1);
        TextMelodie hymn = follow(imnuri, TextMelodie.class);
        idleUntil(() -> ((TextView) hymn.findViewById(R.id.textCantare)).length() > 0 && menu(hymn).size() > 0);
        return hymn;
    }

    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(screen instanceof TextMelodie ? R.id.toolbar2 : R.id.toolbar3)).getMenu();
    }

    /** The drawable resource shown by the menu's item at that position. */
    static int icon(Menu menu, int index) {
        return shadowOf(menu.getItem(index).getIcon()).getCreatedFromResId();
    }

    /** The FAVORIT flag of a song in its collection's table. */
    static boolean isFavourite(String table, int id) {
        try (Cursor c = DBAssetHelper.getInstance(RuntimeEnvironment.getApplication())
                .getReadableDatabase().rawQuery("SELECT FAVORIT FROM " + table + " WHERE _id = ?",
                        new String[]{String.valueOf(id)})) {
            return c.moveToFirst() && c.getInt(0) == 1;
        }
    }
}
