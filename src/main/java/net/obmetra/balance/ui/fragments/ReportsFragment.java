/*
 * Lists report files from the reports folder in a multi-choice list and lets the user send, open
 * or delete the checked ones through a contextual action mode. A background GetReports task
 * gathers files of two report extensions and installs a new ReportsAdapter when done. update
 * starts that task, and workTask keeps the last one so lifecycle callbacks can avoid a second
 * listing or cancel a running one. Item clicks count the checked rows and start, refresh or end
 * the action mode held in am. Deletion runs in another background task, which then reloads the
 * list, ends the action mode and reports which files were removed.
 */
package net.obmetra.balance.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalanceApp;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;

public class ReportsFragment extends ListFragment {
	
	/**
	 * Not assigned here: ReportsFragment_ sets it in init_ before onCreate, and GetReports reads
	 * it on a background thread.
	 */
	FileManager fileManager;

    /**
     * Current contextual action mode, or null when none is shown. Click handling and the delete
     * task finish it and reset it to null, and onDestroyActionMode clears it when the user closes
     * the mode.
     */
    private ActionMode am;
    /**
     * Listing task last started by update. It is null before the first listing and after onStop
     * cancels a running one. A finished task is not cleared, so afterViews and onStart also check
     * whether an adapter is set.
     */
    private GetReports workTask;

	/**
	 * Shows each file of a fixed list by its name. The list is kept by reference, so a reload
	 * builds a new adapter instead of changing this one.
	 */
	private class ReportsAdapter extends BaseAdapter {

		private List<File> reports;

		public ReportsAdapter(List<File> reports) {
			this.reports = reports;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a row is inflated only when the list has none to reuse. The row
			// layout's root must be a TextView, as the cast below assumes.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.report_list_item, null);
			}

			TextView nametxt = (TextView) convertView;
			nametxt.setText(getItem(position).getName());

			return convertView;
		}

		@Override
		public int getCount() {
			return reports.size();
		}

		@Override
		public File getItem(int position) {
			return reports.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are unique within one adapter but change when
			// the list is reloaded.
			return position;
		}

