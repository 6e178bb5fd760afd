/*
 * Extends SaveAsDialogFragment with view binding, dependency setup and argument injection driven
 * by the AndroidAnnotations view notifier. During onCreate it makes its own notifier current, runs
 * init_ to fill preferences, shared helpers and arguments, then runs the superclass onCreate.
 * onCreateView keeps the root view so findViewById can search it. onViewCreated then fires
 * onViewChanged, which binds the widget fields, attaches the button and spinner listeners and
 * finally calls afterViews. FragmentBuilder_ packs setFlow and setValue into the argument Bundle
 * that injectFragmentArguments_ reads back on creation.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.FileManager_;
import net.obmetra.balance.TagsHelper_;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaveAsDialogFragment_
    extends SaveAsDialogFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys; injectFragmentArguments_ and FragmentBuilder_ use the same literal strings,
     * so all three must change together.
     */
    public static final String SET_FLOW_ARG = "setFlow";
    public static final String SET_VALUE_ARG = "setValue";
    private View contentView_;
    /**
     * Per-instance notifier, so view-change callbacks go only to listeners registered while this
     * fragment was being created.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SaveAsDialogFragment_()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        // replaceNotifier swaps the static current notifier so the registerOnViewChangedListener
        // call in init_ lands on this fragment's notifier. init_ runs before super.onCreate so the
        // superclass sees its injected fields. Restoring the previous notifier afterwards keeps
        // later registrations elsewhere from attaching here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        // Returns null until onCreateView has stored a root view, so any widget looked up earlier
        // binds as null.
        return contentView_ != null ? contentView_.findViewById(id) : null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The superclass view wins; saveas_dlg is inflated only when it returns null, with
        // attachToRoot false because the framework attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null)
            contentView_ = inflater.inflate(net.obmetra.balance.R.layout.saveas_dlg, container, false);
        return contentView_;
    }

    private void init_(Bundle savedInstanceState)
    {
        // Preferences get a new wrapper per fragment, while the four helpers below come from
        // getInstance_ calls.
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        fileManager = FileManager_.getInstance_(getActivity());
        tags = TagsHelper_.getInstance_(getActivity());
        ds = DataSerializer_.getInstance_(getActivity());
        cfg = Config_.getInstance_(getActivity());
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Called after super.onViewCreated so contentView_ is set; notifying with this as HasViews
        // makes onViewChanged resolve ids against the fragment's own root view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder()
    {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews)
    {
        // Each cast result is null when the layout lacks that id, and the fields keep that null.
        projectName = (AutoCompleteTextView)hasViews.findViewById(net.obmetra.balance.R.id.projectName);
        saveas_tag_txt = (EditText)hasViews.findViewById(net.obmetra.balance.R.id.saveas_tag_txt);
        create_project_line = hasViews.findViewById(net.obmetra.balance.R.id.create_project_line);
        directReportCheck = (CheckBox)hasViews.findViewById(net.obmetra.balance.R.id.directReportCheck);
        saveas_layout = (LinearLayout)hasViews.findViewById(net.obmetra.balance.R.id.saveas_layout);
        saveas_tag_spinner = (Spinner)hasViews.findViewById(net.obmetra.balance.R.id.saveas_tag_spinner);
        saveas_remark = (EditText)hasViews.findViewById(net.obmetra.balance.R.id.saveas_remark);
        saveas_filename = (EditText)hasViews.findViewById(net.obmetra.balance.R.id.saveas_filename);
        View view = hasViews.findViewById(net.obmetra.balance.R.id.btnbar_btn_ok);
        // Missing buttons are skipped silently, leaving onOk or onCancel unreachable from that
        // layout.
        if (view != null)
            view.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    onOk();
                }

            }
);
        view = hasViews.findViewById(net.obmetra.balance.R.id.btnbar_btn_cancel);
        if (view != null)
            view.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View view)
                {
                    onCancel();
                }

            }
);
        // The spinner is looked up a second time as a plain AdapterView only to attach the
        // selection listener.
        AdapterView adapterview = (AdapterView)hasViews.findViewById(net.obmetra.balance.R.id.saveas_tag_spinner);
        if (adapterview != null)
            adapterview.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView adapterview, View view, int i, long l)
                {
                    // Passes the adapter item at position i cast to String, so the spinner's
                    // adapter must hold strings or this cast throws.
                    onExistingTag(true, (String)adapterview.getAdapter().getItem(i));
                }

                public void onNothingSelected(AdapterView adapterview)
                {
                    // A cleared selection reports false with no tag name.
                    onExistingTag(false, null);
                }

            }
);
        // Runs last so afterViews can rely on every bound field and listener being in place.
        afterViews();
    }

    private void injectFragmentArguments_()
    {
        Bundle args = getArguments();
        // Keys that are absent leave the fields at their prior values, such as 0.0 for setFlow
        // when no flow was supplied.
        if (args != null)
        {
            if (args.containsKey("setFlow"))
                setFlow = args.getDouble("setFlow");
            if (args.containsKey("setValue"))
                setValue = (SetValueSensor)args.getSerializable("setValue");
        }
    }

    public static class FragmentBuilder_
    {

        /**
         * Each call returns a new fragment but hands it this builder's same Bundle, so setters
         * called after build also change that fragment's arguments.
         */
        public SaveAsDialogFragment build()
        {
            SaveAsDialogFragment_ fragment_ = new SaveAsDialogFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ setFlow(double setFlow)
        {
            args_.putDouble("setFlow", setFlow);
            return this;
        }

        public FragmentBuilder_ setValue(SetValueSensor setValue)
        {
            args_.putSerializable("setValue", setValue);
            return this;
        }

        private Bundle args_;

        private FragmentBuilder_()
        {
            args_ = new Bundle();
        }

    }

}
