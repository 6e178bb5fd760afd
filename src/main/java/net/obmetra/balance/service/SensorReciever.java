/*
 * Base broadcast receiver bound to a single action string given at construction. createFilter
 * returns an IntentFilter for that action, used to register the receiver. onReceive passes on to
 * onAction only the intents whose action equals it and ignores the rest.
 */
package net.obmetra.balance.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class SensorReciever extends BroadcastReceiver {

	private String action;
	
	public SensorReciever(String action) {
		this.action = action;
	}
	
	public IntentFilter createFilter() {
		IntentFilter f = new IntentFilter();
		f.addAction(action);
		return f;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(action)) {
			onAction(intent);
		}	
	}

	protected abstract void onAction(Intent intent);
	
	@Override
	public String toString() {
		return this.getClass().getName() + " action=" + action;
	}
	
}
