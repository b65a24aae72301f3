/*
 * Gathers helpers shared by the app's activities: converting between dp, px and sp from the
 * display metrics, checking whether a service class is running, showing Romanian error dialogs
 * picked by an index, and reading screen size and orientation. Both connectivity checks delegate
 * to NetDetect and store the result in the public connected field, so that field holds whichever
 * check ran last.
 */
package ro.ixsalio.imnuricrestine;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    public boolean connected;

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel, so 10 dp at density 2.625 gives
     * 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * scaledDensity includes the user's font scale, so 42 px at 2.625 gives 16 sp.
     */
    public float pxToSp(float px) {
        return px / getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Matches on the fully qualified class name and returns false when no running service has that
     * name.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are listed.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 1 is a song that failed to load (ERR-002), 2 is no internet (ERR-001), and 3 is sheet
     * music that failed to load (ERR-003); any other index shows nothing. The null listener on OK
     * only dismisses the dialog.
     */
    public void showError(int index) {
        if (index == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Eroare");
            builder.setMessage("Melodia nu a putut fi încărcată! Contactează dezvoltatorul aplicației pentru a raporta această problemă. (ERR-002)");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else if (index == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Eroare");
            builder.setMessage("Lipsă conexiune Internet! Verifică dacă există o conexiune la o rețea mobilă sau WiFi cu internet disponibil. (ERR-001)");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else if (index == 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Eroare");
            builder.setMessage("Partitura nu a putut fi încărcată! Contactează dezvoltatorul aplicației pentru a raporta această problemă. (ERR-003)");
            builder.setPositiveButton("OK", null);
            builder.create().show();
        }
    }

    public boolean isInternetAvailable() {
        connected = NetDetect.check();
        return connected;
    }

    public boolean isServerAvailable() {
        connected = NetDetect.svcheck();
        return connected;
    }

    /**
     * getRealMetrics reports the full physical width, including areas taken by system bars.
     */
    public int displayWidth(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();

        display.getRealMetrics(realMetrics);
        return realMetrics.widthPixels;
    }

    /**
     * Returns the shorter screen side in dp, rounded; for example 1080x2160 px at density 3 gives
     * 360 and 720, so 360.
     */
    public  int smallestDP() {

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float x = metrics.widthPixels/metrics.density;
        float y = metrics.heightPixels/metrics.density;
        return Math.round(Math.min(x, y));
    }

    public String screenOrientation() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float y = metrics.heightPixels/metrics.density;
        float x = metrics.widthPixels/metrics.density;
        String orientation;
        // Sides that are equal count as "portrate", and comparing in dp gives the same result as
        // comparing in px.
        if (y < x) {
            orientation = "landscape";
        } else {
            orientation = "portrate";
        }
        return orientation;
    }

}
