/*
 * Shows every row of the CATEGORII table as a numbered list and opens MelodiiCategorie for the
 * tapped category. onCreate reads the stored theme and fullscreen choice, opens the database
 * through DBAssetHelper, then calls favorite, which queries and binds the list. onResume applies
 * the same preferences again and calls favorite once more, so the list is requeried each time the
 * screen comes back. The lifecycle methods and the view binder read the "IPref" preferences
 * through the static settings field that onCreate fills.
 */
package ro.ixsalio.imnuricrestine;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

public class ListaCategorii extends ListActivity {
	
	protected SQLiteDatabase db;
	protected SimpleCursorAdapter adapter;
	public ListView catlist;
	public int nrcantare;
	public int titlucantare;
	public String queryid;
	static SharedPreferences settings;
	static Editor editor;
	public PopupWindow pw;
	boolean customTitleSupported;
    
    @Override
    public void onResume() {
		super.onResume();
		// A stored 1 turns fullscreen on and 0 turns it off; any other value leaves the window
		// flags unchanged.
		int swfull = settings.getInt("swfull", 0);
		if (swfull == 1) {
	        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
	                  LayoutParams.FLAG_FULLSCREEN);
		}
		else if (swfull == 0) {
	        getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
		int swtema = settings.getInt("swtema",R.style.StyleImnuriLight);
		super.setTheme(swtema);
		favorite(null);
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
    	settings = getSharedPreferences("IPref", MODE_PRIVATE);
		editor = settings.edit();
		// The theme is set before super.onCreate and setContentView, so the views are built with
		// it; the light style is the default.
		int swtema = settings.getInt("swtema",R.style.StyleImnuriLight);
		super.setTheme(swtema);
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// A custom title is requested only below Honeycomb, and before setContentView, because
			// window features must be requested before content is added.
			customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
		}        
	    this.setContentView(R.layout.main2);

	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	if ( customTitleSupported ) {
	    		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    	}
	    	// The title view is looked up even when the feature was refused; the null check covers
	    	// a layout without it.
	    	TextView myTitleText = findViewById(R.id.myTitle);
	    	if ( myTitleText != null ) {
	    		myTitleText.setText( "Categorii Imnuri");
	    	}
	    }

		int swfull = settings.getInt("swfull", 0);
		if (swfull == 1) {
	        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
	                  LayoutParams.FLAG_FULLSCREEN);
		}
		else if (swfull == 0) {
	        getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
	    
	    DBAssetHelper datab = DBAssetHelper.getInstance(this);
	    db = datab.getWritableDatabase();
	    
	    favorite(null);
	    
	}
       
	/**
	 * The view argument is not read, and both callers pass null. Each call runs a fresh query and
	 * replaces the adapter.
	 */
	public void favorite(View view) {
		catlist = findViewById(android.R.id.list);
		
		Cursor cursor = db.rawQuery("SELECT _id, CATEGORII FROM CATEGORII", null);
		// The list gets a new adapter and cursor below, so the previous adapter's cursor is closed.
		if (adapter != null) {
			adapter.getCursor().close();
		}
		
		adapter = new SimpleCursorAdapter(this, R.layout.lista_melodii, cursor,
					new String[] { "_id","CATEGORII" },
					new int[] { R.id.nrcantare, R.id.titlucantare});
		
        adapter.setViewBinder(new ViewBinder() {

            // Runs for each mapped view of each row, reading both font sizes from preferences on
            // every bind (default 15). Returning true for the number view keeps its text, for
            // example "3." for id 3. Returning false for the title view lets the adapter write the
            // CATEGORII text after the size is set.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                int viewId = view.getId();
                nrcantare = settings.getInt("nrcantare",15);
                titlucantare = settings.getInt("titlucantare",15);
                
                boolean bReturn = false;

                if (viewId ==R.id.nrcantare) {
                	int nrc= cursor.getInt(cursor.getColumnIndex("_id"));
	                TextView nrC = (TextView) view;
	                nrC.setText(nrc+".");
	                    nrC.setTextSize(nrcantare);
	                    bReturn = true;
                }
                else if (viewId==R.id.titlucantare) {
                	TextView tlC = (TextView) view;
                	tlC.setTextSize(titlucantare);
                }
                
                return bReturn;
            }
      });
		
		setListAdapter(adapter);	
		registerForContextMenu(catlist);
	}
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {    
         Intent intent = new Intent(this, MelodiiCategorie.class);
         

         // getItem returns the adapter cursor moved to the tapped row, and the category id is
         // passed under the key CANTARE_ID.
         Cursor cursor = (Cursor) adapter.getItem(position);
         
         int rowid = cursor.getInt(cursor.getColumnIndex("_id"));
         String rowtitlu = cursor.getString(cursor.getColumnIndex("CATEGORII"));
         
         intent.putExtra("CANTARE_ID",rowid);
         intent.putExtra("CANTARE_TITLU",rowtitlu);
         startActivity(intent);
    }
    
	@Override
	public void onBackPressed() {
		this.finish();
	}
    
}
