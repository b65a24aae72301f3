/*
 * Provides one shared SQLiteAssetHelper for the app's bundled database. Instances are created only
 * through getInstance, which passes the application context so no activity is retained. On first
 * creation the constructor records the databases directory, deletes a legacy database file if it
 * exists, and sets the forced upgrade version.
 */
package ro.ixsalio.imnuricrestine;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;

public class DBAssetHelper extends SQLiteAssetHelper {

    private static final String DATABASE_NAME = "ic_new";
    private static final int DATABASE_VERSION = 16;
    private static DBAssetHelper sInstance = null;
    private static String DATABASE_PATH = "";

    public static DBAssetHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DBAssetHelper.class) {
                if (sInstance == null) {
                    sInstance = new DBAssetHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private DBAssetHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        // DATABASE_PATH must be set before checkDataBase runs, since the file path is built from
        // it.
        DATABASE_PATH = context.getApplicationContext().getApplicationInfo().dataDir + "/databases/";

        if (checkDataBase("imnuri_crestine")) {
            deleteOldDataBase("imnuri_crestine");
        }

        /* databases up to version 14 are overwritten by the bundled asset instead of upgraded */
        setForcedUpgrade(14);
    }

    private void deleteOldDataBase(String database) {
        File oldDB = new File(DATABASE_PATH + database);
        oldDB.delete();
    }

    public boolean checkDataBase(String database) {
        File dbFile = new File(DATABASE_PATH + database);
        return dbFile.exists();
    }

}
