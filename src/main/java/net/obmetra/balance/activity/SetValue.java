package net.obmetra.balance.activity;

import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.SetValueDetailsFragment;
import net.obmetra.balance.ui.fragments.SetValueDetailsFragment_;
import net.obmetra.balance.ui.fragments.SetValueListFragment;
import net.obmetra.balance.ui.fragments.SetValueListFragment_;
import net.obmetra.balance.xml.SetValueSensor;

/**
 * Lists the set values of the project files. A chosen value is shown beside the list in
 * landscape and in its place in portrait; applying it stores it in the service and returns the
 * valve it names (manufacturer "*") under ValveData.EXTRA.
 */
public class SetValue extends MenuProcessingActivity {

    Bus bus;
    FileManager fm;

    /**
     * Adds the list once; after a restart the fragment manager restores it.
     */
    void afterViews(boolean restored) {
        if (!fm.extStorageReadable()) {
            Toast.makeText(this, R.string.external_storage_not_readable, Toast.LENGTH_LONG).show();
        }
        if (!restored) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.set_value_list_fragment, SetValueListFragment_.builder().build())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onValueChosen(SetValueListFragment.ValueChosenEvent event) {
        SetValueDetailsFragment details = SetValueDetailsFragment_.builder().value(event.value).build();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isLandscape()) {
            transaction.replace(R.id.set_value_details_fragment, details);
        } else {
            // Back returns from the details to the list.
            transaction.replace(R.id.set_value_list_fragment, details);
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Subscribe
    public void onSetValue(SetValueDetailsFragment.SetValueEvent event) {
        if (getService() == null) {
            Toast.makeText(this, R.string.sensor_not_connected_setvalue, Toast.LENGTH_SHORT).show();
            return;
        }
        SetValueSensor value = event.value;
        getService().setSetValue(sensorManager.getCurrent(), value);
        setResult(RESULT_OK, new Intent().putExtra(net.obmetra.balance.natives.ValveData.EXTRA, createValve(value)));
        finish();
    }

    /**
     * The file names the valve by model and size only, so the manufacturer is "*" and the one
     * making that model is kept as the asterisk manufacturer.
     */
    static net.obmetra.balance.natives.ValveData createValve(SetValueSensor value) {
        net.obmetra.balance.natives.ValveData valve = net.obmetra.balance.natives.ValveData.create();
        valve.setManufacturer("*");
        valve.setModel(value.getModel());
        valve.setSize(value.getSize());
        ChooseValveDialogFragment.selectManufacturer(valve);
        valve.initialize();
        valve.setPosition(value.getPosition());
        valve.setKv(value.getKv());
        return valve;
    }

    void onClear() {
        if (getService() == null) {
            Toast.makeText(this, R.string.sensor_not_connected_setvalue, Toast.LENGTH_SHORT).show();
            return;
        }
        getService().setSetValue(sensorManager.getCurrent(), null);
        finish();
    }
}
