/*
 * Keeps a list of SensorReciever objects that subclasses add, and ties them to the fragment's
 * foreground time. Each one is registered with the local broadcast manager in onResume and
 * unregistered in onPause. onActivityCreated fetches that manager and the SensorManager from the
 * host activity.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.SensorManager;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.service.SensorReciever;

/**
 * Базовый класс для фрагментов, работающих с датчиками
 * Регистрирует получателей данных датчиков, пока фрагмент активен
 */
public abstract class BaseSensorFragment extends SherlockFragment {

    private LocalBroadcastManager bm;
    SensorManager sensorManager;

    private List<SensorReciever> recievers = new ArrayList<SensorReciever>();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bm = LocalBroadcastManager.getInstance(getActivity());
        sensorManager = SensorManager_.getInstance_(getActivity());
    }

    /**
     * Add receivers before onResume. One added while the fragment is resumed is only registered at
     * the next onResume, and one added twice is registered twice.
     */
    protected void registerReciever(SensorReciever reciever) {
        recievers.add(reciever);
    }

    @Override
    public void onResume() {
        super.onResume();
        for (SensorReciever r : this.recievers) {
            bm.registerReceiver(r, r.createFilter());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        for (SensorReciever r : this.recievers) {
            bm.unregisterReceiver(r);
        }

    }
}
