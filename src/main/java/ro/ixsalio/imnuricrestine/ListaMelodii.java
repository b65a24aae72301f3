/*
 * Main hymn list: shows the NRTITLU rows as number and title and filters them as the user types in
 * searchText, matching the number and the title with common diacritics folded. search is where the
 * list is queried and rebound. onCreate calls it once, the text watcher calls it on every change,
 * and onResume calls it each time the screen returns. Tapping a row opens TextMelodie, a long
 * press offers adding the hymn to FAVORITE, and the options menu opens the favorites, categories,
 * settings and about screens. Back asks for confirmation before finishing.
 */
package ro.ixsalio.imnuricrestine;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;
import android.widget.Toast;

public class ListaMelodii extends ListActivity {	
	
	protected SQLiteDatabase db;
	protected DBAssetHelper datab;
	protected SimpleCursorAdapter adapter;
	/**
	 * The result cursor the list shows now; search closes it before assigning a new one, so only
	 * one search cursor is open at a time.
	 */
	protected Cursor cursor;
	public ListView mainlist;
	public int nrcantare;
	public int titlucantare;
    protected EditText searchText;
    static SharedPreferences settings;
    /**
     * Filled from settings in onCreate but not written anywhere in this class.
     */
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
		search(null);
    }
    
    @Override  
    public void onCreate(Bundle savedInstanceState) {
        settings = getSharedPreferences("IPref", MODE_PRIVATE);
		editor = settings.edit();
		int swtema = settings.getInt("swtema",R.style.StyleImnuriLight);
		// The theme is set before super.onCreate and setContentView, so the views are built with
		// it.
		super.setTheme(swtema);
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Below Honeycomb, the custom title must be requested before setContentView and filled
			// in after it.
			customTitleSupported = requestWindowFeature( Window.FEATURE_CUSTOM_TITLE);
		}
        
	    this.setContentView(R.layout.main);

	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
	    	if ( customTitleSupported ) {
	    		getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	    	}
	    	TextView myTitleText = findViewById(R.id.myTitle);
	    	if ( myTitleText != null ) {
	    		myTitleText.setText( "List\u0103 Imnuri");
	    	}
	    }
	    
		// A stored 1 sets fullscreen and 0 clears it; any other value leaves the window as it is.
		int swfull = settings.getInt("swfull", 0);
		if (swfull == 1) {
	        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
	                  LayoutParams.FLAG_FULLSCREEN);
		}
		else if (swfull == 0) {
	        getWindow().clearFlags(LayoutParams.FLAG_FULLSCREEN);
		}
	    
	    datab = DBAssetHelper.getInstance(this);
	    db = datab.getWritableDatabase();
		
	    // search reads the text of this field, so it has to be found before the first call below.
	    searchText = findViewById(R.id.searchText);

    	search(null);
	    
	    searchText.addTextChangedListener(new TextWatcher() {

               public void afterTextChanged(Editable s) {
               }

               public void beforeTextChanged(CharSequence s, int start, int count, int after) {
               }

               public void onTextChanged(CharSequence s, int start, int before, int count) {
            	   // Every text change reruns the whole query and replaces the adapter. An empty
            	   // box gives the pattern "%%", which matches every row.
            	   search(null);
               }
           });

	}
    
	/**
	 * The view parameter is not read, and every caller passes null.
	 */
	public void search(View view) {
		mainlist = findViewById(android.R.id.list);
	    
		// The list gets a new cursor below, so the one it shows now is closed.
		if (cursor != null) {
			cursor.close();
		}
		// match against "number title" with diacritics and punctuation stripped
		cursor = db.rawQuery("SELECT _id, TITLU FROM NRTITLU "+
				"WHERE _id || ' ' || replace(replace(replace(replace(replace(replace(replace( lower(TITLU), '\u0163','t'), 'a\u0306','a'), '\u00e2','a'), '\u015f','s'), '\u00ee','i'), ',',''), '!','') LIKE ?", 
				new String[] { "%"+ searchText.getText().toString().toLowerCase().replace("\u0163","t").replace("a\u0306","a")
						.replace("\u00e2","a").replace("\u015f","s").replace("\u00ee","i") + "%" });
		
		// The typed text is wrapped in % and matches anywhere in "id title". For example, id 15
		// titled "Cântare" is compared as "15 cantare", so "cantare", "Cântare" or "5 can" all find
		// it: the typed text is lowercased and loses the same diacritics as the title. Only the
		// lowercase diacritics listed are folded. A % or _ typed by the user acts as a LIKE
		// wildcard.
		adapter = new SimpleCursorAdapter(this, R.layout.lista_melodii, cursor,
	    		new String[] { "_id","TITLU" },
	    		new int[] { R.id.nrcantare, R.id.titlucantare});
		
        adapter.setViewBinder(new ViewBinder() {

            // Font sizes come from preferences on each bind, with a default of 15. Returning true
            // keeps the "id." text set here, for example "42." for id 42. Returning false for the
            // title view lets the adapter write TITLU after the size is set.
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
		
		// The adapter is set on the ListView directly, and onListItemClick and the context menu
		// read rows through the same adapter field.
		mainlist.setAdapter(adapter);	
		registerForContextMenu(mainlist);
	}
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {    
         Intent intent = new Intent(this, TextMelodie.class);
         

         // getItem moves the current search cursor to the tapped position, so the id and title
         // belong to the filtered row on screen.
         Cursor cursor = (Cursor) adapter.getItem(position);
         
         int rowid = cursor.getInt(cursor.getColumnIndex("_id"));
         String rowtitlu = cursor.getString(cursor.getColumnIndex("TITLU"));
         
         intent.putExtra("CANTARE_ID",rowid);
         intent.putExtra("CANTARE_TITLU",rowtitlu);
         intent.putExtra("SWITCH", "imnuri");
         startActivity(intent);
    }
    
    public void sterge(View view) {
    	// Clearing the text fires the watcher, which brings the list back to all hymns.
    	searchText.setText(null);
    }
    
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.meniuaddfavorite, menu);
    	menu.setHeaderTitle("Meniu Imnuri Favorite");
    	super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.addfavorite:
        	AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
            // The long-pressed position is mapped to a hymn id through the current search cursor.
            Cursor idimn = (Cursor) adapter.getItem(info.position);

            int idimnF = idimn.getInt(idimn.getColumnIndex("_id"));
        	String selectFavorite = "SELECT _id FROM FAVORITE WHERE _id = "+idimnF;
        	Cursor cursor = db.rawQuery(selectFavorite, null);
        	cursor.moveToFirst();
        	
        	// The insert runs only when the id is missing, so this path never stores a hymn twice;
        	// a repeated add only shows a notice.
        	if(cursor.getCount() == 0) {
    			String addFavorite = "INSERT INTO FAVORITE (_id) VALUES ("+idimnF+")";
    			Log.v("Test Saving",addFavorite);
    			db.execSQL(addFavorite);
    			Toast.makeText(this, "Imn ad\u0103ugat la favorite", Toast.LENGTH_SHORT).show();}
        	else {
        		Log.v("Test Saving",selectFavorite);
        		Toast.makeText(this, "Imnul exist\u0103 in favorite", Toast.LENGTH_SHORT).show();
        	}
        	cursor.close();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    // The items of this menu are handled in onOptionsItemSelected below.
	    inflater.inflate(R.menu.meniu, menu);
	    return true;
	  }
	  /**
	   * Each known item opens its screen or dialog and returns true; any other item goes to the
	   * superclass.
	   */
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    //Handle item selection
	    switch (item.getItemId()) {
	    case R.id.favorite:
	    	showFavoriteActivity();
	      return true;
	    case R.id.categorii:
	    	showCategoriiActivity();
	      return true;
	    case R.id.setari:
	    	showSettingsActivity();
	      return true;
	    case R.id.despre:
	    	showAlertWindow();
	      return true;
	    default:
	      return super.onOptionsItemSelected(item);
	    }
	  }
	  
	  public void showSettingsActivity() {
		  // Each of these helpers starts one screen with an intent built on the base context and
		  // no extras.
		  Intent settingsActivity = new Intent(getBaseContext(),
		        Preferences.class);
		    startActivity(settingsActivity);
	  }
	  
	  public void showFavoriteActivity() {
		  Intent favoriteActivity = new Intent(getBaseContext(),
		        ListaFavorite.class);
		    startActivity(favoriteActivity);
	  }
	  
	  public void showCategoriiActivity() {
		  Intent categoriiActivity = new Intent(getBaseContext(),
		        ListaCategorii.class);
		   startActivity(categoriiActivity);
	  }
	  
	  public void showAlertWindow() {
		  // The about dialog shows fixed text, and its Ok listener is empty, so tapping it only
		  // dismisses the dialog.
		  AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
          // set the message to display
          alertbox.setMessage("Developer: Autor Exemplu\n\n"
        		  +"Colaboratori transcriere imnuri:\n- Colaborator Unu\n- Colaborator Doi"
        		  +"\n- Colaborator Trei\n- Colaborator Patru\n- Colaborator Cinci\n- Colaborator \u0218ase");
          alertbox.setIcon(R.drawable.ic_launcher);
          alertbox.setTitle("Imnuri Cre\u015ftine AZ\u0218 (2.3.1)");
          // set a neutral button
          alertbox.setNeutralButton("Ok",
                  new DialogInterface.OnClickListener() {
                      // click listener on the alert box
                      public void onClick(
                              DialogInterface arg0, int arg1) {
                      }
                  });
          // display box
          alertbox.show();
	  }
	  
	  @Override
	  public void onBackPressed() {
		  AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
          // "Da" finishes the activity and closes the database, and "Nu" only dismisses the
          // dialog.
          alertbox.setMessage("Parasi\u0163i aplica\u0163ia?");
          alertbox.setIcon(R.drawable.exclamation);
          alertbox.setTitle("Notificare");
          // set a neutral button
          alertbox.setNeutralButton("Da",
                  new DialogInterface.OnClickListener() {
                      // click listener on the alert box
                      public void onClick(DialogInterface arg0, int arg1) {
                  		  ListaMelodii.this.finish();
                  		  db.close();
                      }
                  });
          alertbox.setNegativeButton("Nu",
                  new DialogInterface.OnClickListener() {
                      // click listener on the alert box
                      public void onClick(DialogInterface arg0, int arg1) {
                      }
                  });
          // display box
          alertbox.show();
	  }
	  
	  
}
