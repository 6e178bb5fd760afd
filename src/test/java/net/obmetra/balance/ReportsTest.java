/*
 * Runs the reports screen on a real directory that holds three report files and one .xdat. It
 * checks the listing, then opens, sends and deletes checked rows. start() points external storage
 * at the right root and clears FileProvider's cached roots, so the content URIs match PROVIDED. It
 * also makes AsyncTask run inline, so listing and deletion finish within idle(). act() checks rows
 * by tapping them, then fires an item of the fragment's action mode, which it reads from the
 * private field am.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.support.v4.content.FileProvider;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import net.obmetra.balance.activity.Reports_;
import net.obmetra.balance.ui.fragments.ReportsFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The reports screen: lists ValveData/Reports and opens, sends and deletes the checked reports. */
public class ReportsTest extends AppTest {

	/**
	 * The asserts append a file name to this to get the URI of a file in the reports directory.
	 */
	static final String PROVIDED = "content://net.obmetra.balance.provider/external/Android/data/net.obmetra.balance/ValveData/Reports/";

	Reports_ reports;
	ListView list;
	File dir;

	@Before
	public void start() throws Exception {
		// Three levels above the app's files dir is the storage root, so the provider's paths
		// start with Android/data/<package>, as PROVIDED expects.
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// as on a device the app's files lie on the external storage (Robolectric keeps them apart)
		ShadowEnvironment.setExternalStorageDirectory(files.getParentFile().getParentFile().getParentFile().toPath());
		// a new process: FileProvider keeps the roots of the first call (those of another test's storage)
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		dir = new File(files, "ValveData/Reports");
		dir.mkdirs();
		// Only the .xls and .xlsx files count as reports: the listing expects 3 rows.
		for (String name : new String[] { "SiteA.xls", "SiteB.xls", "SiteA.xlsx", "SiteA_run1.xdat" }) {
			new File(dir, name).createNewFile();
		}
		// the listing and the deletion run at once in AsyncTask.execute, their results on the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		reports = Robolectric.buildActivity(Reports_.class).setup().get();
		idle();
		list = ((ListFragment) reports.getSupportFragmentManager().findFragmentByTag("reports")).getListView();
	}

	String name(int position) {
		// A null convertView makes the adapter build a fresh row; each row is a TextView.
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	/** Checks the rows at these positions as a tap does, then picks the action mode item. */
	void act(int action, int... positions) throws Exception {
		for (int p : positions) {
			list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
		}
		Field f = ReportsFragment.class.getDeclaredField("am");
		f.setAccessible(true);
		ActionMode am = (ActionMode) f.get(reports.getSupportFragmentManager().findFragmentByTag("reports"));
		// performIdentifierAction returns false when no item handles the id, so a missing action
		// fails here.
		assertTrue(am.getMenu().performIdentifierAction(action, 0));
		idle();
	}

	@Test
	public void listsTheReports() {
		assertEquals(3, list.getAdapter().getCount());
		// The two .xls files may come in either order; the failure message shows both names.
		assertTrue(name(0) + name(1), name(0).endsWith(".xls") && name(1).endsWith(".xls"));
		assertEquals("SiteA.xlsx", name(2));
	}

	@Test
	public void opensTheCheckedReportThroughTheProvider() throws Exception {
		act(R.id.rep_open_action, 2);
		// The started activity is a chooser that wraps the real intent under EXTRA_INTENT.
		Intent open = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(PROVIDED + "SiteA.xlsx", open.getData().toString());
	}

	@Test
	public void sendsTheCheckedReportThroughTheProvider() throws Exception {
		act(R.id.rep_send_action, 2);
		Intent send = shadowOf(reports).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// A single checked report is still sent with ACTION_SEND_MULTIPLE.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(PROVIDED + "SiteA.xlsx", uris.get(0).toString());
	}

	@Test
	public void deletesTheCheckedReports() throws Exception {
		// Rows 0 and 2 are one .xls file and SiteA.xlsx.
		act(R.id.rep_delete_action, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertFalse(new File(dir, "SiteA.xlsx").exists());
		assertEquals(1, list.getAdapter().getCount());
		// Which .xls remains depends on the listing order, so the row's own name is checked on
		// disk.
		assertTrue(new File(dir, name(0)).exists());
	}
}
