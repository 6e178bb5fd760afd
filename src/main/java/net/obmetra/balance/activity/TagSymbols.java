package net.obmetra.balance.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper;
import net.obmetra.balance.activity.base.MenuProcessingActivity;

/**
 * The tag (category) list that the save dialog offers: add, rename and delete tags. TagsHelper
 * stores the list in the "tags" pref.
 */
public class TagSymbols extends MenuProcessingActivity {

	TagsHelper tags;

	ListView list;

	void afterViews() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.tag_symbols_list_item,
				R.id.tag_symbols_list_item_text, tags.getAll());
		list.setAdapter(adapter);
		// Loads the stored tags into the adapter's list and keeps the adapter notified of changes.
		tags.init(adapter);
	}

	void onAdd() {
		showTagDialog(R.string.tag_symbols_dlg_add_title, "", -1);
	}

	void onTagClicked(int position) {
		showTagDialog(R.string.category, tags.get(position), position);
	}

	/**
	 * Asks for a tag name. position -1 adds the name, otherwise it renames the tag at position
	 * and the dialog also offers to delete it. An empty name is refused and the dialog stays.
	 */
	private void showTagDialog(int title, String text, final int position) {
		View view = View.inflate(this, R.layout.tag_symbols_dlg_add, null);
		final EditText edit = (EditText) view.findViewById(R.id.tag_symbols_dlg_text);
		edit.setText(text);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(title)
			.setView(view)
			.setPositiveButton(R.string.btn_ok, null)
			.setNegativeButton(R.string.btn_cancel, null);
		if (position >= 0) {
			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					confirmDelete(position);
				}
			});
		}
		final AlertDialog dialog = builder.show();
		// Set after show so that a refused name does not close the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String tag = edit.getText().toString().trim();
				if (tag.isEmpty()) {
					Toast.makeText(TagSymbols.this, R.string.empty_category, Toast.LENGTH_SHORT).show();
					return;
				}
				if (position < 0) {
					tags.add(tag);
				} else {
					tags.set(position, tag);
				}
				dialog.dismiss();
			}
		});
	}

	private void confirmDelete(final int position) {
		new AlertDialog.Builder(this)
			.setTitle(tags.get(position))
			.setMessage(R.string.delete_question)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tags.remove(position);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
