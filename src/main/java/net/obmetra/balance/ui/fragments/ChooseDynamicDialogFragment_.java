/*
 * Supplies the dependencies and views that ChooseDynamicDialogFragment expects. In onCreate it
 * assigns the input method manager, serializer and bus, and restores saved state, all before the
 * parent's onCreate. onCreateView inflates the choose_dynamic layout when the parent gives no
 * view. Once the view exists, onViewChanged binds the fields by id, wires the continue button, the
 * three spinners and the flow text to the parent's handlers, and then calls afterViews. The chosen
 * Dynamic and the flow value are kept across instance state saves. Instances are made through
 * builder().
 */
package net.obmetra.balance.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChooseDynamicDialogFragment_
  extends ChooseDynamicDialogFragment
  implements HasViews, OnViewChangedListener
{

  private View contentView_;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // This instance's notifier is made current so the listener registration in init_ attaches to
    // it. The previous notifier is restored once onCreate finishes.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ must run before super.onCreate, because the parent registers the bus there.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public View findViewById(int id) {
    // This returns null before onCreateView has produced a view.
    if (contentView_ == null) {
      return null;
    }
    return contentView_.findViewById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Fragment's default onCreateView returns null, so the layout is inflated here unless the
    // parent supplies its own view.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.choose_dynamic, container, false);
    }
    return contentView_;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
    ds = DataSerializer_.getInstance_(getActivity());
    bus = Bus_.getInstance_(getActivity());
    restoreSavedInstanceState_(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // This runs onViewChanged once the view exists, so all binding happens after inflation.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static ChooseDynamicDialogFragment_.FragmentBuilder_ builder() {
    return new ChooseDynamicDialogFragment_.FragmentBuilder_();
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Each view is found by id in the inflated content view. A missing id leaves that field null.
    man = ((Spinner) hasViews.findViewById(R.id.choose_valve_manufacturer));
    requied_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.requied_flow_unit));
    requied_flow = ((EditText) hasViews.findViewById(R.id.requied_flow));
    choose_valve_layout = ((LinearLayout) hasViews.findViewById(R.id.choose_valve_layout));
    model = ((Spinner) hasViews.findViewById(R.id.choose_valve_model));
    size = ((Spinner) hasViews.findViewById(R.id.choose_valve_size));
    View view_btnContinue = hasViews.findViewById(R.id.choose_valve_btn_continue);
    if (view_btnContinue!= null) {
      view_btnContinue.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          ChooseDynamicDialogFragment_.this.onContinue();
        }
      });
    }
    AdapterView view_size = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_size));
    if (view_size!= null) {
      view_size.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // -1 tells the parent handler that nothing is selected, and it returns without change.
          ChooseDynamicDialogFragment_.this.setSize(false, -1);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
          ChooseDynamicDialogFragment_.this.setSize(true, i);
        }
      });
    }
    AdapterView view_model = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_model));
    if (view_model!= null) {
      view_model.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          ChooseDynamicDialogFragment_.this.setModel(false, -1);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
          ChooseDynamicDialogFragment_.this.setModel(true, i);
        }
      });
    }
    AdapterView view_man = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_manufacturer));
    if (view_man!= null) {
      view_man.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          ChooseDynamicDialogFragment_.this.setManufacturer(false, -1);
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {
          ChooseDynamicDialogFragment_.this.setManufacturer(true, i);
        }
      });
    }
    // afterTextChanged fires on every edit, including the setText calls that clamp the flow in
    // onContinue.
    TextView view_flow = ((TextView) hasViews.findViewById(R.id.requied_flow));
    if (view_flow!= null) {
      view_flow.addTextChangedListener(new TextWatcher() {


        @Override
        public void afterTextChanged(Editable s) {
          ChooseDynamicDialogFragment_.this.onFlowChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
      });
    }
    // afterViews is called last, so the spinners and layout it uses are already bound.
    afterViews();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Both values go into the bundle through putSerializable, so the Dynamic must be Serializable.
    outState.putSerializable("dynamic", dynamic);
    outState.putSerializable("requidFlowValue", requidFlowValue);
  }

  private void restoreSavedInstanceState_(Bundle savedInstanceState) {
    // On first creation there is no bundle, so dynamic and requidFlowValue stay null.
    if (savedInstanceState == null) {
      return ;
    }
    dynamic = ((DynamicRepo.Dynamic) savedInstanceState.getSerializable("dynamic"));
    requidFlowValue = ((Double) savedInstanceState.getSerializable("requidFlowValue"));
  }

  /**
   * The builder holds an empty arguments bundle. build() attaches it and returns this subclass
   * typed as the parent.
   */
  public static class FragmentBuilder_ {

    private Bundle args_;

    private FragmentBuilder_() {
      args_ = new Bundle();
    }

    public ChooseDynamicDialogFragment build() {
      ChooseDynamicDialogFragment_ fragment_ = new ChooseDynamicDialogFragment_();
      fragment_.setArguments(args_);
      return fragment_;
    }
  }

}
