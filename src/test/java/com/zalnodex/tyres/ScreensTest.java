/*
 * Drives the app's screens in Robolectric without the trade server. It clicks views and menu items
 * and checks which activity each one starts, reading the shadow's next started intent. It also
 * checks the page and query a search puts in the intent for ResultsActivity, that the settings
 * screen stores the login, and what the basket list shows. The basket is a static shared by the
 * screens, so it is emptied before each test. login writes the two preferences that the search
 * screens check before searching.
 */
package com.zalnodex.tyres;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void emptyBasket() {
		BasketActivity.basket().clear();
	}

	static void login(String username, String password) {
		// commit writes synchronously, so the next screen reads the new values; a null value
		// removes the key, so login(null, null) leaves no login.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("pref_username", username).putString("pref_password", password).commit();
	}

	static <T extends Activity> T start(Class<T> screen) {
		// setup runs the activity through create, start and resume, so its views and menu exist on
		// return.
		return Robolectric.buildActivity(screen).setup().get();
	}

	// the layout's n-th view; a negative n counts from the end
	static void click(Activity activity, int n) {
		// The first child of the content frame is the layout root. With 4 children, n = -1 gives
		// index 4 - 1 = 3, the last view.
		ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(n < 0 ? root.getChildCount() + n : n).performClick();
	}

	static Intent next(Activity activity) {
		// Each call takes and consumes the next started intent, so successive clicks are checked
		// in order.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void launcherOpensEachSearchAndSettings() {
		// The launcher's first three views open the tyre, pad and chain searches in that order.
		CategoriesActivity activity = start(CategoriesActivity.class);
		Class<?>[] searches = { TyreSearchActivity.class, PadSearchActivity.class, ChainSearchActivity.class };
		for( int i = 0; i < searches.length; ++i ) {
			click(activity, i);
			assertEquals(searches[i].getName(), next(activity).getComponent().getClassName());
		}
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
	}

	@Test
	public void settingsKeepTheLogin() {
		SettingsActivity activity = start(SettingsActivity.class);
		String[][] typed = { { "pref_username", "dealer" }, { "pref_password", "s3cret" } };
		for( int i = 0; i < typed.length; ++i ) {
			EditTextPreference field = (EditTextPreference) activity.findPreference(typed[i][0]);
			// Clicking position i opens the dialog of the i-th preference, which assumes username
			// comes first and password second in the screen. The positive button saves the text,
			// and idling the main looper lets the dialog's work finish.
			activity.getPreferenceScreen().onItemClick(null, null, i, 0);
			field.getEditText().setText(typed[i][1]);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("dealer", prefs.getString("pref_username", null));
		assertEquals("s3cret", prefs.getString("pref_password", null));
	}

	@Test
	public void findWithoutLoginOpensSettings() {
		Class<?>[] searches = { TyreSearchActivity.class, PadSearchActivity.class, ChainSearchActivity.class };
		for( Class<?> search : searches ) {
			// Both a missing login and an empty password send the find button, the layout's last
			// view, to settings.
			login(null, null);
			Activity activity = start(search.asSubclass(Activity.class));
			click(activity, -1);
			assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
			login("dealer", "");
			click(activity, -1);
			assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
		}
	}

	@Test
	public void tyreFindOpensResults() {
		login("dealer", "s3cret");
		TyreSearchActivity activity = start(TyreSearchActivity.class);
		type(activity, R.id.input_tread, "120");
		type(activity, R.id.input_profile, "70");
		type(activity, R.id.input_section, "Z R");
		type(activity, R.id.input_diameter, "17");
		click(activity, -1);
		Intent results = next(activity);
		assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("/trade/catalogue/jsonsearch.jsp", results.getStringExtra("page"));
		// The four fields become repeated name parameters in field order, and form encoding turns
		// "Z R" into "Z+R".
		assertEquals("name=120&name=70&name=Z+R&name=17", results.getStringExtra("query"));
	}

	@Test
	public void padAndChainFindOpenResults() {
		login("dealer", "s3cret");
		Object[][] searches = {
			{ PadSearchActivity.class, "CBR 600", "name=SBS%20PAD&bike=CBR+600" },
			{ ChainSearchActivity.class, "CBR", "manufacturerkey=(88,93)&bike%3C%3E=%27%25%3C%3C%25%27&bike=CBR" } };
		for( Object[] search : searches ) {
			Activity activity = start(((Class<?>) search[0]).asSubclass(Activity.class));
			type(activity, R.id.input_bike, (String) search[1]);
			click(activity, -1);
			Intent results = next(activity);
			assertEquals(ResultsActivity.class.getName(), results.getComponent().getClassName());
			assertEquals("/trade/catalogue/jsonitems.jsp", results.getStringExtra("page"));
			assertEquals(search[2], results.getStringExtra("query"));
		}
	}

	@Test
	public void basketListsItsItems() {
		BasketActivity.basket().add(new Item("7\t10\tChain lube"), 2);
		BasketActivity activity = start(BasketActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.list_basket);
		ViewGroup row = (ViewGroup) list.getAdapter().getView(0, null, list);
		assertEquals("Chain lube", ((TextView) row.getChildAt(0)).getText().toString());
		// With quantity 2, the row shows the count and the unit price of 10, not the total of 20.
		assertEquals("2x £10.00", ((TextView) row.getChildAt(1)).getText().toString());
	}

	@Test
	public void menusOfEveryScreenButTheFirst() {
		login("dealer", "s3cret");
		// The screens run with no active network.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
			.setActiveNetworkInfo(null);
		Class<?>[] screens = { TyreSearchActivity.class, PadSearchActivity.class, ChainSearchActivity.class,
			ResultsActivity.class, BasketActivity.class, SettingsActivity.class };
		// the first four have the basket item, all but the settings screen the settings item
		for( int i = 0; i < screens.length; ++i ) {
			Activity activity = start(screens[i].asSubclass(Activity.class));
			// Index 0 to 3 (the three searches and results) have the basket item, and indexes
			// below 5 have the settings item. Every screen must finish on home.
			if( i < 4 ) {
				shadowOf(activity).clickMenuItem(R.id.menu_basket);
				assertEquals(BasketActivity.class.getName(), next(activity).getComponent().getClassName());
			}
			if( i < 5 ) {
				shadowOf(activity).clickMenuItem(R.id.menu_settings);
				assertEquals(SettingsActivity.class.getName(), next(activity).getComponent().getClassName());
			}
			shadowOf(activity).clickMenuItem(android.R.id.home);
			// The screen's simple name is the failure message, so a failure names the screen.
			assertTrue(screens[i].getSimpleName(), activity.isFinishing());
		}
	}
}
