/*
 * Lets the user pick a valve through three chained spinners (manufacturer, model, size) and type a
 * required flow. Picking a manufacturer fills the model spinner, picking a model fills the size
 * spinner, and picking a size stores that Dynamic. On continue, the flow is clamped into the range
 * of the chosen size's flow values and a DynamicChosenEvent is posted on the bus. The bus,
 * serializer and views are assigned by the ChooseDynamicDialogFragment_ subclass, which must
 * finish binding views before afterViews runs. The fragment stays registered on the bus from
 * onCreate to onDestroy.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.common.primitives.Doubles;

import java.util.HashMap;

import net.obmetra.balance.Bus;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.ui.view.Holder;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DynamicRepo;

/**
 * Диалоговое окно выбора типа регулирующего устройства
 */
public class ChooseDynamicDialogFragment extends SherlockDialogFragment  {


    /**
     * Результаты выбора регулирующего клапана
     */
    public static class DynamicChosenEvent {
        public final DynamicRepo.Dynamic data;
        /**
         * Already clamped into the chosen Dynamic's flow range by onContinue.
         */
        public final Double requiedFlow;

        public DynamicChosenEvent(DynamicRepo.Dynamic data, Double requiedFlow) {
            this.data = data;
            this.requiedFlow = requiedFlow;
        }
    }



    /**
     * Set by the subclass's init_, which runs before this class's onCreate, so bus is non-null
     * when it is registered there.
     */
    Bus bus;
    DataSerializer ds;

    Spinner man;
    UnitTextView requied_flow_unit;
    EditText requied_flow;
    LinearLayout choose_valve_layout;
    Spinner model;
    Spinner size;
    InputMethodManager imm;

    /**
     * Хранение значений spinner
     */
    HashMap<Integer, Holder> holders = new HashMap<>();
    /**
     * Выбранный регулирующий клапан
     */
    DynamicRepo.Dynamic dynamic;
    /**
     * Требуемый расход
     */
    Double requidFlowValue;


    public ChooseDynamicDialogFragment() {
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The style is set at attach time so it is in place before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Balance_Dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unit label is refreshed on every resume, so a flow unit changed elsewhere shows when
        // the user returns.
        displayUnits();
    }

    public void displayUnits() {
        UnitManager um = UnitManager.inst();
        requied_flow_unit.setUnitText(um.flow().getName());
    }

    /**
     * После иньекции
     */
    void afterViews() {
        // getDialog() is null when the fragment is embedded in a layout rather than shown as a
        // dialog. In that case the width is left alone.
        if (getDialog() != null) {
            Rect displayRectangle = new Rect();
            Window window = getDialog().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // The layout gets 90% of the visible frame width, for example 1080 px gives 972.
            choose_valve_layout.setMinimumWidth((int) (displayRectangle.width() * 0.9));
        }


        // создаем holder
        holders.put(Holder.Type.MANUFACTURER, new Holder<>(man));
        holders.put(Holder.Type.MODEL, new Holder<>(model));
        holders.put(Holder.Type.SIZE, new Holder<>(size));


        // init holder
        Holder<DynamicRepo.Manufacture> manuFacHolder = holders.get(Holder.Type.MANUFACTURER);
        manuFacHolder.list.clear();
        // The manufacturer list is reloaded from the serializer each time views are bound.
        manuFacHolder.list.addAll(ds.loadDynamicData().getManufactures());
        manuFacHolder.view.setAdapter(manuFacHolder.adapter);
        manuFacHolder.adapter.notifyDataSetChanged();

        // The logo background is only applied when the fragment is embedded, not when shown as a
        // dialog.
        if(!this.getShowsDialog()) {
            this.getView().setBackgroundResource(R.drawable.background_logo);
        }


    }

    /**
     * Text that fails to parse, including empty text, clears the value, so continue asks for one.
     */
    void onFlowChanged() {
        try {
            requidFlowValue = Double.valueOf(requied_flow.getText().toString());
        } catch (Exception e) {
            requidFlowValue = null;
        }
    }

