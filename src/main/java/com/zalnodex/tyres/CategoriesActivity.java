/*
 * Start screen offering three searches: each onSearch handler opens the tyre, pad or chain search
 * activity, and the options menu opens settings. The handlers take a View so they can serve as
 * click handlers for buttons.
 */
package com.zalnodex.tyres;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class CategoriesActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_categories, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings entry is handled here; any other item is passed to the superclass.
		switch( item.getItemId() ) {
		case R.id.menu_settings:
			 Intent next = new Intent(this, SettingsActivity.class);
			 startActivity(next);
			 break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onSearchTyres(View view) {
		startActivity(new Intent(this, TyreSearchActivity.class));
	}
	
	public void onSearchPads(View view) {
		startActivity(new Intent(this, PadSearchActivity.class));
	}
	
	public void onSearchChain(View view) {
		startActivity(new Intent(this, ChainSearchActivity.class));
	}
}
