/*
 * Builds the tag screen before each test and drives it through its dialogs: the add button or a
 * row click opens a dialog, enter() types text and presses OK, and tags() reads back what was
 * stored. Each dialog step idles the main looper first, because the next dialog is fetched as
 * Robolectric's latest one.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;


import net.obmetra.balance.activity.TagSymbols_;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The tags screen: the tag list the save dialog offers. */
public class TagsTest extends AppTest {

	TagSymbols_ screen;
	ListView list;

	@Before
	public void start() {
		screen = Robolectric.buildActivity(TagSymbols_.class).setup().get();
		list = (ListView) screen.findViewById(R.id.tag_symbols_list);
	}

	AlertDialog dialog() {
		// Idling first lets the dialog opened by the previous click be shown before it is fetched
		// as the latest.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types text into the tag dialog and presses OK. */
	AlertDialog enter(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.tag_symbols_dlg_text)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	void click(int position) {
		// The row view comes from the adapter, not from the list's children, and the position
		// doubles as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	String tags() {
		// The stored tags form a JSON array string, e.g. ["Cellar","Roof"], in list order.
		return TagsHelper_.getInstance_(screen).prefs.tags().get();
	}

	@Test
	public void addsRenamesAndDeletesTags() {
		screen.findViewById(R.id.tag_symbols_btn_add).performClick();
		enter("Boiler room");
		screen.findViewById(R.id.tag_symbols_btn_add).performClick();
		enter("Roof");
		assertEquals(2, list.getAdapter().getCount());

		// Clicking an existing row reopens the dialog for that tag, and OK renames it in place:
		// "Boiler room" at index 0 becomes "Cellar" while "Roof" stays second.
		click(0);
		enter("Cellar");
		assertEquals("[\"Cellar\",\"Roof\"]", tags());

		click(1);
		// The neutral button asks to delete, the positive button of the following confirmation
		// dialog deletes, and the last dialog() only idles so that the removal has landed.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog();
		assertEquals("[\"Cellar\"]", tags());
		assertEquals("Cellar", list.getAdapter().getItem(0));
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void refusesAnEmptyTag() {
		screen.findViewById(R.id.tag_symbols_btn_add).performClick();
		// Whitespace-only text is refused with a toast, and the dialog stays open with no row
		// added.
		AlertDialog d = enter("  ");

		assertEquals(screen.getString(R.string.empty_category), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(0, list.getAdapter().getCount());
	}
}
