package ro.ixsalio.imnuricrestine;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Lists the hymns of one category, whose id arrives in the CANTARE_ID extra and whose title
 * arrives in CANTARE_TITLU.
 */
public class MelodiiCategorie extends ListActivity {
	protected SQLiteDatabase db;
	public ListView catlist;

	protected SimpleCursorAdapter adapter;

	public String queryid;
	/**
	 * Set in onCreate, so onResume and the view binder rely on onCreate having run first.
	 */
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;
	public int nrcantare, titlucantare;
	public PopupWindow pw;
	boolean customTitleSupported;

	@Override
	public void onResume() {
		super.onResume();
		// get saved data
		int swfull = settings.getInt("swfull", 0);
		// Only 1 and 0 are handled; any other stored value leaves the window flags as they are.
		if (swfull == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (swfull == 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		int swtema = settings.getInt("swtema", R.style.StyleImnuriLight);
		super.setTheme(swtema);
		lcategorii();
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// retrieve the stored value or create one or more default values
		settings = getSharedPreferences("IPref", MODE_PRIVATE);
		editor = settings.edit();
		// read set value for theme
		int swtema = settings.getInt("swtema", R.style.StyleImnuriLight);
		// The theme must be set before super.onCreate so that the window and views are built with
		// it.
		super.setTheme(swtema);
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // with API later then 11 call normal
		// version
		{
			// A window feature must be requested before setContentView. From API 11 on, the action
			// bar shows the title instead.
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		setContentView(R.layout.main3);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) // make this for versions < than API 11
		// using custom layout
		{
			if (customTitleSupported) {
				getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar);
			}
			TextView myTitleText = findViewById(R.id.myTitle);  
			if (myTitleText != null) {
				myTitleText.setText(getIntent().getStringExtra("CANTARE_TITLU"));
			}
		} else
			// for other APIs
		{
			getActionBar().setTitle(getIntent().getStringExtra("CANTARE_TITLU"));
		}

		// activity sets its own layout of fullscreen or not
		int swfull = settings.getInt("swfull", 0);
		if (swfull == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (swfull == 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// open the application database in write mode
		DBAssetHelper myDbHelper = DBAssetHelper.getInstance(MelodiiCategorie.this);
		// Kept open for lcategorii, which runs again on every onResume.
		db = myDbHelper.getWritableDatabase();

		// call method
		lcategorii();
	}

	/**
	 * Runs from both onCreate and onResume, so on first start it queries and binds twice.
	 */
	public void lcategorii() {
		catlist = findViewById(android.R.id.list);

		//create query to populate the list view
		String query = "SELECT CATEGORIE, IMN FROM TITLUCATEGORII WHERE CATEGORIE =" + getIntent().getIntExtra("CANTARE_ID", 0);
		Cursor cursor = db.rawQuery(query, null);
		//move to first row
		cursor.moveToFirst();

		// With no rows, the list is emptied and queryid is not touched.
		if(!(cursor.getCount() == 0)){
			// build an "_id = x OR _id = y ..." condition from the hymns of the category
			for (int i = 0; i < cursor.getCount(); i++) {
				// Only the last row gets no trailing " OR ", and the cursor is not advanced past
				// it. Rows 3, 7 and 12 give "_id = 3 OR _id = 7 OR _id = 12". A single row gives
				// "_id = 3".
				if (i < cursor.getCount() - 1) {
					if (i == 0) {
						queryid = "_id = " + cursor.getInt(cursor
								.getColumnIndex("IMN")) + " OR ";
						cursor.moveToNext();
					} else {
						queryid += "_id = " + cursor.getInt(cursor
								.getColumnIndex("IMN")) + " OR ";
						cursor.moveToNext();
					}
				} else {
					if (cursor.getCount() == 1) {
						queryid = "_id = " + cursor.getInt(cursor
								.getColumnIndex("IMN"));
					} else {
						queryid += "_id = " + cursor.getInt(cursor
								.getColumnIndex("IMN"));
					}
				}
			}
		
			String sql = "SELECT _id, TITLU FROM NRTITLU WHERE " + queryid;

			// SimpleCursorAdapter (Context context, int layout, Cursor c,
			// String[] from, int[] to)
			Log.v("Test query", sql);
			Cursor cursortitles = db.rawQuery(sql, null);
			// The list gets a new adapter and cursor below, so the previous adapter's cursor is
			// closed.
			if (adapter != null) {
				adapter.getCursor().close();
			}
			adapter = new SimpleCursorAdapter(this, R.layout.lista_melodii,
					cursortitles, new String[] { "_id", "TITLU" },
					new int[] { R.id.nrcantare, R.id.titlucantare });
			// to convert the number of the song retrieved to a new string of
			// title and number
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					int textViewID = view.getId();
					// The sizes are reread for every bound view and default to 15.
					nrcantare = settings.getInt("nrcantare", 15);
					titlucantare = settings.getInt("titlucantare", 15);

					boolean returnvalue = false;
					// Returning true only for the number view means the binder has filled it. The
					// title view returns false, so the adapter still writes TITLU into it.
					if (textViewID == R.id.nrcantare) {
						int colindex = cursor.getColumnIndex("_id");
						int nrc = cursor.getInt(colindex);
						TextView textview = (TextView) view;
						textview.setText(String.valueOf(nrc) + ".");
						textview.setTextSize(nrcantare);
						returnvalue = true;
					}
					else if (textViewID == R.id.titlucantare) {
						TextView tlC = (TextView) view;
						tlC.setTextSize(titlucantare);
					}
					return returnvalue;
				}
			});
			// list
			this.setListAdapter(adapter);
			// context menu on long tap in the list
			this.registerForContextMenu(this.catlist);
		} else {
			catlist = findViewById(android.R.id.list);
		    catlist.setAdapter(null);  
			
		}
		cursor.close();
	}

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		Intent myintent = new Intent(this, TextMelodie.class);
		// The item is the adapter's cursor moved to the clicked row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		myintent.putExtra("CANTARE_ID", cursor.getInt(cursor.getColumnIndex("_id")));
		myintent.putExtra("CANTARE_TITLU", cursor.getString(cursor.getColumnIndex("TITLU")));
		myintent.putExtra("SWITCH", "imnuri");
		startActivity(myintent);
	}
	@Override
	public void onBackPressed() {
		finish();
	}
}
