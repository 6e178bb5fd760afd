/*
 * Dialog that saves the current measurement under a file name, tag and remark, and can then build
 * an Excel report from a project's saved files. The hosting activity must supply the save
 * callback, which receives the entered values in onOk. afterViews fills the tag spinner and the
 * project suggestions and restores the last tag. When a set value is given, it locks the tag and
 * file name to that object's name. A report is built only after a successful save: each project
 * file is read, and an XLS and/or XLSX report is written as configured.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper;
import net.obmetra.balance.report.ExcelReportXLS;
import net.obmetra.balance.report.ExcelReportXLSX;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public class SaveAsDialogFragment extends SherlockDialogFragment {

	@Bean
	TagsHelper tags;
	
	@Bean
	FileManager fileManager;

	@Bean
	DataSerializer ds;

	@Bean
	Config cfg;

	@Pref
	BalancePrefs_ prefs;
	
	@ViewById(R.id.saveas_remark)
	EditText saveas_remark;
	
	@ViewById(R.id.saveas_tag_spinner)
	Spinner saveas_tag_spinner;
	
	@ViewById(R.id.saveas_tag_txt)
	EditText saveas_tag_txt;

	@ViewById(R.id.saveas_filename)
	EditText saveas_filename;

	@ViewById(R.id.saveas_layout)
	LinearLayout saveas_layout;

	@ViewById(R.id.directReportCheck)
	CheckBox directReportCheck;

	@ViewById(R.id.projectName)
	AutoCompleteTextView projectName;

	@ViewById(R.id.create_project_line)
	View create_project_line;
	
	/**
	 * Optional. When present, the tag and file name come from it and cannot be edited, and its id
	 * goes to the listener.
	 */
	@FragmentArg
	SetValueSensor setValue;

	/**
	 * Passed to the listener unchanged.
	 */
	@FragmentArg
	double setFlow;

	public interface ISaveListenerProvider {
		ISaveDialogListener getSaveListener();
	}
	
	public interface ISaveDialogListener {

        boolean onSave(String filename, String tag, String remark, String setValueId, double setFlow);

    }
	
	/**
	 * Taken from the activity in onAttach and called from onOk.
	 */
	ISaveDialogListener listener;
	private boolean isInitialization = false;
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The cast fails unless the activity implements ISaveListenerProvider. The exception is
		// rethrown with the activity named in the message.
		try {
			listener = ((ISaveListenerProvider)activity).getSaveListener();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + ISaveDialogListener.class.getSimpleName());
		}
		
		setStyle(STYLE_NO_TITLE, R.style.Theme_Balance_Dialog);
	}
	
	@AfterViews
	void afterViews() {
		Rect r = new Rect();
		getDialog().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		// Widens the dialog to 90% of the visible frame width, e.g. 648 px on a 720 px frame.
		saveas_layout.setMinimumWidth((int)(r.width() * 0.9));
		
		// The tags feed the tag spinner and the project name suggestions. The suggestions get their
		// own adapter: filtering by the typed project name would otherwise empty the spinner.
		ArrayAdapter<String> tagsAdapter= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tags.getAll());
		saveas_tag_spinner.setAdapter(tagsAdapter);
		projectName.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, tags.getAll()));
		
		tags.init(tagsAdapter);
		
		create_project_line.setVisibility(cfg.hasReports()? View.VISIBLE : View.GONE);

		String str = prefs.lastTag().get();
		if (!str.isEmpty()) {
			saveas_tag_txt.setText(str);
			
			// Selects the stored tag in the spinner only while it is still among the tags;
			// getPosition gives -1 otherwise.
			int pos = tagsAdapter.getPosition(str);
			if (pos != -1) {
				saveas_tag_spinner.setSelection(pos);
			}
		}
		
		if (setValue != null) {
			saveas_tag_spinner.setEnabled(false);
			saveas_tag_txt.setEnabled(false);
			saveas_filename.setEnabled(false);
			
			// Set after the restored tag, so the object's name replaces the last used tag.
			saveas_tag_txt.setText(setValue.getObject().getName());
			saveas_filename.setText(setValue.getObject().getName() + "_" + setValue.getId());
			projectName.setText(setValue.getObject().getName());
		} else {
			projectName.setText(getResources().getString(R.string.default_project_name));
			saveas_filename.setText(getResources().getString(R.string.default_file_name));
		}
		
		// The spinner's first selection after layout is its own: it does not overwrite a tag written
		// above, but fills an empty field.
		isInitialization = saveas_tag_txt.length() > 0;
		
		// The project name follows the report checkbox only when no set value was given.
		directReportCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (setValue == null) {
					projectName.setEnabled(isChecked);
				}
			}
		});
		
	}
	
	@ItemSelect(R.id.saveas_tag_spinner)
	void onExistingTag(boolean selected, String value) {
		// Deselection events are ignored, and so is the spinner's first selection over a written tag.
		if (!selected || isInitialization) {
			isInitialization = false;
			return;
		}

		saveas_tag_txt.setText(value);
	}
	
	/**
	 * Requires a project name when a report is asked for, and a file name that is not blank. After
	 * the listener reports a successful save, it either closes the dialog or first builds the
	 * project report.
	 */
	@Click(R.id.btnbar_btn_ok)
	void onOk() {
		String reportTag = null;
	
		boolean hasReport = directReportCheck.isChecked();
		if (hasReport) {
			String pn = projectName.getText().toString();
			if (pn.isEmpty()) {
				Toast.makeText(getActivity(), R.string.err_project_name, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		reportTag = saveas_tag_txt.getText().toString();
		
		String filename = saveas_filename.getText().toString();
		String pn = projectName.getText().toString();
		String saveName = filename;

		// Without a set value, the project name prefixes the file name, e.g. project "P1" and file
		// "run" give "P1_run".
		if (hasReport && setValue == null) {
			saveName = String.format("%s_%s", pn, filename);
		}

		// A name of only spaces, such as "  ", counts as empty.
		if (!filename.isEmpty() && !filename.replace(" ", "").isEmpty()) {
			//Add tag
			tags.add(reportTag);
			prefs.lastTag().put(reportTag);
		
			if (listener.onSave(saveName, saveas_tag_txt.getText().toString(), saveas_remark.getText().toString(), setValue == null? "" : setValue.getId(), setFlow)) {
				// Without a report, the dialog closes right after a successful save. A failed save
				// leaves it open.
				if (!hasReport) {
					dismiss();
				} else {
					List<Measurements> meas = new ArrayList<Measurements>();

                    // Reads every measurement file of the project and labels each by its file name
                    // without the .xdat suffix.
                    List<File> files = fileManager.getFilesForProject(pn);

                    for (File f : files) {
                        Measurements m = ds.readMeasurementObject(f);
                        m.filename = f.getName().replace(".xdat", "");
                        meas.add(m);
                    }

                    // Either format or both may be written, depending on configuration. Each
                    // success closes the dialog and each failure shows an error.
                    if (cfg.isExcelReportXLS()) {
                        ExcelReportXLS report = new ExcelReportXLS(getActivity(), meas);
                        report.setProjectName(pn);

                        if (fileManager.saveReportFile(report)) {
                            Toast.makeText(getActivity(), R.string.report_saved, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), R.string.err_report_saving, Toast.LENGTH_SHORT).show();
                        }
                    }

                    if (cfg.isExcelReportXLSX()) {
                        ExcelReportXLSX report = new ExcelReportXLSX(getActivity(), meas);
                        report.setProjectName(pn);

                        if (fileManager.saveReportFile(report)) {
                            Toast.makeText(getActivity(), R.string.report_saved, Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            Toast.makeText(getActivity(), R.string.err_report_saving, Toast.LENGTH_SHORT).show();
                        }
                    }

				}
			}
		} else {
			Toast.makeText(getActivity(), R.string.empty_filename, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Click(R.id.btnbar_btn_cancel)
	void onCancel() {
		dismiss();
	}

}
