/*
 * Resolves the app's launcher activity through the package manager, starts it with the same intent
 * a tap on the icon sends, and prints the application class, the toolbar title, every tab label
 * and at most the first five list rows. Nothing is asserted, so the run fails only if a step
 * throws.
 */
package ro.ixsalio.imnuricrestine;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): does what the device does when the app's icon is tapped, under Robolectric,
 * and prints what the first screen shows. Named so that the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(BuildConfig.APPLICATION_ID);
        // get(0) throws IndexOutOfBoundsException when no activity of this package answers
        // MAIN/LAUNCHER, so the run stops here if that entry is absent.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        Class<? extends Activity> launcherClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its toolbar, tabs and
        // list exist before they are read.
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        // Math.min caps the output at five rows; an empty adapter prints none, and a three-row
        // list prints three.
        for (int i = 0; i < Math.min(5, rows.getCount()); i++) {
            // Each getView call with no recycled view builds a new row, so the number and title
            // come from two separate builds of the same position.
            TextView number = rows.getView(i, null, null).findViewById(R.id.nrcantare);
            TextView title = rows.getView(i, null, null).findViewById(R.id.titlucantare);
            System.out.println("Row: " + number.getText() + title.getText());
        }
    }
}
