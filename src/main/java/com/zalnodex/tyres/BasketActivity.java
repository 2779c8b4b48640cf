/*
 * Shows the shared basket in a list, lets the user drag a row onto the trash menu entry to take
 * one unit away, and places the order over HTTP. The basket is static, so every instance of this
 * screen and every caller of basket() sees the same contents. Buying builds a GET URL from the
 * basket query and the login query, PlaceOrderTask fetches it off the UI thread, and postResults
 * then either notifies and clears the basket or shows an error dialog. Each basket change is
 * followed by a fresh adapter because Basket.adapter snapshots the items.
 */
package com.zalnodex.tyres;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.net.HttpURLConnection;
import java.net.URL;

public class BasketActivity extends SherlockActivity {
	private static final String buyUrl = "/trade/jsonorder.jsp"; 
	private static Basket basket = new Basket();
	ListAdapter list;
	Menu myMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Sherlock___Theme_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basket);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		ListView view = (ListView) findViewById(R.id.list_basket);
		// The adapter copies the basket's items at this moment, so later changes appear only once
		// a new adapter is set.
		list = basket.adapter(); 
		view.setAdapter(list);
		registerTouchDrag(view);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		myMenu = menu;
		getSupportMenuInflater().inflate(R.menu.activity_basket, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch( item.getItemId() ) {
		case  android.R.id.home:
			finish();
			break;
		case R.id.menu_settings:
			 Intent next = new Intent(this, SettingsActivity.class);
			 startActivity(next);
			 break;
		case R.id.menu_buy:
			buy();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// dragging an item onto the trash menu entry removes one of it from the basket
	private void registerTouchDrag(ListView view) {
		View.OnTouchListener listener = new DragDropBase(this) {
			Item dragitem = null;
			@Override public View getSourceInfo(View v, MotionEvent  me) {
				View itemview = null;
				ListView lv =  (ListView) v;
				// pointToPosition gives -1 when the touch is not on a row; getChildAt wants the
				// index among visible children, hence subtracting the first visible position.
				int idx = lv.pointToPosition( (int)me.getX(), (int)me.getY());
				if( -1 != idx ) {
					itemview = lv.getChildAt(idx - lv.getFirstVisiblePosition());
					dragitem = (Item) lv.getAdapter().getItem(idx);
					// Rows whose item ID is zero or less cannot be dragged, so no floating copy is
					// made for them.
					if( dragitem.getID() <= 0)
						itemview = null;
				}
				return itemview;
			}

			@Override public boolean onUp(View v, MotionEvent  me) {
				// The base class removes the floating view and returns true only if a drag was in
				// progress.
				boolean result = super.onUp(v, me);
				if( result ) {
					if( null != dragitem ) {
						// Raw coordinates are used because contains tests against the trash
						// entry's bounds on the screen.
						if( contains(findViewById(R.id.menu_trash),(int)me.getRawX(), (int)me.getRawY()) ) {
							BasketActivity.basket().remove(dragitem, 1);
							((ListView)v).setAdapter(BasketActivity.basket.adapter());
						}
					}
				}
				// Cleared after every release so a later touch cannot act on a stale item.
				dragitem = null;
				return result;
			}
			
			@Override public boolean onCancel(View v, MotionEvent  me) {
				dragitem = null;
				return super.onCancel(v, me);
			}		
		};
		view.setOnTouchListener(listener);
	}
	
	private void synchBasketView() {
		((ListView) findViewById(R.id.list_basket)).setAdapter(basket.adapter());
	}

	private void buy() {
		String url = "http://www.tyre-trade.example" +buyUrl + "?"+ basket.query()+"&"+TyreSearchActivity.loginquery(this);
		 
		new PlaceOrderTask().execute(url);
	}


	private Integer downloadUrl(String myurl){
		int responseCode = 0;
		try {
			URL url = new URL(myurl); 
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.connect();
			// Any exception, a failed connection included, leaves the code at 0, which postResults
			// treats as a failure and shows as the dialog title.
			responseCode =  conn.getResponseCode();
			conn.disconnect();
		} catch(Exception e){}
		return responseCode;
	}

	private void postResults(int responseCode){
		if( HttpURLConnection.HTTP_OK ==  responseCode ) {
			onSuccess();
		} else {
			error(Integer.toString(responseCode),"Sorry but I was unable to place your order at this time, Please phone us to place your order, you can tell us how rubbish this is at the same time!");
		}
	}

	// Sends the order request away from the main UI thread and reports the HTTP response code.
	private class PlaceOrderTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... url) {
			// Runs on a background thread; onPostExecute then hands the code to postResults on the
			// UI thread.
			return downloadUrl(url[0]);
		}
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(Integer result) {
			postResults(result);
		}
	}

	private final void error(String title, String msg) {
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title);
		dlgAlert.setMessage(msg);
		dlgAlert.setCancelable(true);

		dlgAlert.create().show();
	}

	private final void onSuccess() {
		String title = "Tyre Buyer Order Placed";
		// The summary is taken before basket.clear below; taken afterwards it would describe an
		// empty basket.
		String content = basket.toString()+" ex VAT & carriage";
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(getApplicationContext());
		mBuilder.setSmallIcon(R.drawable.ic_launcher);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(content);
		Notification n = mBuilder.build();
		NotificationManager nmgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification ID 0 is used for every order, so a new order replaces the previous
		// notification.
		nmgr.notify(0, n);
		basket.clear();
		synchBasketView();
		error(title, content);
	}
	
	public static Basket basket() {return basket;}
}
