/*
 * Keeps a list of tag strings stored as JSON in preferences and notifies an ArrayAdapter when the
 * list changes. init must run first, because it sets the adapter that load and save notify and
 * then loads the list. Every change writes the whole list back.
 */
package net.obmetra.balance;

import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

public class TagsHelper {
	
	ArrayAdapter<String> subscriber;
	
	BalancePrefs_ prefs;
	
	Gson json = new GsonBuilder().create();
	
	List<String> tags = new ArrayList<String>();
	
	public void init(ArrayAdapter<String> s) {
		this.subscriber = s;
		load();
	}

	/**
	 * A tag already in the list is ignored and nothing is saved; set makes no such check.
	 */
	public void add(String tag) {
		if (tags.contains(tag))
			return;
		tags.add(tag);
		save();
	}

	public String get(int pos) {
		return tags.get(pos);
	}

	public void set(int pos, String tag) {
		tags.set(pos, tag);
		save();
	}

	public String remove(int pos) {
		String removed = tags.remove(pos);
		save();
		return removed;
	}

	@SuppressWarnings("unchecked")
	void load() {
		// The JSON is read back as an ArrayList. When Gson returns null, the list stays empty.
		ArrayList<String> tmp = (ArrayList<String>) json.fromJson(prefs.tags().get(), tags.getClass());
		tags.clear();
		if (tmp != null)
			tags.addAll(tmp);
		subscriber.notifyDataSetChanged();
	}
	
	public List<String> getAll() {
		return tags;
	}
	
	void save() {
		prefs.edit().tags().put(json.toJson(tags)).apply();
		subscriber.notifyDataSetChanged();
	}
	
}
