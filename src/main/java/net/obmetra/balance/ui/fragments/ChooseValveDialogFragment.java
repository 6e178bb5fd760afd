/*
 * Lets the user choose a valve from cascading spinners or type a custom factor on a second pager
 * page, then posts the choice on the bus. Choosing a manufacturer loads that manufacturer's models
 * into the next spinner. Choosing a model loads sizes, and choosing a size fills the position and
 * kv lists. Each level restores the value already stored in data, so a preset valve reappears
 * selected. Position, kv and the seek bar share one index and are kept in step. inputType decides
 * whether onContinue posts data or customData. The view fields, imm and bus must be assigned
 * before onCreate and afterViews run, as ChooseValveDialogFragment_ does.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Constants;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.natives.XmlHelper;
import net.obmetra.balance.ui.view.ColonTextView;
import net.obmetra.balance.ui.view.DisablableViewPager;
import net.obmetra.balance.ui.view.Holder;
import net.obmetra.balance.ui.view.OnSeekBarChangeProgressListener;

public class ChooseValveDialogFragment extends SherlockDialogFragment {
	Spinner man;
	View choose_valve_position_layout;
	Spinner model;
	Spinner size;
	Spinner pos;
	Spinner kv;
	DisablableViewPager pager;
	View manualChooser;
    EditText kvText;
    LinearLayout choose_valve_layout;
    SeekBar seekBar;
    View predefinedChooser;
    View indicator;
    ColonTextView custom_kv;
    ColonTextView flowfactor_unit;

	Bus bus;
    InputMethodManager imm;

    /**
     * method, noManualInput and data keep these defaults unless fragment arguments replace them
     * before the views are set up.
     */
    Method method = Method.METHOD1;
    boolean noManualInput = false;
    ValveData data = ValveData.create();

    /**
     * Holds the typed factor apart from data, so manual input never overwrites the catalog
     * selection held in data.
     */
    ValveData customData = ValveData.createCustom();

    private enum InputType {
        Auto, Manual
    }
    /**
     * Set to Manual by page 1, by any editor action on kvText, or by a custom-manufacturer start.
     * Set to Auto by page 0 or by a user drag of the seek bar. onContinue reads it to pick which
     * ValveData to post.
     */
    InputType inputType = InputType.Auto;
	
	/**
	 * One Holder per spinner level, pairing the spinner with its string list and adapter; the pos
	 * and kv holders also carry the numeric values behind each label.
	 */
	HashMap<Integer, Holder<String>> holders = new HashMap<Integer, Holder<String>>();
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if(position == 0)
                inputType = InputType.Auto;
            else if(position == 1)
                inputType = InputType.Manual;
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Called in onAttach so the no-title dialog style is in place before the dialog is built.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Balance_Dialog);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Relies on bus already being assigned; the subclass's init_ sets it before calling this
        // onCreate.
        bus.register(this);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

	void afterViews() {
        if(getDialog() != null) {
            Rect rect = new Rect();
            Window window = getDialog().getWindow();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(rect);

            // Minimum width is 90% of the visible frame, so a 1080 px wide frame gives 972 px.
            choose_valve_layout.setMinimumWidth((int) (rect.width() * 0.9));
        }

        if(method  == Method.METHOD2)
            choose_valve_position_layout.setVisibility(View.GONE);

        View view = getView().findViewById(R.id.predefinedChooser);
        // Measures the catalog page at its natural size so the pager, which gets an explicit
        // height below, can fit it plus a 38 px margin.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.UNSPECIFIED);
        int measuredHeight = view.getMeasuredHeight();

        pager.setPagingEnabled(false);
        pager.getLayoutParams().height = measuredHeight + 38;
		pager.setAdapter(new ValvePagerAdapter());
        ((PageIndicator)indicator).setViewPager(pager);
        ((PageIndicator)indicator).setOnPageChangeListener(pageChangeListener);

        // A custom-manufacturer valve opens on the manual page, with its stored factor already in
        // the text field.
        if(data.isCustomManufacturer()) {
            kvText.setText(Utils.formatDoubleEx(data.getFactorForDisplay()));
            inputType = InputType.Manual;
            pager.setCurrentItem(1);
        }

		// put replaces any entries already under these keys, so calling afterViews again rebinds
		// the holders to the current spinners.
		holders.put(Holder.Type.MANUFACTURER, new Holder<String>(man));
		holders.put(Holder.Type.MODEL, new Holder<String>(model));
		holders.put(Holder.Type.SIZE, new Holder<String>(size));
		holders.put(Holder.Type.POS, new Holder<String>(pos));
		holders.put(Holder.Type.KV, new Holder<String>(kv));
		
		Holder<String> holder = holders.get(Holder.Type.MANUFACTURER);
        // Fills the Asterics manufacturer from the model before the list is shown, so the
        // setSelection call below can find it.
        if(data.isAsterix()) {
            selectManufacturer(data);
        }
        XmlHelper.getValveManufacturersSorted(holder.list);
		holder.view.setAdapter(holder.adapter);
		// If the value is not in the list, no selection is made and the spinner keeps its first
		// item. The item-selected listener then starts the manufacturer-to-kv cascade from that
		// item.
		setSelection(holder, data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer());

        // Accept the custom flow factor when the 'done' action is pressed
        kvText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                inputType = InputType.Manual;

                // Only DONE with parseable text hides the keyboard and consumes the event;
                // unparseable text returns false and leaves the keyboard up.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the soft keyboard
                    if(setCustomKvFromEdit(kvText.getText())) {
                        imm.hideSoftInputFromWindow(kvText.getWindowToken(), 0);
                        return true;
                    }
                }

                return false;
            }
        });

        // Puts the current flow-factor unit into both labels' existing text.
        custom_kv.setText(UnitManager.replaceUnitInText(custom_kv.getText().toString(), UnitManager.inst().flowFactor()));
        flowfactor_unit.setText(UnitManager.replaceUnitInText(flowfactor_unit.getText().toString(), UnitManager.inst().flowFactor()));

        if(!getShowsDialog())
            getView().setBackgroundResource(R.drawable.background_logo);

        Log.w("DEBUG", data.toString());
	}

    /**
     * Scans manufacturers in sorted order, loading each one's models. The first manufacturer whose
     * models include data's model is stored as the Asterics manufacturer. If none match, data is
     * left unchanged.
     */
    public static void selectManufacturer(ValveData data) {
        List<String> manufacturers = new ArrayList<String>();
        List<String> models = new ArrayList<String>();

        XmlHelper.getValveManufacturersSorted(manufacturers);
        for(int i = 0; i < manufacturers.size(); ++i) {
            XmlHelper.getValveModels(manufacturers.get(i), models);
            boolean found = false;
            for(int j = 0; j < models.size(); ++j) {
                if(models.get(j).equals(data.getModel())) {
                    found = true;
                    break;
                }
                if(found) break;
            }
            if(found) {
                data.setAstericsManufacturer(manufacturers.get(i));
                break;
            }
        }
    }

    /**
     * Returns false for text Double.valueOf rejects, such as "" or "2,5", leaving customData's
     * previous factor in place.
     */
    private boolean setCustomKvFromEdit(Editable text) {
        try {
            double d = Double.valueOf(text.toString());
            customData.setFactorFromDisplay(d);
            return true;
        }
        catch(NumberFormatException e) {
            return false;
        }
    }

    /**
     * Serves two child views that already exist in the fragment layout instead of inflating pages,
     * so isViewFromObject is an identity check.
     */
    class ValvePagerAdapter extends PagerAdapter {
		@Override
		public Object instantiateItem(View container, int position) {
			int res = 0;
			switch (position) {
			case 0:
				res = R.id.predefinedChooser;
				break;
			case 1:
				res = R.id.manualChooser;
				break;
			}
			return getView().findViewById(res);
		}
		
		@Override
		public int getCount() {
            // With noManualInput only the catalog page is offered.
            return noManualInput ? 1 : 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			switch(position) {
			case 0:
				return getString(R.string.valves);
			case 1:
				return getString(R.string.manual_input);
			}
			return "";
		}
		
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
	}
	
	private void setSelection(Holder<String> holder, String val) {
		int indexOf = holder.list.indexOf(val);
		if(-1 != indexOf)
			holder.view.setSelection(indexOf);
	}
	
	/**
	 * Picks the index whose value is nearest to val; on a tie the lower index wins. For values
	 * 0.5, 1.0, 1.5 and val 1.2, the differences are 0.7, 0.2 and 0.3, so index 1 is chosen. The
	 * index is returned so the kv spinner can match it.
	 */
	private int setSelection(Holder<String> holder, Double val) {
		int selected = 0;
		for(int i = 1; i < holder.doubles.size(); ++i) {
			if(Math.abs(val - holder.doubles.get(selected)) > Math.abs(val - holder.doubles.get(i))) {
				selected = i;
			}
		}
		holder.view.setSelection(selected);
		return selected;
	}

	/**
	 * Stores the manufacturer in the Asterics field or the normal field, following
	 * data.isAsterix(), then reloads the models and reselects the stored model.
	 */
	void setManufacturer(boolean itemSelected, int selectedItemPosition) {
        if(selectedItemPosition == AdapterView.INVALID_POSITION) // nothing selected
            return;

		Holder<String> holder = holders.get(Holder.Type.MODEL);
		String manufacturer = holders.get(Holder.Type.MANUFACTURER).list.get(selectedItemPosition);
        if(!data.isAsterix())
            data.setManufacturer(manufacturer);
        else
            data.setAstericsManufacturer(manufacturer);

		// Detaches the seek bar while the lists below are reloaded; setSize attaches it again once
		// the position list matches the new valve.
		seekBar.setOnSeekBarChangeListener(null);
        XmlHelper.getValveModels(manufacturer, holder.list);

        holder.adapter.notifyDataSetChanged();
		// Re-setting the adapter makes the spinner rebuild and report a selection, which drives
		// the next level of the cascade.
		holder.view.setAdapter(holder.adapter);
		setSelection(holder, data.getModel());
		holder.view.setEnabled(true);
	}

	void setModel(boolean itemSelected, int selectedItemPosition) {
        if(selectedItemPosition == AdapterView.INVALID_POSITION) // nothing selected
            return;

		Holder<String> holder = holders.get(Holder.Type.SIZE);
		String model = holders.get(Holder.Type.MODEL).list.get(selectedItemPosition);
		data.setModel(model);
        // Sizes are looked up under the same manufacturer field that setManufacturer wrote.
        XmlHelper.getValveSizes(data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer(), data.getModel(), holder.list);

		seekBar.setOnSeekBarChangeListener(null);
        holder.adapter.notifyDataSetChanged();
		holder.view.setAdapter(holder.adapter);
		setSelection(holder, data.getSize());
		holder.view.setEnabled(true);
	}

	void setSize(boolean itemSelected, int selectedItemPosition) {
        if(selectedItemPosition == AdapterView.INVALID_POSITION) // nothing selected
            return;

		Holder<String> holder = holders.get(Holder.Type.POS);
		Holder<String> kvHolder = holders.get(Holder.Type.KV);
		data.setSize(holders.get(Holder.Type.SIZE).list.get(selectedItemPosition));
        // initialize is called after the size is stored and before the position and kv arrays are
        // read.
        data.initialize();
		      
		setup(data.getPosData(), holder, Constants.DOUBLE_FORMAT2);
		setup(data.getKvData(), kvHolder, Constants.DOUBLE_FORMAT2);

		seekBar.setOnSeekBarChangeListener(null);
		// Progress maps one-to-one onto position indexes; 11 positions give a max of 10.
		seekBar.setMax(data.getPosData().length - 1);
		seekBar.setOnSeekBarChangeListener(progressListener);

        holder.adapter.notifyDataSetChanged();
		holder.view.setAdapter(holder.adapter);
		int selected = setSelection(holder, data.getPosition());
		holder.view.setEnabled(true);

		// Position and kv items share the same index
		setKv(true, selected);

        kvHolder.adapter.notifyDataSetChanged();
		kvHolder.view.setAdapter(kvHolder.adapter);
		kvHolder.view.setEnabled(true);
	}

    /**
     * Only user drags switch back to Auto; setPos moves the bar with this listener detached.
     */
    OnSeekBarChangeProgressListener progressListener = new OnSeekBarChangeProgressListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser)
                inputType = InputType.Auto;
            setPos(true, progress);
        }
    };

    /**
     * Stores the position value and mirrors its index onto the kv spinner and the seek bar. It
     * then posts ValveDataChangedEvent, including for selections made by the cascade.
     */
    void setPos(boolean itemSelected, int selectedItemPosition) {
        if(selectedItemPosition == AdapterView.INVALID_POSITION) // nothing selected
            return;

        Holder<String> holder = holders.get(Holder.Type.POS);
        Holder<String> kvHolder = holders.get(Holder.Type.KV);
        data.setPosition(holder.doubles.get(selectedItemPosition));
        kvHolder.view.setSelection(selectedItemPosition);

        // Without detaching, setProgress would call onProgressChanged and so setPos again.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(selectedItemPosition);
        seekBar.setOnSeekBarChangeListener(progressListener);
        bus.post(new ValveDataChangedEvent(data));
    }

    /**
     * Passes the kv value at this index to data. kvText is rewritten only in Auto, so a typed
     * value survives a spinner change.
     */
    void setKv(boolean itemSelected, int selectedItemPosition) {
        if(selectedItemPosition == AdapterView.INVALID_POSITION) // nothing selected
            return;

        Holder<String> holder = holders.get(Holder.Type.POS);
        Holder<String> kvHolder = holders.get(Holder.Type.KV);
        double dkv = kvHolder.doubles.get(selectedItemPosition);
        data.setFactorFromDisplay(dkv);
        if(inputType == InputType.Auto)
            kvText.setText(Utils.formatDouble2(data.getFactorForDisplay()));
        holder.view.setSelection(selectedItemPosition);
    }

	void onContinue() {
        // customData is picked before it is reparsed, but it is the same object, so the value
        // posted is the freshly parsed one.
        ValveData d = inputType == InputType.Auto ? data : customData;
        if(inputType == InputType.Manual)
            setCustomKvFromEdit(kvText.getText());
        // An exception from a bus subscriber is printed, and the dialog still closes.
        try {
            bus.post(new ValveChosenEvent(d, method));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		// When embedded rather than shown as a dialog, the fragment stays on screen.
		if(getShowsDialog())
            this.dismiss();
	}

	/**
	 * Rebuilds the labels and values in parallel, so index i of list and doubles both refer to
	 * pos[i].
	 */
	void setup(double[] pos, Holder<String> holder, String format) {
		holder.list.clear();
        holder.doubles.clear();
		for(double t : pos) {
			holder.list.add(Utils.formatDouble(t, format));
            holder.doubles.add(t);
		}
	}

    /**
     * Carries the chosen ValveData together with the method this dialog was opened for.
     */
    public static class ValveChosenEvent {
        public final ValveData data;
        public final Method method;
        public ValveChosenEvent(ValveData data, Method method) {
            this.data = data;
            this.method = method;
        }
    }

    /**
     * Posted by setPos each time the position changes.
     */
    public static class ValveDataChangedEvent {
        public final ValveData data;

        public ValveDataChangedEvent(ValveData data) {
            this.data = data;
        }
    }
}
