/*
 * Shows the data files that fileManager describes as a two-line list of file name and date.
 * Tapping a row posts a FileChosenEvent with that row's file name on the bus. In landscape the
 * list keeps one row checked. bus and fileManager must be assigned before onActivityCreated, and
 * the subclass does this in onCreate.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.Map;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

public class ValveDataFilesFragment
		extends SherlockListFragment {

	Bus bus;

	FileManager fileManager;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built here rather than earlier because it needs the activity as its
		// context.
		refresh();

		if (this.getMain().isLandscape())
			getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// SimpleAdapter returns the row's map from the list given in refresh, so the cast matches
		// what refresh supplied.
		@SuppressWarnings("unchecked")
		Map<String, String> fileInfo = (Map<String, String>) l.getAdapter()
				.getItem(position);

		String filename = fileInfo.get(FileManager.FILENAME);

		bus.post(new FileChosenEvent(filename));
	}

	public static class FileChosenEvent {
		public final String file;

		public FileChosenEvent(String file) {
			super();
			this.file = file;
		}
	}

	 /**
	  * Builds a new adapter on each call, so the file list is read again; the FILENAME and DATE
	  * keys map to text1 and text2 in the same order.
	  */
	 public void refresh() {
		 setListAdapter(new SimpleAdapter(getActivity(),
				 fileManager.getDataFileDescriptions(),
				 R.layout.simple_list_item_activated_2,
				 new String[] { FileManager.FILENAME, FileManager.DATE },
				 new int[] {android.R.id.text1, android.R.id.text2 }));
	}

	private NavigatableFragmentActivity getMain() {
		// Throws ClassCastException if the fragment is hosted by any other activity type.
		return (NavigatableFragmentActivity) super.getActivity();
	}

}
