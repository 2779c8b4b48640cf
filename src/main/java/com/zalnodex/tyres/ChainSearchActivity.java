/*
 * Chain search screen that reuses PadSearchActivity's behaviour but sets its own layout and menu
 * and builds its own search query.
 */
package com.zalnodex.tyres;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;

import java.net.URLEncoder;

public class ChainSearchActivity extends PadSearchActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so it replaces any layout the parent installed.
		setContentView(R.layout.activity_chainsearch);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_chainsearch, menu);
		return true;
	}

	@Override public String query() {
		String bike = ((EditText)findViewById(R.id.input_bike)).getText().toString(); 
		// Only the typed bike text comes from the user and it is URL-encoded; the other terms are
		// fixed.
		return "manufacturerkey=(88,93)&"+ URLEncoder.encode("bike<>")+"="+URLEncoder.encode("'%<<%'")+"&bike="+ URLEncoder.encode(bike);
	}

}
