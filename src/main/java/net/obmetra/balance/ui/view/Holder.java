/*
 * Bundles a Spinner with the ArrayAdapter that feeds it, the list that backs that adapter, and a
 * separate list of doubles.
 */
package net.obmetra.balance.ui.view;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class Holder<T> {
	/**
	 * Index constants for the five valve attributes, from MANUFACTURER as 0 to KV as 4.
	 */
	public static class Type {
		public static int MANUFACTURER = 0;
		public static int MODEL = 1;
		public static int SIZE = 2;
		public static int POS = 3;
		public static int KV = 4;
	}

	public Spinner view;
	
	public List<T> list;
	public List<Double> doubles;
	public ArrayAdapter<T> adapter;

	public Holder(final Spinner view) {
		this.view = view;
		this.list = new ArrayList<T>();
		this.doubles = new ArrayList<Double>();
		// The adapter wraps this same list, so edits to list show up in the spinner once
		// notifyDataSetChanged is called.
		this.adapter = new ArrayAdapter<T>(view.getContext(), android.R.layout.simple_spinner_item, list);
		this.adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}	
}
