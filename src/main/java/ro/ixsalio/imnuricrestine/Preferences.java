package ro.ixsalio.imnuricrestine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stores its choices in the "IPref" preferences under swtema, swfull, nrcantare, titlucantare and
 * fontImn, which the other activities read.
 */
public class Preferences extends PreferenceActivity {
	private int swtema, nrcantare, fontimn, swfull;
	private CheckBoxPreference swt;
	static SharedPreferences settings;
	static SharedPreferences.Editor editor;
	boolean customTitleSupported;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		settings = getSharedPreferences("IPref", MODE_PRIVATE);
		editor = settings.edit();
		// read set value for theme
		swtema = settings.getInt("swtema", R.style.StyleImnuriLight);
		super.setTheme(swtema);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) //with API later then 11 call normal version
		{
		// This must come before setContentView, and the theme before super.onCreate.
		customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.prefs);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) //make this for versions < than API 11 using custom layout
		{
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.titlebar);
		}
		TextView myTitleText = findViewById(R.id.myTitle);
		if (myTitleText != null) {
			myTitleText.setText("Setări");
		}
		}

		// activity sets its own layout of fullscreen or not
		swfull = settings.getInt("swfull", 0);
		if (swfull == 1) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else if (swfull == 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		swt = (CheckBoxPreference) findPreference("switchtema");
		// Any other stored theme leaves the checkbox default as it is.
		if (swtema == R.style.StyleImnuriLight) {
			swt.setDefaultValue(false);
		} else if (swtema == R.style.StyleImnuriBlack) {
			swt.setDefaultValue(true);
		}
		// listener for the checkbox to activate black theme
		swt.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The listener runs before the new state is applied, so isChecked still holds the
				// old state. Checked here means it is being unchecked, which selects the light
				// theme. newValue is not read.
				if (swt.isChecked()) {	
					editor.putInt("swtema", R.style.StyleImnuriLight);
					// Apply the edits!
					editor.commit();
				} else {
					editor.putInt("swtema", R.style.StyleImnuriBlack);
					editor.commit();
				}
				// Returning true lets the checkbox take its new state.
				return true;
			}

		});
		final CheckBoxPreference swf = (CheckBoxPreference) findPreference("switchfullscreen");
		if (swf != null) {
			if (swfull == 0) {
				swf.setDefaultValue(false);
			} else if (swfull == 1) {
				swf.setDefaultValue(true);
			}
			// listener for the checkbox to switch fullscreen
			swf.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					// As with the theme, checked here means fullscreen is being turned off, so 0
					// is stored.
					if (swf.isChecked()) {
						editor.putInt("swfull", 0); // Value to store
						// Apply the edits!
						editor.commit();
					} else {
						editor.putInt("swfull", 1); // Value to store
						// Apply the edits!
						editor.commit();
					}
					return true;
				}
			});
		}

		ListPreference fl = (ListPreference) findPreference("listaMFont");
		// call to retrive the font size from listpreference widget
		nrcantare = settings.getInt("nrcantare", Integer.parseInt(fl.getValue()
				.replace("fl", "")));
		// set the value for the lppreference widget based on previous saved value
		fl.setValue("fl" + nrcantare);

		// now save with listner to change value
		fl.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				//get only the number of fontsize that is text, for example fl12 will be only 12
				int continut = Integer.parseInt(newValue.toString().replace(
						"fl", ""));
				//put text and title and commit
				editor.putInt("nrcantare", continut); // Value to store
				// The title size always follows the number size.
				editor.putInt("titlucantare", continut); // Value to store
				editor.commit();
				return true;
			}
		});

		ListPreference fi = (ListPreference) findPreference("imnMFont");
		// call to retrive the font size from listpreference widget
		fontimn = settings.getInt("fontImn",
				Integer.parseInt(fi.getValue().replace("fi", "")));
		// set the value for the lppreference widget based on previous saved value
		fi.setValue("fi" + fontimn);
		// now save with listner to change value
		fi.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				//get only the number of fontsize that is text, for example fi12 will be only 12
				int continut = Integer.parseInt(newValue.toString().replace(
						"fi", ""));
				//put text and commit
				editor.putInt("fontImn", continut); // Valuetostore
				editor.commit();
				return true;
			}
		});
		// ok button returns to the song list
		Button salveaza = findViewById(R.id.ok);
		salveaza.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				Intent myintent = new Intent(Preferences.this,
						ListaMelodii.class);
				// CLEAR_TOP returns to an existing ListaMelodii and drops the activities above it.
				myintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(myintent);
				finish();
			}
		});

	}

	public void setariSalvate() {
		Toast.makeText(Preferences.this, "Setările au fost salvate",
				Toast.LENGTH_SHORT).show();
	}
	/**
	 * Back is ignored, so the OK button is the only way out of this screen.
	 */
	@Override
	public void onBackPressed() {
		//do nothing
	}

}
