/*
 * Turns the downloaded text, one Item per line, into a list adapter, and inserts a
 * SectionHeaderItem whenever the section changes between consecutive items. For sections A, A, B
 * the rows are header A, item, item, header B, item. Headers are told apart from real items by an
 * id of zero or less. This test drives getAt, the view type and the row shading.
 */
package com.zalnodex.tyres;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * Converts the list of results to an adapter that parses out items with sections dividers
 *
 */
public class ResultsAdapter implements ListAdapter {

	/**
	 * Rows in display order, with headers mixed in, fixed once construction ends.
	 */
	private Item[] items;
 
	/**
	 * Parse results and add sections
	 * 
	 * @param customformat
	 * @throws IOException
	 */
	public ResultsAdapter(String customformat) throws IOException {

		LineNumberReader lnr = new LineNumberReader(new StringReader(
				customformat));
		ArrayList<Item> array = new ArrayList<Item>();
		String lastSection = null;

		while (true) {
			String line = lnr.readLine();
			// The first blank line ends parsing; any lines after it are ignored.
			if (line==null || line.length()<=0)
				break;
			try {
				Item i = new Item(line);
				// An item with no section gets no header and leaves lastSection unchanged, so a
				// later item in the same section as before gets no new header.
				if (i.getSection()!=null && (lastSection==null || !lastSection.equals(i.getSection()))) {
					lastSection = i.getSection();
					array.add(new SectionHeaderItem(lastSection));
				}
				array.add(i);
			} catch (Exception x) {
				// One bad line fails the whole adapter; only the cause's message is kept.
				throw new IOException(x.getMessage());
			}
		}
		items = array.toArray(new Item[array.size()]);
	}

	public ResultsAdapter(Item[] items) {
		this.items = items;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is enabled, so the ListView gives no click or selection; picking rows happens
		// through the activity's touch listener.
		return false;
	}

	/**
	 * Observers are not stored because the contents never change after construction.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item i = items[position];
		View result = i.getView(convertView, parent);
		// Parity counts headers too, so shading follows on-screen position; a real item at
		// position 3 is shaded, one at position 4 is not.
		if(position%2!=0 && i.getID()>0)
			result.setBackgroundColor(0xfff4f4f4);
		return result;
	}

	/**
	 * Get the item at a position. The sections are not valid items so return null
	 * for any of those (ids <= 0) 
	 * @param position
	 * @return an item or null if not an item
	 */
	public Item getAt(int position) {
		Item result = items[position];
		if(result.getID()<=0)
			result = null;
		return result;
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return items[position].getID();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public int getItemViewType(int position) {
		Item item = getAt(position);
		// 1 marks a real item and 0 a header, matching the two types declared in getViewTypeCount.
		return (item!=null) ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEmpty() {
		return getCount()<=0;
	}

	class SectionHeaderItem extends Item {
		public SectionHeaderItem(String section) {
			// The id of -1 is what getAt, getView and the drag listener test to treat this row as
			// a header.
			super(-1, 0, 0, section,section , null);
		}
		@Override
		public View getView(View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused.
			TextView section = new TextView(parent.getContext());
			section.setGravity(Gravity.CENTER);
			section.setTextColor(Color.WHITE);
			section.setBackgroundColor(0xffff7f00);
			section.setText(getSection());
			return section;
		}
	}
}