		public List<File> getReports() {
			return reports;
		}
	}

    /**
     * Builds the contextual menu: both menu groups when the mode is created, then on each
     * invalidate the delete group, plus the second group only when exactly one row is checked.
     */
    private class ActionModeAdapter implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater mi = new MenuInflater(getActivity());
            // Clearing first keeps repeated inflation from duplicating items.
            menu.clear();

            mi.inflate(R.menu.reports_delete, menu);
            mi.inflate(R.menu.reports_other, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Checked rows are counted the same way as in the item click listener. For example,
            // with 2 rows checked only the delete group is left.
            int items = getListView().getCheckItemIds().length;
            MenuInflater mi = new MenuInflater(getActivity());
            menu.clear();

            mi.inflate(R.menu.reports_delete, menu);

            if (items == 1) {
                mi.inflate(R.menu.reports_other, menu);
            }

            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            // Delegates to the fragment's handler, whose result tells the action mode whether the
            // item was handled.
            return onMenuItemClick(menuItem);
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Unchecks all rows and redraws them, so no stale check marks remain after the mode
            // closes, whether the user closed it or finish was called.
            getListView().clearChoices();
            ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            am = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it workTask, the adapter and am, across configuration
        // changes, so a finished listing is not repeated after a rotation.
        setRetainInstance(true);
    }

	/**
	 * Runs once the view exists. It starts a listing only when none was started and no adapter is
	 * set, then makes the list multi-choice and ties the action mode to the number of checked
	 * rows.
	 */
	void afterViews() {
		setEmptyText(getString(R.string.reports_list_empty));

		if (workTask == null) {
			if (getListAdapter() == null) {
				update();
			}
		}
		
		//Register listener
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's check state has already toggled when this runs, so the count
				// includes this click. For example, checking a first row gives 1 and starts the
				// mode, and unchecking the last one gives 0 and ends it.
				int items = getListView().getCheckItemIds().length;
				
				switch (items) {
				case 0:
					if (am != null) {
						am.finish();
						am = null;
					}
					break;
				case 1:
					if (am == null) {
						am = ((SherlockFragmentActivity) getActivity()).startActionMode(new ActionModeAdapter());
					} else {
						// When the mode is already open, invalidate rebuilds the menu through
						// onPrepareActionMode. For example, going from 2 checked rows back to 1
						// brings the second group back.
						am.invalidate();
					}
					break;
				default:
					if (am != null) {
						am.invalidate();
					}
					break;
				}
				
			}
		});
		
	}

	@Override
	public void onStart() {
		super.onStart();
		// A listing cancelled in onStop starts again when the screen returns with its view.
		if (workTask == null && getListAdapter() == null)
			update();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		// Only a running listing is cancelled. The field is cleared so that a fresh listing starts
		// when the screen returns and no adapter was set yet.
		if (workTask != null && workTask.getStatus() == AsyncTask.Status.RUNNING) {
			workTask.cancel(true);
			workTask = null;
		}
	}
	
	/**
	 * Replaces workTask with a fresh listing; any previous task object is not cancelled here.
	 */
	private void update() {
		workTask = new GetReports();
		workTask.execute();
	}
	
	/**
	 * Runs the chosen action on the checked rows and returns false for item ids it does not
	 * handle.
	 */
	private boolean onMenuItemClick(MenuItem menuItem) {
		boolean result = false;
		
		// Works on a clone so the loops below can remove entries without touching the list's own
		// check state.
		SparseBooleanArray sba = getListView().getCheckedItemPositions().clone();
		
		switch (menuItem.getItemId()) {
		case R.id.rep_send_action: {
            List<Uri> uris = new ArrayList<Uri>();

			// Takes the checked entries one at a time: indexOfValue finds the next true entry, and
			// deleting it by key moves the loop on until no true entry is left. Entries stored as
			// false, from rows checked and then unchecked, are skipped.
			while (true) {
				int i = sba.indexOfValue(true);
				if (i < 0) {
					break;
				}

				int position = sba.keyAt(i);
				File report = ((File) getListAdapter().getItem(position));

                // Files are shared through the FileProvider whose authority is the package name
                // plus ".provider". getUriForFile throws if the file lies outside the paths that
                // provider exposes.
                Uri uri = FileProvider
                        .getUriForFile(
                                BalanceApp.getAppContext(),
                                BalanceApp.getAppContext().getPackageName() + ".provider",
                                report);

                uris.add(uri);

				sba.delete(position);
			}

            // All checked reports travel in one intent as a list of stream URIs, and the chooser
            // lets the user pick the receiving app.
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("vnd.android.cursor.dir/email");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>)(uris));
            startActivity(Intent.createChooser(send, null));

			result = true;
			break;
		}
        case R.id.rep_open_action: {
            // Reads the live checked positions and takes the first true entry as the report to
            // open.
            int i = getListView().getCheckedItemPositions().indexOfValue(true);
            int position = getListView().getCheckedItemPositions().keyAt(i);
            File report = ((File) getListAdapter().getItem(position));

            Uri uri = FileProvider
                    .getUriForFile(
                            BalanceApp.getAppContext(),
                            BalanceApp.getAppContext().getPackageName() + ".provider",
                            report);

            Intent open = new Intent(Intent.ACTION_VIEW);
            open.setData(uri);
            // The read grant lets the chosen viewer read the content URI.
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(open, null));

            result = true;
            break;
        }
		case R.id.rep_delete_action: {
            // The files to delete are collected first and their names joined for the question, for
            // example "a.xls, b.xlsx?". Nothing is removed until the user confirms.
            final List<File> files = new ArrayList<File>(getListAdapter().getCount());
            StringBuilder sb = new StringBuilder();

            while (true) {
                int i = sba.indexOfValue(true);
                if (i < 0) {
                    break;
                }

                int position = sba.keyAt(i);
                files.add(((File) getListAdapter().getItem(position)));
                if (sb.length() > 0) {
                    sb.append(", ");
                }

                sb.append(files.get(files.size() - 1).getName());

                sba.delete(position);
            }

			sb.append("?");

			AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
			ad.setMessage(String.format("%s %s", getString(R.string.reports_remove_question), sb.toString()));
			ad.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Removal runs only on the positive button. Cancel just closes the dialog and
					// leaves the action mode open.
					removeFiles(files);
				}
			});
			ad.setNegativeButton(android.R.string.cancel, null);
			ad.show();

			result = true;
			break;
		}
		}
		
		return result;
	}

	/**
	 * Shows a progress dialog that cannot be cancelled and deletes the files off the main thread.
	 * Back on the main thread it reloads the list, closes the action mode and the progress dialog,
	 * and reports the outcome.
	 */
	private void removeFiles(final List<File> files) {
		final ProgressDialog pd = new ProgressDialog(getActivity());
		pd.setCancelable(false);
		pd.show();
		
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			
			// Message built in the background and shown in onPostExecute. For two deleted files
			// and one failure it reads: "a, b", then the deleted text, then the not-deleted text,
			// " c" and a period.
			StringBuilder sb = new StringBuilder();
			List<File> deleted = new ArrayList<File>();
			List<File> error = new ArrayList<File>();
			
			@Override
			protected Void doInBackground(Void... params) {
				for (File p : files) {
					if (p.delete()) {
						deleted.add(p);
					} else {
						error.add(p);
					}
				}
				
				if (deleted.size() > 0) {
					for (File f : deleted) {
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(f.getName());
					}
				}
				
				if (sb.length() > 0) {
					sb.append(" ").append(getString(R.string.reports_files_deleted));
				}
				
				if (error.size() > 0) {
					if (sb.length() > 0) {
						sb.append(" ");
					}
					
					sb.append(getString(R.string.reports_files_not_deleted)).append(" ");
					
					for (File f : error) {
						// Compares references with the first failed file, so only the first name
						// goes without a leading comma.
						if (f != error.get(0)) {
							sb.append(", ");
						}
						sb.append(f.getName());
					}
					
					sb.append(".");
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Reloads the list so the deleted files disappear. The new adapter replaces the
				// old one when that listing ends.
				update();
				
				am.finish();
				am = null;
				
				// The dialog's window is gone when the screen was turned meanwhile.
				if (pd.getWindow().getDecorView().isAttachedToWindow())
					pd.cancel();
				
				AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
				ad.setMessage(sb.toString());
				ad.setPositiveButton(android.R.string.ok, null);
				ad.show();
			}			
		};
		
		task.execute();
	}
	
	/**
	 * Collects the files of both report extensions from the reports folder in the background, with
	 * the first kind listed before the second, and installs them on the main thread.
	 */
	private class GetReports extends AsyncTask<Void, Void, Void> {
		
		private List<File> files;
        private List<File> filesXLS;
        private List<File> filesXLSX;

		@Override
		protected Void doInBackground(Void... params) {
			files = new ArrayList<File>();

            //Excel 97-2003 (*.xls)
            filesXLS = fileManager.getFiles(FileManager.REPORT_EXT, FileManager.REPORTS_FOLDER);

            //Excel XLSX (*.xlsx)
            filesXLSX = fileManager.getFiles(FileManager.REPORT_EXT_XLSX, FileManager.REPORTS_FOLDER);

            files.addAll(filesXLS);
            files.addAll(filesXLSX);

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A new adapter is made for each listing; ListFragment also switches from the empty
			// text to the list once an adapter is set.
			setListAdapter(new ReportsAdapter(files));
			((BaseAdapter)getListAdapter()).notifyDataSetChanged();
		}
	}

}