    /**
     * Выбран производитель
     */
    void setManufacturer(boolean selected, int i) {
        // -1 comes from onNothingSelected and leaves the model spinner as it was.
        if (i == -1) {
            return;
        }
        Holder<DynamicRepo.Model> model_holder = holders.get(Holder.Type.MODEL);
        Holder<DynamicRepo.Manufacture> manuFacHolder = holders.get(Holder.Type.MANUFACTURER);
        // Position i indexes the manufacturer list filled in afterViews.
        DynamicRepo.Manufacture manuFac = manuFacHolder.list.get(i);

        // Only the model list is replaced here. The size spinner keeps its entries until a model
        // is selected.
        model_holder.list.clear();
        model_holder.list.addAll(manuFac.getModels());
        model_holder.adapter.notifyDataSetChanged();
        model_holder.view.setAdapter(model_holder.adapter);

        model_holder.view.setEnabled(true);
    }

    /**
     * Выбрана модель
     */
    void setModel(boolean selected, int i) {
        if (i == -1) {
            return;
        }

        // Position i indexes the model list filled by setManufacturer.
        Holder<DynamicRepo.Dynamic> dynamic_holder = holders.get(Holder.Type.SIZE);
        Holder<DynamicRepo.Model> model_holder = holders.get(Holder.Type.MODEL);
        DynamicRepo.Model model = model_holder.list.get(i);

        dynamic_holder.list.clear();
        dynamic_holder.list.addAll(model.getDynamic());
        dynamic_holder.adapter.notifyDataSetChanged();

        dynamic_holder.view.setAdapter(dynamic_holder.adapter);
        dynamic_holder.view.setEnabled(true);

    }

    /**
     * Выбран размер
     */
    void setSize(boolean selected, int i) {
        if (i == -1) {
            return;
        }
        Holder<DynamicRepo.Dynamic> dynamic_holder = holders.get(Holder.Type.SIZE);
        // The stored Dynamic is what onContinue later clamps against and posts.
        dynamic = dynamic_holder.list.get(i);

        dynamic.init();
    }

    /**
     * После того как все выбрано, ограничиваем расход допустимым диапазоном и отправляем результат через шину
     */
    void onContinue() {
        // With no size chosen, nothing is posted, but the dialog is still dismissed below.
        if (dynamic != null) {
            // requidFlowValue is null while the text does not parse.
            if(requied_flow.getText().toString().isEmpty() || requidFlowValue == null){
                Toast.makeText(this.getActivity(), "Insert flow value", Toast.LENGTH_SHORT).show();
                return;
            }
            long delay = 0;
            // Guava's Doubles.max and min throw on an empty array, so the chosen Dynamic needs at
            // least one flow value. For example, with flow {0.5, 2.0, 4.0} and 5 entered, the
            // value becomes 4.0, the text shows "4.0" and delay becomes 200.
            double max = Doubles.max(dynamic.flow);
            if (Double.compare(requidFlowValue, max) > 0) {
                requidFlowValue = max;
                // Setting the text fires onFlowChanged, which parses the same clamped number back
                // into requidFlowValue.
                requied_flow.setText("" + max);
                delay = 200;
            }
            double min = Doubles.min(dynamic.flow);
            if (Double.compare(requidFlowValue, min) < 0) {
                requidFlowValue = min;
                requied_flow.setText("" + min);
                delay = 200;
            }

            // The Handler is bound to the calling thread's looper, so the post happens there after
            // the delay. The 200 ms delay is used only when the text was corrected, and the dialog
            // is dismissed right away without waiting for it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bus.post(new DynamicChosenEvent(dynamic, requidFlowValue));
                }
            }, delay);


        }
        // An embedded fragment stays on screen; only a shown dialog is dismissed.
        if (getShowsDialog()) {
            dismiss();
        }
    }

}
