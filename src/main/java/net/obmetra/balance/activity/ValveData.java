/*
 * Keeps one file list fragment under the tag FILES and at most one details fragment under DETAILS.
 * The bus delivers FileChosenEvent from the list only between onResume and onPause. A choice puts
 * the details into their own pane in landscape; in portrait it puts them over the list with a back
 * stack entry. afterViews rebuilds this arrangement after recreation. onDelete and delete act on
 * whichever file the details fragment holds.
 */
package net.obmetra.balance.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;
import net.obmetra.balance.ui.fragments.ValveDataDetailsFragment_;
import net.obmetra.balance.ui.fragments.ValveDataFilesFragment;
import net.obmetra.balance.ui.fragments.ValveDataFilesFragment_;

/**
 * The saved measurement files (not natives.ValveData): the list, and the chosen file's details
 * beside it in landscape or in its place in portrait, where Back returns to the list.
 */
public class ValveData extends NavigatableFragmentActivity {

	/**
	 * Fragment tags used to find the restored fragments again after the activity is recreated.
	 */
	static final String FILES = "files";
	static final String DETAILS = "details";

	/**
	 * Set by the ValveData_ subclass before onCreate.
	 */
	Bus bus;
	FileManager fileManager;
	ValveDataFilesFragment filesFragment;

	void afterViews() {
		FragmentManager fm = getSupportFragmentManager();
		// A restored list fragment is reused, so a rotation does not add a second one.
		filesFragment = (ValveDataFilesFragment) fm.findFragmentByTag(FILES);
		if (filesFragment == null) {
			filesFragment = ValveDataFilesFragment_.builder().build();
			fm.beginTransaction().add(R.id.valve_data_files_fragment, filesFragment, FILES).commit();
		}
		// After a rotation the details go back to the list in portrait; the landscape pane keeps
		// them.
		Fragment details = fm.findFragmentByTag(DETAILS);
		// A back stack entry exists only after a portrait choice; popping it brings the list back
		// into its container.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else if (details != null && !isLandscape()) {
			fm.beginTransaction().remove(details).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in front, so a choice made during a pause is not applied to a
		// stopped activity.
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void onFileChosen(ValveDataFilesFragment.FileChosenEvent event) {
		Fragment details = ValveDataDetailsFragment_.builder().filename(event.file).build();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (isLandscape()) {
			transaction.replace(R.id.valve_data_details_fragment, details, DETAILS);
		} else {
			transaction.replace(R.id.valve_data_files_fragment, details, DETAILS);
			// Only the portrait case goes on the back stack, so Back returns to the list;
			// landscape replacements just swap the pane.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Asks before deleting the file whose details are shown.
	 */
	void onDelete() {
		Fragment details = getSupportFragmentManager().findFragmentByTag(DETAILS);
		// With no details shown, the delete item does nothing.
		if (details == null) {
			return;
		}
		// The filename is read back from the fragment's arguments and kept final for the dialog
		// listener.
		final String filename = details.getArguments().getString(ValveDataDetailsFragment_.FILENAME_ARG);
		new AlertDialog.Builder(this)
				.setTitle(R.string.delete_question)
				.setMessage(filename)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(filename);
					}
				})
				.setNegativeButton(R.string.btn_cancel, null)
				.show();
	}

	void delete(String filename) {
		boolean removed = fileManager.remove(filename);
		Toast.makeText(this, removed ? R.string.file_removed : R.string.file_not_deleted, Toast.LENGTH_SHORT).show();
		if (removed) {
			FragmentManager fm = getSupportFragmentManager();
			// In portrait the details sit on the back stack and are popped; in landscape they are
			// removed from their pane.
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
			} else {
				fm.beginTransaction().remove(fm.findFragmentByTag(DETAILS)).commit();
			}
		}
		// The list refreshes even when removal failed.
		filesFragment.refresh();
	}
}
