package ro.ixsalio.imnuricrestine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;

// This is the FAVORITE fragment (tab 3) and it's a ListFragment subclass
public class ImnuriFrag3 extends ListFragment {

    private static final String TAG = "ImnuriFrag3";
    final String SEARCHTAB3 = "ro.ixsalio.imnuricrestine.SEARCHTAB3";
    final String DELETEFAVTAB3 = "ro.ixsalio.imnuricrestine.DELETEFAVTAB3";
    final String ISEARCHTAB1 = "ro.ixsalio.imnuricrestine.ISEARCHTAB1";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    protected DBAssetHelper datab;
    protected SQLiteDatabase db;
    protected TextAndImageCursorAdapter adapter;
    protected Cursor cursor;
    private String switch2;
    private Vibrator vibe;
    private final int vibeDuration = 10;
    private ListView listView;
    private View view;
    private Context fContext;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.fContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fContext = null;
    }

    /**
     * Factory: the source key goes into the arguments Bundle under "switch2", which the fragment
     * framework restores on recreation, and search() and onListItemClick() read it back from
     * there.
     */
    public static synchronized ImnuriFrag3 getInstance(String switch2) {
        ImnuriFrag3 fragment = new ImnuriFrag3();
        Bundle args = new Bundle();
        args.putString("switch2", switch2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.imnuri_frag3, container, false);

        // Open a shared writable database
        datab = DBAssetHelper.getInstance(fContext.getApplicationContext());
        // search() on the next step queries db at once, so the database must be opened before it.
        db = datab.getWritableDatabase();

        // Instantiate cursor and adapter
        search();

        // The listener pads listView, which search() has just looked up; listView must be set
        // before insets are applied.
        setInsets();

        // Setup haptic feedback
        vibe = (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE);
        //
        // ListView configuration
        //
        listView = view.findViewById(android.R.id.list);
        // Register the broadcast receiver
        registerEventReceiver();

        return view;
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // so that case is only logged.
            fContext.unregisterReceiver(T3BroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.i(TAG, "T3BroadcastReceiver not registered");
        }
        super.onDestroy();
    }

    // Apply proper insets for screen rotation
    private void setInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            // Bottom padding is the system inset plus 3 dp, e.g. a 48 px inset at density 2.0
            // gives 48 + 6 = 54 px.
            listView.setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom() + dpToPx(3));
            return insets;
        });
    }

    // Register a custom broadcast receiver for the search and delete events
    private void registerEventReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SEARCHTAB3);
        iFilter.addAction(DELETEFAVTAB3);
        fContext.registerReceiver(T3BroadcastReceiver, iFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    // Convert dp to pixels
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest instead of truncating: 3 dp at density
        // 2.625 is 7.875, giving 8 px.
        return (int) ((dp * density) + 0.5f);
    }

    // Custom broadcast receiver definition
    private final BroadcastReceiver T3BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // SEARCH broadcast event (simply calls the search() method)
            if (action.equals(SEARCHTAB3)) {
                search();
            } else if (action.equals(DELETEFAVTAB3)) {
                // DELETEFAVTAB3 broadcast event (unfavorites the cantare based on the provided id)
                int cantareFavItem = extras.getInt("cantareFav");
                deleteFav(cantareFavItem);
            }
        }
    };

    // Removes a title from the favorites in the database table and refreshes the list
    public void deleteFav(int cantareFav) {
        String sql = "";
        // Each source key selects its own table, all with the same _id and FAVORIT columns;
        // setting FAVORIT to NULL drops the row from search(), which matches only FAVORIT == 1.
        switch (switch2) {
            case "imnuri": {
                sql = "UPDATE TITLU_IMNURI SET FAVORIT = NULL WHERE _id = " + cantareFav;
                break;
            }
            case "amicus": {
                sql = "UPDATE AMICUS SET FAVORIT = NULL WHERE _id = " + cantareFav;
                break;
            }
            case "companioni": {
                sql = "UPDATE COMPANIONI SET FAVORIT = NULL WHERE _id = " + cantareFav;
                break;
            }
            case "exploratori": {
                sql = "UPDATE EXPLORATORI SET FAVORIT = NULL WHERE _id = " + cantareFav;
                break;
            }
            case "licurici": {
                sql = "UPDATE LICURICI SET FAVORIT = NULL WHERE _id = " + cantareFav;
                break;
            }
        }
        db.execSQL(sql);
        Toast.makeText(fContext, "Imn \"" + cantareFav + "\" \u0219ters din favorite", Toast.LENGTH_SHORT).show();
        // For every source except "imnuri", tab 1 is also told to refresh through ISEARCHTAB1,
        // sent only to this app's package.
        if (!switch2.equals("imnuri")) {
            fContext.sendOrderedBroadcast(new Intent(ISEARCHTAB1).setPackage(PACKAGE), null);
        }
        // Re-query so the removed title disappears from the list.
        search();
    }

    // This searches for favorite titles and update the ListView
    public void search() {
        // search() also runs from the receiver, so it looks up the list and rereads switch2 on
        // every call; a missing argument falls back to "imnuri".
        listView = view.findViewById(android.R.id.list);
        switch2 = this.getArguments().getString("switch2", "imnuri");
        // The list gets a new cursor below, so the one it shows now is closed.
        if (cursor != null) {
            cursor.close();
        }
        switch (switch2) {
            case "imnuri": {
                // Rows whose FAVORIT is NULL never compare equal to 1, so unfavourited titles are
                // left out.
                cursor = db.rawQuery("SELECT * FROM TITLU_IMNURI WHERE FAVORIT == 1", null);
                break;
            }
            case "amicus": {
                cursor = db.rawQuery("SELECT * FROM AMICUS WHERE FAVORIT == 1", null);
                break;
            }
            case "companioni": {
                cursor = db.rawQuery("SELECT * FROM COMPANIONI WHERE FAVORIT == 1", null);
                break;
            }
            case "exploratori": {
                cursor = db.rawQuery("SELECT * FROM EXPLORATORI WHERE FAVORIT == 1", null);
                break;
            }
            case "licurici": {
                cursor = db.rawQuery("SELECT * FROM LICURICI WHERE FAVORIT == 1", null);
                break;
            }
        }
        // The from and to arrays pair by position: _id to nrcantare, TITLU to titlucantare,
        // FAVORIT to favorit. CursorAdapter needs the _id column.
        adapter = new TextAndImageCursorAdapter(
                // context
                fContext,
                // layout of the row
                R.layout.listview_row,
                // the cursor
                cursor,
                // column names
                new String[]{"_id", "TITLU", "FAVORIT"},
                // the IDs of the TextView and ImageView to which the columns are mapped to
                new int[]{R.id.nrcantare, R.id.titlucantare, R.id.favorit}, 0,
                switch2, "frag3");
        listView.setAdapter(adapter);
    }

    /**
     * Opens TextMelodie with the clicked row's id, title, favourite flag and source key, under
     * request code 1.
     */
    @Override
    public void onListItemClick(@NonNull ListView lv, View v, int position, long id) {
        switch2 = this.getArguments().getString("switch2", "imnuri");
        // Start a new activity to show the MELODY and LYRICS type windows
        Intent intent = new Intent(fContext, TextMelodie.class);
        // Convert the position we get from onListItemClick to a cursor
        Cursor selectedCursor = (Cursor) adapter.getItem(position);
        // Get the NR CANTARE column from the cursor and store that value in the intent
        int selectedID = selectedCursor.getInt(selectedCursor.getColumnIndex("_id"));
        intent.putExtra("CANTARE_ID", selectedID);
        // Get the TITLU CANTARE column from the cursor and store that value in the intent
        String selectedTitlu = selectedCursor.getString(selectedCursor.getColumnIndex("TITLU"));
        intent.putExtra("CANTARE_TITLU", selectedTitlu);
        // Get the FAV
        int selectedFav = selectedCursor.getInt(selectedCursor.getColumnIndex("FAVORIT"));
        intent.putExtra("CANTARE_FAV", selectedFav);
        // send SWITCH extra
        intent.putExtra("SWITCH", switch2);
        // Start the TextMelodie activity
        startActivityForResult(intent, 1);
    }

}
