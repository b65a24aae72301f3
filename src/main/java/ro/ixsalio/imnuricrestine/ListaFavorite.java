/*
 * Lists the hymns whose ids are stored in FAVORITE, showing their number and title from NRTITLU,
 * and opens TextMelodie for the one that is tapped. favorite reads all favorite ids, joins them
 * into a single WHERE condition of OR clauses, and runs a second query on NRTITLU; when there are
 * no favorites it clears the list instead. The context menu removes one favorite or all of them
 * and then calls favorite again, so the list follows the table. onCreate and onResume apply the
 * stored theme and fullscreen setting before the list is built.
 */
package ro.ixsalio.imnuricrestine;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

public class ListaFavorite extends ListActivity {
	
	protected SQLiteDatabase db;
	protected SimpleCursorAdapter adapter;
	public ListView favlist;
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
		favorite();
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        settings = getSharedPreferences("IPref", MODE_PRIVATE);
		editor = settings.edit();
		int swtema = settings.getInt("swtema",R.style.StyleImnuriLight);
		super.setTheme(swtema);
		super.onCreate(savedInstanceState);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
		}        
	    this.setContentView(R.layout.main2);

	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	if ( customTitleSupported ) {
	    		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    	}
	    	TextView myTitleText = findViewById(R.id.myTitle);
	    	if ( myTitleText != null ) {
	    		myTitleText.setText( "Imnuri Favorite");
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
	    
	    favorite();
	}
       
	public void favorite() {
		favlist = findViewById(android.R.id.list);
	    favlist.setFastScrollEnabled(false);
		
		String selectFavorite = "SELECT _id FROM FAVORITE";
		
		Cursor cursor = db.rawQuery(selectFavorite, null);
		// The cursor starts on the first row and is moved forward by hand inside the loop, once in
		// every iteration except the last.
		cursor.moveToFirst();
		
		// The NRTITLU query is built only when at least one id exists, because queryid is set only
		// inside this branch.
		if(cursor.getCount() != 0) {
		
		// build an "_id = x OR _id = y ..." condition from all favorite ids
		for (int index = 0; index < cursor.getCount(); index++)
		{
		    //getting id from cursor
		    if (index < cursor.getCount()-1) 
		    {
				// Index 0 starts a new string rather than appending to it, which discards the
				// condition left over from an earlier call.
				if (index==0) 
				{	int favoriteid = cursor.getInt(cursor.getColumnIndex("_id"));
					queryid = "_id = "+ favoriteid + " OR ";
		    		cursor.moveToNext();
		    	} 
		    	else 
		    	{	int nextfavoriteid = cursor.getInt(cursor.getColumnIndex("_id"));
		    		queryid = (queryid +"_id = "+ nextfavoriteid + " OR ");
		    		cursor.moveToNext();
		    	}
		    }
		    else {
		    	// A single favorite, say 5, never passes through the branch above, so the
		    	// condition is set fresh to "_id = 5". With more rows, the last id is appended
		    	// without a trailing OR.
		    	if (cursor.getCount()==1) 
		    	{
		    		int lastfavoriteid = cursor.getInt(cursor.getColumnIndex("_id"));
		    		queryid = ("_id = "+ lastfavoriteid);
		    	}
		    	else 
		    	{
		    		int lastfavoriteid = cursor.getInt(cursor.getColumnIndex("_id"));
		    		queryid = (queryid +"_id = "+ lastfavoriteid);
		    	}
		    }
		}
		
		String cantareselect = "SELECT _id, TITLU FROM NRTITLU " +
				"WHERE " + queryid;
		Log.v("Test query", cantareselect);
		// The result holds only the NRTITLU rows whose _id matches one of the favorites; a
		// favorite id with no NRTITLU row simply does not appear.
		Cursor cursor2 = db.rawQuery(cantareselect, null);
		// The list gets a new adapter and cursor below, so the previous adapter's cursor is closed.
		if (adapter != null) {
			adapter.getCursor().close();
		}
		
		adapter = new SimpleCursorAdapter(this, R.layout.lista_melodii, cursor2,
	    		new String[] { "_id","TITLU" },
	    		new int[] { R.id.nrcantare, R.id.titlucantare});
		
        adapter.setViewBinder(new ViewBinder() {

            // The binder works as in the other lists: the number view shows "id." in the stored
            // size, and the title keeps the adapter's text but takes the stored size.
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
        registerForContextMenu(favlist);
        
		}
		else {
			// When FAVORITE is empty, the list view gets no adapter and shows nothing; this is the
			// state left after deleting all favorites.
			favlist = findViewById(android.R.id.list);
			favlist.setAdapter(null);
		}
		// The id cursor is closed on both paths, while the NRTITLU cursor stays open for as long
		// as the adapter uses it.
		cursor.close();
	}
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {    
         Intent intent = new Intent(this, TextMelodie.class);

         // getItem moves the adapter cursor to the tapped row; TextMelodie receives the id, the
         // title and SWITCH set to "imnuri".
         Cursor cursor = (Cursor) adapter.getItem(position);
         
         int rowid = cursor.getInt(cursor.getColumnIndex("_id"));
         String rowtitlu = cursor.getString(cursor.getColumnIndex("TITLU"));
         
         intent.putExtra("CANTARE_ID",rowid);
         intent.putExtra("CANTARE_TITLU",rowtitlu);
         intent.putExtra("SWITCH", "imnuri");
         startActivity(intent);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	MenuInflater inflater = getMenuInflater();
    	// onContextItemSelected handles the items deletefavorite and deleteallfavorite from this
    	// menu.
    	inflater.inflate(R.menu.meniudeletefavorite, menu);
    	menu.setHeaderTitle("Meniu Imnuri Favorite");
    	super.onCreateContextMenu(menu, v, menuInfo);
    }
    
 
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.deletefavorite:
        	// The menu info carries the list position of the long-pressed row, which is mapped
        	// back to a hymn id through the adapter cursor.
        	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
            Cursor idimn = (Cursor) adapter.getItem(info.position);

            int idimnF = idimn.getInt(idimn.getColumnIndex("_id"));
        	String selectFavorite = "SELECT _id FROM FAVORITE WHERE _id = "+idimnF;
        	Cursor cursor = db.rawQuery(selectFavorite, null);    	    	
    		// The row is deleted only if the id is still in FAVORITE; the toast and the refresh
    		// run in either case.
    		if (cursor.moveToFirst()) 
    		{
    			int favoriteid =cursor.getInt(cursor.getColumnIndex("_id"));
    			String deleteFavorite = "_id = "+ favoriteid;
    			db.delete("FAVORITE",deleteFavorite,null);
    			Log.v("delete",deleteFavorite);
    		}
    		cursor.close();
            Toast.makeText(this, "Imn \u0219ters din favorite", Toast.LENGTH_SHORT).show();
            // Requerying rebuilds the adapter, and once the last favorite is removed the list is
            // cleared.
            favorite();
            return true;
        case R.id.deleteallfavorite:
    		// A null where clause removes every row of FAVORITE.
    		db.delete("FAVORITE",null,null);
    		Toast.makeText(this, "Toate imnurile au fost \u0219terse " +
    				"din favorite", Toast.LENGTH_SHORT).show();
            favorite();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        } 
    }
    
	@Override
    public void onBackPressed() {		
		this.finish();
	}

}
