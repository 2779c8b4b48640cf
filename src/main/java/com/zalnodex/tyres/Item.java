/*
 * Holds one catalogue line (id, price, quantity, display text, section) and builds its Android row
 * view. Items come from values or from a tab-separated line, and both paths end in init, which
 * folds the fitment into the text and counts its lines. getView combines getNameView and
 * getPriceView inside a RelativeLayout using the static layout params that all items share and
 * every constructor configures. Ordering and equality both go by id.
 */
package com.zalnodex.tyres;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class Item implements Comparable<Item> {
	private String text;
	private int quantity, lines;
	private double price;
	private long id;
	private String section;
	
	/**
	 * Shared by all items; addRule with the same verb just sets it again, so repeated constructor
	 * calls leave the same rules.
	 */
	public static RelativeLayout.LayoutParams quantityLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	public static RelativeLayout.LayoutParams priceLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	public static final DecimalFormat priceFormat = new DecimalFormat("0.00");
	
	
	public Item(long id, double price, int quantity, String text, String section, String fitment) {
		quantityLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		quantityLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		priceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		priceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		init(id, price, quantity, text, section, fitment);	
	}
	
	
	/**
	 * Expects id TAB price TAB text, optionally followed by TAB section and TAB fitment, and
	 * starts quantity at 0: 12, 39.99, Front pad, Brakes gives id 12, price 39.99, text Front pad,
	 * section Brakes, fitment null. With only three fields the text runs to the end of the line.
	 */
	public Item(String line) {
		quantityLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		quantityLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		priceLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		priceLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		int pp = line.indexOf('\t');
        int np = line.indexOf('\t', pp + 1);
        int bp = line.indexOf('\t', np + 1);
        int fp = bp > 0 ? line.indexOf('\t', bp + 1) : -1;
        init(Long.parseLong(line.substring(0, pp)),
             Double.parseDouble(line.substring(pp + 1, np)),
             0,
             line.substring(np + 1, bp > np ? bp : line.length()),
             bp > 0 ? line.substring(bp + 1, fp > bp ? fp : line.length()) : null,
             fp > 0 ? line.substring(fp + 1, line.length()) : null); // no quantity!
	}


	/**
	 * Appends the fitment after ", ", turns the first ", " into a newline plus tab, and sets lines
	 * to 1 plus the newline count: Pad, sintered with fitment rear becomes Pad, newline and tab,
	 * then sintered, rear, on 2 lines.
	 */
	public Item init(long id, double price, int quantity, String text, String section, String fitment) {
		if(fitment != null)
			text += ", " + fitment;
	    int div = text.indexOf(", ");
        this.text = (div >= 0 ? (text.substring(0, div) + "\n\t" + text.substring(div + 2)) : text);
        this.id = id;
        this.price = price;
		this.quantity = quantity;
		this.section = section;
		int pos = -1;
		this.lines = 1;
		while((pos = this.text.indexOf('\n', pos + 1)) >= 0)
			this.lines += 1;
		return this;
	}
	

	public String getText() {
		return text;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public double getPrice() {
		return price;
	}
	
	public long getID() {
		return id;
	}
	
	public int lines() {
		return lines;
	}
	
	public String getSection() {
		return section;
	}
	
	/**
	 * convertView is not reused; a fresh row is built on each call and tagged with the text.
	 */
	public View getView(View convertView, ViewGroup parent) {
		RelativeLayout view = new RelativeLayout(parent.getContext());
		view.setBackgroundColor(Color.WHITE);
		view.setTag(getText());
		view.addView(getNameView(view, getText(), lines()));
		view.addView(getPriceView(view, getPrice()));
		return view;
	}

	public View getQuantityView(View container, int quantity){
		TextView view = new TextView(container.getContext());
		// Shows for example 3x, placed by the shared left-aligned params.
		view.setText(Integer.toString(quantity) + "x ");
		view.setLayoutParams(quantityLayout);
		return view;
	}
	
	public View getNameView(View container, String name, int lines) {
		TextView view = new TextView(container.getContext());
		view.setLines(lines);
		view.setText(name);
		return view;
	}

	public View getPriceView(View container, double price) {
		// Prices above 0.005 show as a pound sign with two decimals, 39.9 giving £39.90; zero or
		// less shows CALL.
		return getPriceView(container, price > 0.005 ? "\u00A3" + priceFormat.format(price) : "CALL");
	}
	
	public View getPriceView(View container, String price) {
		TextView view = new TextView(container.getContext());
		view.setText(price);
		view.setLayoutParams(priceLayout);
		return view;
	}

	
	@Override
	public int compareTo(Item other) {
		// Orders by id, negative when this id is smaller.
		return (int)(id - other.id);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Items are equal when their ids are equal.
		return compareTo((Item)obj) == 0;
	}
	
}
