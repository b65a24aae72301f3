/*
 * Lists every row of CATEGORII and turns a tap into two broadcasts scoped to this package. First
 * comes SHOWCAT, then SETSEARCHTEXT carrying the category's TITLU and IMNURI values. ImnuriFrag1
 * takes these as its visible search text and its comma-separated id list. The list is built once,
 * in onCreateView.
 */
package ro.ixsalio.imnuricrestine;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;

public class ImnuriFrag2 extends ListFragment {
    private static final String TAG = "ImnuriFrag2";
    final String SHOWCAT = "ro.ixsalio.imnuricrestine.SHOWCAT";

    final String SETSEARCHTEXT = "ro.ixsalio.imnuricrestine.SETSEARCHTEXT";
    final String PACKAGE = "ro.ixsalio.imnuricrestine";
    private Context fContext;
    protected SQLiteDatabase db;
    protected Cursor cursor;
    protected TextAndImageCursorAdapter adapter;
    protected DBAssetHelper datab;
    private View view;
    private ListView listView;
    private Vibrator vibe;
    private final int vibeDuration = 10;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        fContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fContext = null;
    }

    /**
     * Takes no arguments, since this list never depends on a table choice.
     */
    public static synchronized ImnuriFrag2 getInstance() {
        return new ImnuriFrag2();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.imnuri_frag2, container, false);
        // The application context is passed to the helper, as in ImnuriFrag1.
        datab = DBAssetHelper.getInstance(fContext.getApplicationContext());
        db = datab.getWritableDatabase();

        vibe = (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE);
        listView = view.findViewById(android.R.id.list);
        setInsets();
        search();

        return view;
    }

    private void setInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(view, (view, windowInsets)-> {
            listView.setPadding(windowInsets.getSystemWindowInsetLeft(), 0, windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom() + dpToPx(3));
            return windowInsets;
        });
    }
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public void search() {
        listView = view.findViewById(android.R.id.list);

        // Reads the whole category table, with no filter.
        cursor = db.rawQuery("SELECT * FROM CATEGORII", null);
        // Only _id and TITLU are mapped; "categorii" and "frag2" go to the adapter.
        adapter = new TextAndImageCursorAdapter(fContext, R.layout.listview_row, cursor, new String[]{"_id", "TITLU"}, new int[]{R.id.nrcantare, R.id.titlucantare}, 0, "categorii", "frag2");
        listView.setAdapter(adapter);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {

        // The field now holds the adapter's cursor, moved to the tapped row.
        cursor = (Cursor) adapter.getItem(position);

        // SHOWCAT is sent before the search text.
        fContext.sendBroadcast(new Intent(SHOWCAT).setPackage(PACKAGE));
        Intent iFrag1Intent = new Intent(SETSEARCHTEXT);
        // TITLU becomes the visible search text and IMNURI the id list in ImnuriFrag1's
        // SETSEARCHTEXT handler.
        iFrag1Intent.putExtra("Titlu", cursor.getString(cursor.getColumnIndex("TITLU")));
        iFrag1Intent.putExtra("Imnuri", cursor.getString(cursor.getColumnIndex("IMNURI")));
        iFrag1Intent.setPackage(PACKAGE);
        fContext.sendBroadcast(iFrag1Intent);
    }
}
