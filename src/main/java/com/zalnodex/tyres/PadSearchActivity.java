/*
 * Search screen for pads by bike: the options menu leads to settings or the basket and home closes
 * it. onFind sends the user to settings when the stored username or password is missing or empty,
 * and otherwise opens ResultsActivity with the catalogue path and the query built by query().
 */
package com.zalnodex.tyres;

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

public class PadSearchActivity extends SherlockActivity {
	public static final String searchUrl = "/trade/catalogue/jsonitems.jsp";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and the layout so the action bar is built with
		// it.
		this.setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_padsearch);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The keyboard is shown as the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_padsearch, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent next;
		switch(item.getItemId()) {
		case android.R.id.home :
			finish();
			break;
		case R.id.menu_settings :
			next = new Intent(this, SettingsActivity.class);
			startActivity(next);
			break;
		case R.id.menu_basket:
			next = new Intent(this, BasketActivity.class);
			startActivity(next);
			break;
		default :
			// Other items go to the superclass, whose result is returned.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void onFind(View view) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String username = sharedPref.getString("pref_username", null);
		String password = sharedPref.getString("pref_password", null);
		// Both credentials must be non-empty; otherwise settings opens instead of a search.
		if((username == null) || (password == null)
			|| (username.length() <= 0) || (password.length() <= 0)) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);
		}
		else {
			Intent i = new Intent(this, ResultsActivity.class);
			i.putExtra("page", searchUrl);
			i.putExtra("query", query());
			startActivity(i);
		}
	}
	
	public String query() {
		String bike = ((EditText)findViewById(R.id.input_bike)).getText().toString();
		// The name filter is already percent-escaped; the bike text goes through URLEncoder, so
		// Street 600 becomes Street+600.
		return "name=SBS%20PAD" + "&bike=" + URLEncoder.encode(bike);
	}

}
