/*
 * Hosts the measurement screen: a pager with two measurement-method tabs and one
 * differential-pressure tab, plus a chart when in landscape. State such as the valve, the chosen
 * method and the design flow lives here. Each change is sent to the bound service and then posted
 * on the bus as a ValveDataChangedEvent, so the fragments can redraw. onResume registers for bus
 * events and sensor broadcasts, and onPause drops them. onServiceConnected starts temperature and
 * close-value requests, loads the valve and applies any position that was held back. Menu items
 * start and stop measuring, open dialogs, and save the readings to a file through SaveHelper.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;
import net.obmetra.balance.R;
import net.obmetra.balance.SaveHelper;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.fragments.ChooseDynamicDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseDynamicDialogFragment_;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.ui.fragments.MeasurementDPFragment;
import net.obmetra.balance.ui.fragments.MeasurementDPFragment_;
import net.obmetra.balance.ui.fragments.MeasurementFragment;
import net.obmetra.balance.ui.fragments.MeasurementFragment_;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment_;
import net.obmetra.balance.ui.fragments.adapters.ImageTabsAdapter;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.view.BottomMenuBar;
import net.obmetra.balance.ui.view.indicator.TabPageIndicator;
import net.obmetra.balance.xml.SetValueSensor;

public class Measurement extends MenuProcessingActivity implements
        MeasurementFragment.IMeasurementViewListener, SaveAsDialogFragment.ISaveDialogListener,
        SaveAsDialogFragment.ISaveListenerProvider {

    //region FIELDS
    private final static String CHART_TAG = "chart_tag";
    /**
     * Used as the log tag.
     */
    private static final String TAG = Measurement.class.getSimpleName();
    BottomMenuBar measurementBottomBar;
    BalancePrefs_ prefs;
    ViewPager measurementPager;
    Bus bus;
    View measurementIndicator;
    Config cfg;
    SaveHelper saver;
    private SensorDescriptor desc;
    String lambda;

    /**
     * Set to false and never changed here.
     */
    private boolean tabsCreated = false;
    ValveData valve = null;
    SetValueSensor setValueData = null;
    Method method = Method.METHOD1;
    /**
     * Updated by DesignFlowEnteredEvent and handed to the chart and the save dialog.
     */
    Double designFlow = 0.0;
    /**
     * Holds a position chosen while no service was bound, until onServiceConnected applies it.
     */
    PositionChangedEvent savedPositionChangedEvent = null;

    private MenuItem menuItemStart;
    private MenuItem menuItemStop;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener () {
        @Override
        public void onPageSelected (int position) {
            onNewPageSelected(position);
        }
    };

    // pager position -> calculation method
    private SparseArray<Method> methodMap = new SparseArray<Method>() {{
    	put(0, Method.METHOD1);
    	put(1, Method.METHOD2);
    	put(2, Method.METHOD3);
    }};

    SensorDataReciever dataReceiver = new SensorDataReciever() {
    	@Override
    	protected void onSensorData(MeasurementData data) {
    		// Each sensor broadcast is reposted on the bus with only its sensor, so subscribers
    		// never touch the broadcast receiver.
    		bus.post(new SensorDataChangedEvent(data.sensor));
    	};
    };
    //endregion

    //region CONSTRUCTORS
    Measurement() {
        init(true);
    }
    //endregion

    //region ANDROID
    @Override
    public void onStart() {
        super.onStart();
        // Reads the current sensor again on each start so later service calls address the sensor
        // chosen now.
        desc = sensorManager.getCurrent();
    }

    //region (AND)
    void afterViews() {
        createTabs();
    }
    //endregion


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears this preference when the activity is destroyed.
        prefs.show_measurement_in_navigation().put(false);
    }

    private void createTabs() {
        // Only the first tab receives the set-value data; the second is built with null.
        MeasurementFragment fragment1 = MeasurementFragment_.builder().method(Method.METHOD1).valve(valve).setVaue(setValueData).build();
        MeasurementFragment fragment2 = MeasurementFragment_.builder().method(Method.METHOD2).valve(valve).setVaue(null).build();
        MeasurementDPFragment dpfragment = MeasurementDPFragment_.builder().build();

        ImageTabsAdapter adapter = new ImageTabsAdapter(getSupportFragmentManager(), getResources());
        adapter.add(fragment1, "1", R.drawable.circle_tab1);
        adapter.add(fragment2, "2", R.drawable.circle_tab2);
        adapter.add(dpfragment, R.string.dp, R.drawable.circle_tab3);

        measurementPager.setAdapter(adapter);
        measurementPager.setOnPageChangeListener(pageChangeListener);

        // in landscape the tab indicator lives in the action bar
        if (isLandscape()) {
            measurementIndicator = new TabPageIndicator(this);
            measurementIndicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            ActionBar actionBar = getSupportActionBar();
            actionBar.setCustomView(measurementIndicator);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        ((PageIndicator)measurementIndicator).setViewPager(measurementPager);
        ((PageIndicator)measurementIndicator).setOnPageChangeListener(pageChangeListener);

    }

    void onNewPageSelected (int position) {
        Log.i("MEASURUMENT","new page selected");
        // Before the method is switched, the current valve is reposted so the newly shown tab can
        // draw it.
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
        // Position maps to method through methodMap, for example 2 gives METHOD3; the method enum
        // itself is then posted as an event.
        method = methodMap.get(position);
        bus.post(method);
    }

    @Override
    public void onResume() {
        super.onResume();

        bus.register(this);
        getLocalBroadcastManager().registerReceiver(dataReceiver, dataReceiver.createFilter());
        // Puts back the page of the last chosen method, for example METHOD2 is found at index 1
        // with key 1, so page 1 is shown.
        showMethodFragment(method);

    }

    @Override
    public void onPause () {
        super.onPause();

        bus.unregister(this);
        getLocalBroadcastManager().unregisterReceiver(dataReceiver);
    }

    //endregion

    //region INTERNALS
    private void showMethodFragment(Method method) {
        this.method = method;
        int index = methodMap.keyAt(methodMap.indexOfValue(this.method));
        measurementPager.setCurrentItem(index);
    }

    private void stopMeasurement() {
        // Stopping does nothing without a bound service, while startMeasurement has no such check.
        if (getService()!=null) {
            getService().cancelTemperature(desc);
            getService().cancelAverageCloseValue(desc);
        }
    }

    void startMeasurement() {
        getService().requestTemperature(desc);
        getService().requestAverageCloseValue(desc);
    }

    @Override
    protected void onServiceConnected() {
        desc = sensorManager.getCurrent();
        startMeasurement();

        // The valve is read only once the service is bound; the embedded chart needs it for
        // isCustomManufacturer.
        valve = getService().getValveData(desc);
        showChartEmbedded();

        // apply a position that arrived before the service was bound
        if (savedPositionChangedEvent != null) {
            onPositionChosen(savedPositionChangedEvent);
            // Cleared so a later reconnect does not apply the same position twice.
            savedPositionChangedEvent = null;
        }
    }

    //endregion

    //region Listener Implementations
    @Override
    public void chooseValveClick() {
        ChooseValveDialogFragment dlg = ChooseValveDialogFragment_.builder().method(method).data(valve).build();

        dlg.show(getSupportFragmentManager(), "choose_valve");

    }

    @Override
    public void lambdaUpdated(String lambda) {
        // Strips every percent sign before the value is stored for saving, for example "12.5%"
        // becomes "12.5".
        this.lambda = lambda.replace("%","");
    }
    //endregion

    //region Events
    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveDataChangedEvent evt) {
        // Without a service the event is dropped, so the stored valve stays as it was.
        if (getService()==null) {
            Log.e(TAG,"Service not attached, just displaying description and skipping");
            return;
        }
        valve = evt.data;
        // A custom-manufacturer valve gets no chart, so an embedded chart already shown is swapped
        // for an empty fragment.
        if (valve.isCustomManufacturer() && (getSupportFragmentManager().findFragmentByTag(CHART_TAG)!=null)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.measurement_chart, new Fragment()).commit();
        }
        getService().setValveData(desc, evt.data);
    }

    @Subscribe
    public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent evt) {
        // The manufacturer goes to the media function manager first; the repost is then handled by
        // the other onValveChosen, which stores the valve and sends it to the service.
        MediaFunctionManager.setValveManufacturer(evt.data.getManufacturer());
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(evt.data));
    }

    @Subscribe
    public void onPositionChosen(PositionChangedEvent evt) {
        // Held back until onServiceConnected, since valve and service are only valid after
        // binding; a newer event overwrites one still waiting.
        if (getService() == null) {
            savedPositionChangedEvent = evt;
            Log.w(TAG,"Set position on onServiceConnected only.");
            Log.i(TAG, "Position saved.");
            return;
        }
        valve.setPosition(evt.pos);
        valve.setKv(evt.kv);
        getService().setValveData(desc, valve);
        // Reposting lets views showing the valve pick up the new position and kv.
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
    }

    @Subscribe
    public void onDynamicChosenEvent(ChooseDynamicDialogFragment.DynamicChosenEvent evt) {
        Chart_.intent(this)
                .valve(valve)
                .dyn(evt.data)
                .designFlow(evt.requiedFlow)
                .start();
    }
    //endregion

    void showChartEmbedded () {
        // The embedded chart is shown only in landscape, only when the layout has a chart
        // container, and never for a custom manufacturer.
        if (!isLandscape()) return;

        if (findViewById(R.id.measurement_chart)==null) return;

        if (valve.isCustomManufacturer()) return;

            ChartFragment chart = ChartFragment_.builder().valve(valve).method(method).designFlow(designFlow).build();
            getSupportFragmentManager().beginTransaction().replace(R.id.measurement_chart, chart, CHART_TAG).commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // in portrait the measurement items go to the bottom bar instead of the action bar
        Menu contextMenu = isLandscape() ? menu : new MenuBuilder(this);

        inflater.inflate(R.menu.measurement_bottom, contextMenu);

        if (!isLandscape()) {
            List<MenuItem> menuItemList = new ArrayList<MenuItem>();
            for (int i = 0; i < contextMenu.size(); i++) {
                MenuItem item = contextMenu.getItem(i);
                if (item.getItemId() == R.id.bottom_meas_graph) {
                    // The graph item is enabled only when a valve with kv data is loaded; with no
                    // valve yet it stays disabled.
                    item.setEnabled(valve != null && valve.getKvData().length != 0);
                }
                menuItemList.add(item);
            }
            measurementBottomBar.setItems(menuItemList);
            // If the bottom menu is empty, the bar is hidden and the start and stop lookups below
            // fall back to the action-bar menu.
            if (menuItemList.isEmpty()) {
                measurementBottomBar.setVisibility(View.GONE);
                contextMenu = menu;
            }
        }

        inflater.inflate(R.menu.measurement_versioned, menu);
        inflater.inflate(R.menu.menu, menu);

        // These references are kept so onStartMeasurement and onStopMeasurement can swap their
        // visibility later.
        menuItemStop = contextMenu.findItem(R.id.bottom_meas_stop);
        menuItemStart = contextMenu.findItem(R.id.bottom_meas_start);

        return super.onCreateOptionsMenu(menu);
    }

    void onSetValue () {
        // Request code 6; the returned valve arrives in onValueSet.
        SetValue_.intent(this).startForResult(6);
    }


    void onDynamicValve () {
        ChooseDynamicDialogFragment dlg = ChooseDynamicDialogFragment_.builder().build();
        dlg.show(getSupportFragmentManager(), "dynamic");

    }

    public void onStartSaveDlg () {
        SetValueSensor setVal = getService().getSetValue(desc);
        SaveAsDialogFragment dlg = SaveAsDialogFragment_.builder().setValue(setVal).setFlow(designFlow).build();
        dlg.show(getSupportFragmentManager(), "saveas_dlg");
    }

    void showGraph () {
        if (valve.isCustomManufacturer()) return;
        // Uses the set value's displayed flow when the service has one, and falls back to the
        // design flow typed in by the user.
        Double flow = getService().getSetValue(desc) != null ? getService().getSetValue(desc).getFlow().getDisplayValue() : designFlow;
        Chart_.intent(this).valve(valve).method(method).designFlow(flow).startForResult(5);

    }

    void onStopMeasurement () {
        menuItemStart.setVisible(true);
        menuItemStop.setVisible(false);
        // The bottom bar holds copies of the items, so in portrait it must be refreshed to show
        // the visibility change.
        if (!isLandscape()) measurementBottomBar.update();
        stopMeasurement();
    }

    void onStartMeasurement () {
        menuItemStop.setVisible(true);
        menuItemStart.setVisible(false);
        if (!isLandscape()) measurementBottomBar.update();
        startMeasurement();
    }

    //region SaveDlg
    @Override
    public SaveAsDialogFragment.ISaveDialogListener getSaveListener() {
        return this;
    }

    @Override
    public boolean onSave(String filename, String tag, String remark,
                          String setValueId, double setFlow) {
        // Missing sensor data is saved as an empty SensorData instead of failing.
        SensorData sd = getService().getSensorData(desc)!=null ? getService().getSensorData(desc) : new SensorData();
        String lambdaN = "";
        SetValueSensor setValue = getService().getSetValue(desc);
        // Lambda is written only for METHOD1; the other methods save an empty string.
        if (method == Method.METHOD1) lambdaN = lambda;
        // The save call that takes a set value is used only when the service has one for this
        // sensor.
        if (setValue!=null) {
            return saver.save(filename, tag, remark, valve, sd, setValue, setValueId, lambdaN, setFlow);
        }
        else {
            return saver.save(filename, tag, remark, valve, sd, setValueId, lambdaN, setFlow);
        }
    }
    //endregion

    //region Activity Results
    protected void onValueSet(int resultCode, Intent data) {
        // Only RESULT_OK is handled; the returned valve replaces the current one, goes to the
        // service, and then the set value and valve are both reposted.
        if (resultCode == RESULT_OK)
        {
            Bundle b = data.getExtras();
            ValveData valve = (ValveData)b.getSerializable(ValveData.EXTRA);

            this.valve = valve;
            getService().setValveData(desc, valve);
            bus.post(new MeasurementFragment.SetValueChangedEvent(getService().getSetValue(desc)));
            bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
        }
    }

    protected void onActivityResult(int resultCode, Intent data) {
        // On RESULT_OK the returned position takes the same path as a bus position, including the
        // hold-back when no service is bound.
        if (resultCode == RESULT_OK)
        {
            Bundle b = data.getExtras();
            PositionChangedEvent pos = (PositionChangedEvent)b.getSerializable(PositionChangedEvent.EXTRA);
            onPositionChosen(pos);
        }
    }
    //endregion

    //region Event Listener
    @Override
    public void onFlowEntered(Double flow) {
        if (getService() == null) return;
        // The service calculates flow from the requested value; the valve is then read back from
        // the service and reposted.
        getService().calculateFlowOnRequied(desc, flow);
        valve = getService().getValveData(desc);
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
    }

    @Override
    public void onFragmentReady() {
        // Lets a fragment that has just become ready receive the current valve.
        bus.post(new ChooseValveDialogFragment.ValveDataChangedEvent(valve));
    }


    @Subscribe
    public void onDesignFlowEntered (MeasurementFragment.DesignFlowEnteredEvent event) {
        designFlow = event.value;
    }

    @Subscribe
    public void onSetValueChanged(MeasurementFragment.SetValueChangedEvent event) {
        if (event.setValue != null) {
            Double flow = event.setValue.getFlow().getDisplayValue();
            // Reposts the set value's flow as a design-flow event so onDesignFlowEntered updates
            // designFlow.
            bus.post(new MeasurementFragment.DesignFlowEnteredEvent(flow));
        }
    }
    //endregion


}
