package com.zalnodex.tyres;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.URLEncoder;

public class TyreSearchActivity extends SherlockActivity {

	public static final String charSet = "UTF-8";
	public static final String website = "http://www.tradeportal.example";
	public static final String tyreSearchUrl = "/trade/catalogue/jsonsearch.jsp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tyresearch);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_tyresearch, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_settings: {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_basket: {
			Intent intent = new Intent(this, BasketActivity.class);
			startActivity(intent);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Get the text from id
	 * 
	 * @param id
	 * @return the text of the field
	 */
	private String getEditText(int id) {
		return ((EditText) findViewById(id)).getText().toString();
	}

	/**
	 * On find pressed so lets try and start the search if logged in
	 * 
	 * @param v
	 */
	public void onFind(View v) {
		// Get the fields from the layout
		String tread = getEditText(R.id.input_tread);
		String profile = getEditText(R.id.input_profile);
		String section = getEditText(R.id.input_section);
		String diameter = getEditText(R.id.input_diameter);

		// Get username + password
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		String username = sharedPref.getString("pref_username", null);
		String password = sharedPref.getString("pref_password", null);

		// If username AND password se search, otherwise go to settings
		if (username != null && password != null && username.length() > 0
				&& password.length() > 0) {
			// Start a search
			Intent intent = new Intent(this, ResultsActivity.class);
			intent.putExtra("page", tyreSearchUrl);
			intent.putExtra("query", query(tread, profile, section, diameter));
			startActivity(intent);

		} else {
			// Go to the settIngs
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Append two parts of a query
	 * 
	 * @param sb
	 * @param s
	 */
	public void append(StringBuffer sb, String s) {
		if (sb.length() > 0)
			sb.append("&");
		sb.append(s);
	}

	/**
	 * Generate the search query
	 * 
	 * @param tread
	 * @param profile
	 * @param section
	 * @param diameter
	 * @return
	 */
	public String query(String tread, String profile, String section,
			String diameter) {
		final String name = "name=";
		StringBuffer sb = new StringBuffer();
		if (tread != null)
			append(sb, name + URLEncoder.encode(tread));
		if (profile != null)
			append(sb, name + URLEncoder.encode(profile));
		if (section != null)
			append(sb, name + URLEncoder.encode(section));
		if (diameter != null)
			append(sb, name + URLEncoder.encode(diameter));
		return sb.toString();
	}
	/**
	 * Append a login query
	 * 
	 * @param context
	 * @return
	 */
	public static String loginquery(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		String username = sharedPref.getString("pref_username", null);
		String password = sharedPref.getString("pref_password", null);
		return "username=" + URLEncoder.encode(username) + "&password="
				+ URLEncoder.encode(password);
	}

}
