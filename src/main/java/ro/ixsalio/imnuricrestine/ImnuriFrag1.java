/*
 * Shows one song table as a searchable list and keeps it in step with the rest of the app through
 * broadcasts scoped to this package. The fragment argument "switch1" picks the table. search reads
 * the edit text, builds either a GLOB query or an id list query, and hands a fresh cursor to a
 * TextAndImageCursorAdapter. Typing, the clear button, favourite toggles and most received actions
 * all end in search, so it is where the list gets rebuilt. searchText2 holds a comma-separated id
 * list that survives recreation through saved state. The receiver is registered in onCreateView
 * and removed in onDestroy.
 */
package ro.ixsalio.imnuricrestine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.ViewCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;

public class ImnuriFrag1 extends ListFragment {
    final String SEARCHTAB1 = "ro.ixsalio.imnuricrestine.SEARCHTAB1";

    /**
     * Actions are matched by plain string equality in the receiver and the filter, so each must
     * equal the string its sender uses.
     */
    final String SETSEARCHTEXT = "ro.ixsalio.imnuricrestine.SETSEARCHTEXT";
    final String SETPOSITION = "ro.ixsalio.imnuricrestine.SETPOSITION";
    final String SWITCHSEARCHTAB1 = "ro.ixsalio.imnuricrestine.SWITCHSEARCHTAB1";
    final String CLEARTAB1 = "ro.ixsalio.imnuricrestine.CLEARTAB1";
    final String SETFAVTAB1 = "ro.ixsalio.imnuricrestine.SETFAVTAB1";
    /**
     * Only sent, never received here: it goes out after a favourite changes in any table other
     * than "imnuri".
     */
    final String ISEARCHTAB3 = "ro.ixsalio.imnuricrestine.ISEARCHTAB3";
    final String SHOWPNG = "ro.ixsalio.imnuricrestine.SHOWPNG";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    private static final String TAG = "ImnuriFrag1";
    /**
     * Static, so every instance shares the last preferences and editor assigned in onCreateView.
     */
    static SharedPreferences settings;
    static SharedPreferences.Editor editor;
    private Context fContext;
    protected SQLiteDatabase db;
    protected Cursor cursor;
    protected SimpleCursorAdapter adapter;
    protected DBAssetHelper datab;
    /**
     * Re-read from the arguments before each use that needs it; showPNG uses whatever value was
     * read last.
     */
    private String switch1;
    /**
     * Comma-separated _id values; while both this and the edit text are non-empty, search lists
     * exactly those rows instead of matching text.
     */
    private String searchText2;
    private AppCompatEditText searchText;
    private LinearLayoutCompat mySearchView;
    private View view;
    private ListView listView;
    private Vibrator vibe;
    /**
     * Milliseconds of vibration on the clear button.
     */
    private final int vibeDuration = 10;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the database, vibrator and receiver calls; it is null after onDetach, so those
        // calls only work while attached.
        fContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fContext = null;
    }

    /**
     * The table selector goes into the arguments so it is still there when the system recreates
     * the fragment; the "0" default read later matches no table case.
     */
    public static synchronized ImnuriFrag1 getInstance(String switch1) {
        final ImnuriFrag1 fragment1 = new ImnuriFrag1();
        final Bundle args = new Bundle();
        args.putString("switch1", switch1);
        fragment1.setArguments(args);
        return fragment1;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.imnuri_frag1, container, false);
        // Restores the id list after recreation, otherwise starts empty so the length checks in
        // search never meet null.
        if (savedInstanceState != null) {
            searchText2 = savedInstanceState.getString("searchText2");
        } else {
            searchText2 = "";
        }
        settings = requireActivity().getSharedPreferences("IPref", Context.MODE_PRIVATE);
        editor = settings.edit();
        datab = DBAssetHelper.getInstance(fContext.getApplicationContext());
        db = datab.getWritableDatabase();

        vibe = (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE);
        listView = view.findViewById(android.R.id.list);
        AppCompatButton clearButton = view.findViewById(R.id.clearButton);
        searchText = view.findViewById(R.id.searchText);
        mySearchView = view.findViewById(R.id.my_search_view);

        // setSearch needs both settings and searchText, so it must run after both are assigned.
        setSearch();
        setInsets();

        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit reruns search with setEnter true, so emptying the box also drops the
                // id list.
                search(false, true, 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });
        // First fill, with no scroll restore and no row selection.
        search(false, false, 0);
        clearButton.setOnClickListener(view -> {
            searchText2 = "";
            // Clearing the text fires the watcher, which rebuilds the list with the id list
            // already emptied.
            searchText.setText(null);
            vibe.vibrate(vibeDuration);
        });
        // Registered after the views are found because the handlers use searchText and listView.
        registerEventReceiver();
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // which is logged and ignored here.
        try {
            fContext.unregisterReceiver(T1BroadcastReceiver);
        } catch (IllegalArgumentException ignored) {
            Log.i(TAG, "T1BroadcastReceiver not registered");
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("searchText2", searchText2);
        super.onSaveInstanceState(outState);
    }

    private final BroadcastReceiver T1BroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Bundle intentBundle = intent.getExtras();

            switch (intentAction) {
                case SEARCHTAB1:
                    // Refresh that keeps the current scroll offset.
                    search(true, false, 0);
                    break;
                case SWITCHSEARCHTAB1:
                    // Updates the hint for the searchIMN setting, then clearing the text reruns
                    // search with the matching column set.
                    setSearch();
                    clearSearchText();
                    break;
                case SETFAVTAB1:
                    int cantareFav = intentBundle.getInt("cantareFav");
                    // Negative ids are ignored.
                    if (cantareFav >= 0) {
                        setFavorit(cantareFav);
                    }
                    Log.e(TAG, "BRsetFavorit");
                    break;
                case SHOWPNG:
                    int cantareId1 = intentBundle.getInt("cantareId");
                    showPNG(cantareId1);
                    break;
                case CLEARTAB1:
                    clearSearchText();
                    break;
                case SETSEARCHTEXT:
                    String title = intentBundle.getString("Titlu");
                    String imnuri = intentBundle.getString("Imnuri");
                    setSearchText(title, imnuri);
                    break;
                case SETPOSITION:
                    int cantareId2 = intentBundle.getInt("cantareId");
                    // Clearing fires one search through the watcher; the explicit call then
                    // selects a row, treating the id as 1-based: 25 selects index 24.
                    clearSearchText();
                    search(false, false, cantareId2);
                    break;
            }
        }
    };

    private void registerEventReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SEARCHTAB1);
        intentFilter.addAction(SWITCHSEARCHTAB1);
        intentFilter.addAction(SETFAVTAB1);
        intentFilter.addAction(CLEARTAB1);
        intentFilter.addAction(SHOWPNG);
        intentFilter.addAction(SETSEARCHTEXT);
        intentFilter.addAction(SETPOSITION);
        // Only senders holding the app's signature permission reach the receiver.
        fContext.registerReceiver(T1BroadcastReceiver, intentFilter, PACKAGE + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    /**
     * The same searchIMN flag also decides in search whether hymn text is matched.
     */
    private void setSearch(){
        if(!settings.getBoolean("searchIMN", false)) {
            searchText.setHint("Număr sau titlu imn");
        } else {
            searchText.setHint("Număr, titlu sau conținut imn");
        }
    }

    private void setSearchText(String titlu, String imnuri) {
        // The id list is stored before setText because setText fires the watcher, and that search
        // must already see the list to show only these ids.
        searchText2 = imnuri;
        searchText.setText(titlu);
    }

    public void clearSearchText() {
        // Looked up again on each call.
        searchText = view.findViewById(R.id.searchText);
        searchText2 = "";
        searchText.setText("");
    }

    private void setInsets() {
        // Pads the list by the side and bottom system bars plus 3dp, and the search bar by 10dp
        // extra on each side and 3dp on top; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(view, (view, windowInsets)-> {
            listView.setPadding(windowInsets.getSystemWindowInsetLeft(), 0, windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom() + dpToPx(3));
            mySearchView.setPadding(windowInsets.getSystemWindowInsetLeft() + dpToPx(10), dpToPx(3), windowInsets.getSystemWindowInsetRight() + dpToPx(10), 0);
            return windowInsets;
        });
    }

    /**
     * Toggles a favourite: a row found with FAVORIT = 1 is set to NULL, no row found means FAVORIT
     * is set to 1. The table comes from switch1 in every step.
     */
    public void setFavorit(int cantareId) {
        switch1 = getArguments().getString("switch1", "0");
        Log.e(TAG, "setFavorit");
        String querySql = "";
        switch (switch1) {
            case "imnuri":
                querySql = "SELECT _id, FAVORIT FROM TITLU_IMNURI WHERE _id = " + cantareId + " AND FAVORIT = 1";
                break;
            case "exploratori":
                querySql = "SELECT _id, FAVORIT FROM EXPLORATORI WHERE _id = " + cantareId + " AND FAVORIT = 1";
                break;
            case "licurici":
                querySql = "SELECT _id, FAVORIT FROM LICURICI WHERE _id = " + cantareId + " AND FAVORIT = 1";
                break;
            case "companioni":
                querySql = "SELECT _id, FAVORIT FROM COMPANIONI WHERE _id = " + cantareId + " AND FAVORIT = 1";
                break;
            case "amicus":
                querySql = "SELECT _id, FAVORIT FROM AMICUS WHERE _id = " + cantareId + " AND FAVORIT = 1";
                break;
        }
        // Used only to test whether the row is already a favourite.
        Cursor cursor1 = db.rawQuery(querySql, null);

        cursor1.moveToFirst();

        if (cursor1.getCount() == 0) {
            String updateSql = "";
            switch (switch1) {
                case "imnuri":
                    updateSql = "UPDATE TITLU_IMNURI SET FAVORIT = 1 WHERE _id = " + cantareId;
                    break;
                case "exploratori":
                    updateSql = "UPDATE EXPLORATORI SET FAVORIT = 1 WHERE _id = " + cantareId;
                    break;
                case "licurici":
                    updateSql = "UPDATE LICURICI SET FAVORIT = 1 WHERE _id = " + cantareId;
                    break;
                case "companioni":
                    updateSql = "UPDATE COMPANIONI SET FAVORIT = 1 WHERE _id = " + cantareId;
                    break;
                case "amicus":
                    updateSql = "UPDATE AMICUS SET FAVORIT = 1 WHERE _id = " + cantareId;
                    break;
            }
            db.execSQL(updateSql);
            Toast.makeText(fContext, "Imn \"" + cantareId + "\" adăugat la favorite", Toast.LENGTH_SHORT).show();
            cursor1.close();
            // Only the non-"imnuri" tables notify through ISEARCHTAB3.
            if (!switch1.equals("imnuri")) {
                Intent iSearchIntent = new Intent(ISEARCHTAB3).setPackage(PACKAGE);
                fContext.sendOrderedBroadcast(iSearchIntent, null);
            }
            // Rebuilds with the scroll offset kept so the star changes without the list jumping.
            search(true, false, 0);
        } else {
            String updateSql = "";
            switch (switch1) {
                case "imnuri":
                    updateSql = "UPDATE TITLU_IMNURI SET FAVORIT = NULL WHERE _id = " + cantareId;
                    break;
                case "exploratori":
                    updateSql = "UPDATE EXPLORATORI SET FAVORIT = NULL WHERE _id = " + cantareId;
                    break;
                case "licurici":
                    updateSql = "UPDATE LICURICI SET FAVORIT = NULL WHERE _id = " + cantareId;
                    break;
                case "companioni":
                    updateSql = "UPDATE COMPANIONI SET FAVORIT = NULL WHERE _id = " + cantareId;
                    break;
                case "amicus":
                    updateSql = "UPDATE AMICUS SET FAVORIT = NULL WHERE _id = " + cantareId;
                    break;
            }
            db.execSQL(updateSql);
            Toast.makeText(fContext, "Imn \"" + cantareId + "\" șters din favorite", Toast.LENGTH_SHORT).show();
            cursor1.close();
            if (!switch1.equals("imnuri")) {
                Intent iSearchIntent = new Intent(ISEARCHTAB3).setPackage(PACKAGE);
                fContext.sendOrderedBroadcast(iSearchIntent, null);
            }
            search(true, false, 0);
        }
    }


    /**
     * Rounds to the nearest pixel: 3dp at density 2.625 gives 7.875 + 0.5 = 8.375, cast to 8.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    // Builds a GLOB pattern that matches letters with or without Romanian diacritics
    public static String accentsRegex(String searchText2) {
        // Lowercases first because GLOB is case-sensitive and the searched text is lowercased in
        // SQL. Each letter with diacritic variants becomes a class, and dots right next to it are
        // dropped. A space becomes any non-alphanumeric character, and literal * and ? are
        // bracketed so GLOB does not treat them as wildcards. "Sat mare" becomes
        // "[sșş][aâă][tţț][^a-z0-9]m[aâă]re". Each class holds only letters already replaced, so
        // later steps don't rewrite earlier ones.
        String sT = searchText2.toLowerCase();
        sT = sT.replaceAll("\\.*[aâă]\\.*", "[aâă]");
        sT = sT.replaceAll("\\.*[sșş]\\.*", "[sșş]");
        sT = sT.replaceAll("\\.*[tţț]\\.*", "[tţț]");
        sT = sT.replaceAll("\\.*[iî]\\.*", "[iî]");
        sT = sT.replace(" ", "[^a-z0-9]");
        sT = sT.replace("*", "[*]");
        sT = sT.replace("?", "[?]");
        return sT;
    }

    /**
     * setScroll restores the previous scroll offset, setEnter marks a call from typing, and a
     * setPosition above zero selects row setPosition - 1.
     */
    public void search(boolean setScroll, boolean setEnter, int setPosition) {
        searchText = view.findViewById(R.id.searchText);
        // The box text is compared with a fixed code; on a match while the preference is still
        // "locked", it stores "unlocked" and clears the box.
        boolean unlockCode = searchText.getText().toString().equals("8QVPY67QKA11Z44");
        if (unlockCode && settings.getString("locked","locked").equals("locked")) {
            editor.putString("locked", "unlocked");
            editor.apply();
            Toast.makeText(fContext, "Funcție bonus deblocată!", Toast.LENGTH_SHORT).show();
            clearSearchText();
        }
        listView = view.findViewById(android.R.id.list);
        switch1 = getArguments().getString("switch1", "0");
        // Captured before the adapter is replaced; yPosition is the first child's top relative to
        // the padding, so setSelectionFromTop returns to the same pixel offset.
        int first = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int yPosition = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        if (searchText.getText().toString().length() == 0 && setEnter) {
            searchText2 = "";
        }
        String setFrom = "";
        String setDisplay = "";
        String setColumns = "";
        // Builds one searchable string per row: id, title and optionally hymn text, lowercased
        // with '!' and ',' removed. Row 12 titled "Slavă, Domnului!" gives "12 slavă domnului".
        // For "imnuri" the text comes from IMNURI joined on the hymn number, while the other
        // tables read their own TEXTIMN column.
        if(switch1.equals("imnuri") && settings.getBoolean("searchIMN",false)) {
            setFrom = "LEFT JOIN IMNURI ON TITLU_IMNURI._id = IMNURI.IMN";
            setDisplay = "TITLU_IMNURI._id || ' ' || replace(replace(lower(TITLU), '!', ''), ',', '') || ' ' || replace(replace(lower(IMNURI.TEXTIMN), '!', ''), ',', '')";
            setColumns = "TITLU_IMNURI._id, TITLU, FAVORIT";
        } else
        if (settings.getBoolean("searchIMN",false)) {
            setDisplay = "_id || ' ' || replace(replace(lower(TITLU), '!', ''), ',', '') || ' ' || replace(replace(lower(TEXTIMN), '!', ''), ',', '')";
            setColumns = "_id, TITLU, TEXTIMN, FAVORIT";
        } else {
            setDisplay = "_id || ' ' || replace(replace(lower(TITLU), '!', ''), ',', '')";
            setColumns = "_id, TITLU, FAVORIT";
        }

        // The list gets a new cursor below, so the one it shows now is closed.
        if (cursor != null) {
            cursor.close();
        }
        // The id list wins only while the box also has text; "3, 17,42" becomes the trimmed ids 3,
        // 17 and 42 bound to "?, ?, ?". This branch always reads TITLU_IMNURI, whatever switch1
        // is.
        if(searchText2.length() > 0 && searchText.getText().toString().length() > 0) {
            String[] ids = searchText2.split(",");
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ids[i].trim();
                placeholders.append(i == 0 ? "?" : ", ?");
            }
            cursor = db.rawQuery("SELECT * FROM TITLU_IMNURI WHERE _id IN (" + placeholders + ")", ids);
        } else {
            switch (switch1) {
                case "exploratori":
                    // The pattern is wrapped in * so it matches anywhere in the row string.
                    cursor = db.rawQuery("SELECT DISTINCT " + setColumns + " FROM EXPLORATORI WHERE " + setDisplay + " GLOB ?", new String[]{"*" + accentsRegex(searchText.getText().toString()) + "*"});
                    break;
                case "licurici":
                    cursor = db.rawQuery("SELECT DISTINCT " + setColumns + " FROM LICURICI WHERE " + setDisplay + " GLOB ?", new String[]{"*" + accentsRegex(searchText.getText().toString()) + "*"});
                    break;
                case "companioni":
                    cursor = db.rawQuery("SELECT DISTINCT " + setColumns + " FROM COMPANIONI WHERE " + setDisplay + " GLOB ?", new String[]{"*" + accentsRegex(searchText.getText().toString()) + "*"});
                    break;
                case "amicus":
                    cursor = db.rawQuery("SELECT DISTINCT " + setColumns + " FROM AMICUS WHERE " + setDisplay + " GLOB ?", new String[]{"*" + accentsRegex(searchText.getText().toString()) + "*"});
                    break;
                case "imnuri":
                    cursor = db.rawQuery("SELECT DISTINCT " + setColumns + " FROM TITLU_IMNURI " + setFrom + " WHERE " + setDisplay + " GLOB ?", new String[]{"*" + accentsRegex(searchText.getText().toString()) + "*"});
                    break;
            }
        }

        // Maps _id, TITLU and FAVORIT to the row's number, title and favourite views; switch1 and
        // "frag1" also go to the adapter.
        adapter = new TextAndImageCursorAdapter(fContext, R.layout.listview_row, cursor, new String[]{"_id", "TITLU", "FAVORIT"}, new int[]{R.id.nrcantare, R.id.titlucantare, R.id.favorit}, 0, switch1, "frag1");
        listView.setAdapter(adapter);
        if (setScroll) {
            listView.setSelectionFromTop(first, yPosition);
        }
        // Applied after any scroll restore, so a requested row wins.
        if (setPosition>0) {
            listView.setSelection(setPosition -1);
        }
    }

    public void showPNG(int cantareId1) {
        // Opens PNGMelodie for the song id, passing the table selector.
        Intent intent = new Intent(fContext, PNGMelodie.class);
        intent.putExtra("CANTARE_ID", cantareId1);
        intent.putExtra("SWITCH", switch1);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        switch1 = getArguments().getString("switch1", "0");
        final Intent intent = new Intent(fContext, TextMelodie.class);

        // The adapter's cursor, moved to the tapped row.
        Cursor cursor = (Cursor) adapter.getItem(position);

        intent.putExtra("CANTARE_ID", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        intent.putExtra("CANTARE_TITLU", cursor.getString(cursor.getColumnIndexOrThrow("TITLU")));
        intent.putExtra("SWITCH", switch1);

        // The tapped id is saved as "setPosition" in the preferences before the detail screen
        // opens.
        editor.putInt("setPosition", cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        editor.apply();

        startActivityForResult(intent, 1);
    }
}
