/*
 * Holds the items chosen for ordering, keyed by item ID, each with a quantity, and turns them into
 * totals, a list adapter and an order query string. add and remove look up entries through
 * ItemSet.find, a linear scan by ID, so one ID never has two entries. The adapter is built from an
 * array snapshot, so callers must ask for a new adapter after any change.
 */
package com.zalnodex.tyres;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.TreeSet;

public class Basket {
	public static final DecimalFormat priceFormat = new DecimalFormat("0.00");
	ItemSet items;
	
	public Basket() {
		clear();
	}
	
	public void  clear() {
		items = new ItemSet();
	}
	
	public void add(Item item, int count) {
		// An existing entry with this ID has its quantity raised; otherwise the passed Item object
		// itself is given the count and stored.
		Item current = items.find(item.getID());
		if( null != current ) {
			current.setQuantity(current.getQuantity() + count);
		} else {
			item.setQuantity(count);
			items.add(item);
		}
	}
	
	public boolean remove(Item item, int count) {
		boolean result = false;
		Item current = items.find(item.getID());
		if( null != current ) {
			current.setQuantity(current.getQuantity() - count);
			// Returns true only when the quantity falls to zero or less and the entry is dropped;
			// an unknown ID changes nothing and returns false.
			if( current.getQuantity() <= 0 ) {
				items.remove(current);
				result = true;
			}
		}
		return result;
	}
	
	public int itemcount() {
		int result = 0;
		for( Item c : items)
			result += c.getQuantity();
		return result;
	}
	
	public double total() {
		double result = 0.0d;
		for( Item c : items)
			result += c.getPrice() * c.getQuantity();
		return result;
	}
	
	public ListAdapter adapter() {
		final Item[] array = items.toArray(new Item[items.size()]);
		return new ResultsAdapter(array) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Item item = getAt(position);
				RelativeLayout view = new RelativeLayout(parent.getContext());
				view.setBackgroundColor(Color.WHITE);
				view.setTag(item.getText());
				view.addView(item.getNameView(view, item.getText(), item.lines()));
				// Priced items show e.g. "2x £12.50", or "£12.50" for a single one; a price of
				// 0.005 or less shows "CALL" instead.
				view.addView(item.getPriceView(view,  
					item.getPrice() > 0.005d ?
							(item.getQuantity() > 1 ? Integer.toString(item.getQuantity()) + "x " : "")
							+  "£"+priceFormat.format(item.getPrice()) : "CALL"
				));
				// shade every other row, but only for real items
				if( (0 != (position %2)) && (item.getID() > 0) )
					view.setBackgroundColor(0xFFF4F4F4);
				return view;
			}
		};
	}
	
	public String query() {
		StringBuffer result = new StringBuffer();
		for( Item c : items)
			result.append("&"+ c.getID() + "=" + c.getQuantity());
		
		// Each pair gets a leading "&" and the first is cut off, e.g. ID 5 ×2 and ID 9 ×1 give
		// "5=2&9=1"; an empty basket gives null.
		return result.length() > 0 ? result.substring(1) : null;
	}
	
	@Override
	public String toString() {
		return Integer.toString(itemcount()) + " @ £" + priceFormat.format(total());
	}
	
	class ItemSet extends TreeSet<Item> {
		Item find(long ID) {
			Iterator<Item> iter = iterator();
			Item c;
			while(iter.hasNext()) {
				c = iter.next();
				if( ID == c.getID() )
					return c; 
			}
			return null;
		}
	}
}
