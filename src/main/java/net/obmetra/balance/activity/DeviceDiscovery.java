package net.obmetra.balance.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.obmetra.balance.R;

/**
 * Эта активити выводит на экран список устройств для выбора
 */
public class DeviceDiscovery extends SherlockListActivity {

    private final static boolean D = true;

    private static final String TAG = DeviceDiscovery.class.getSimpleName();

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

	MenuItem menu_item_scan;
	
    private BluetoothAdapter btAdapter;

	private List<Model> devices;
	private List<Model> newDevices;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

		// Set result CANCELED incase the user backs out
        setResult(Activity.RESULT_CANCELED);
    }

	/**
	 * Called from DeviceDiscovery_.onCreate before super.onCreate, so the window feature is
	 * requested before any content exists. The receivers registered here are unregistered in
	 * onDestroy.
	 */
	protected void initialize() {
		// Sherlock's long overload, so the request reaches the action bar implementation
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

        // Initialize array adapter for paired and new devices
		devices = new ArrayList<Model>();
		newDevices = new ArrayList<Model>();
		// The adapter holds these same two list objects rather than copies, so every change to
		// devices or newDevices needs notifyDataSetChanged to reach the list.
		devicesArrayAdapter = new DeviceAdapter(devices, newDevices);
        setListAdapter(devicesArrayAdapter);

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
			// The header row is added only when at least one device is paired. Header models have
			// a null mac.
			devices.add(new Model(
				 getString(R.string.dd_title_paired_devices), Model.Type.LABEL));
            for (BluetoothDevice device : pairedDevices) {
				devices.add(new Model(device.getName(), device.getAddress(), false, Model.Type.ITEM));
            }
        }
		
		devicesArrayAdapter.notifyDataSetChanged();
	}

	/**
	 * Runs from the scan menu item. If Bluetooth is off, the activity closes with RESULT_CANCELED
	 * instead of scanning.
	 */
	void onBtnScan() {
		if (btAdapter.isEnabled()) {
			doDiscovery();
			setSupportProgressBarIndeterminateVisibility(true);
			// doDiscovery appends a new-devices header on every call, so hiding the item keeps a
			// second tap from adding another header.
			menu_item_scan.setVisible(false);
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (btAdapter != null) {
            btAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
    }

	/**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {
        if (D) Log.d(TAG, "doDiscovery()");

        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
		newDevices.add(new Model(
						   getString(R.string.dd_title_new_devices), Model.Type.LABEL));

        // If we're already discovering, stop it
        if (btAdapter.isDiscovering()) {
            // Cancelling first makes startDiscovery begin a fresh scan instead of joining one
            // already running.
            btAdapter.cancelDiscovery();
        }

        // Request discover from BluetoothAdapter
        btAdapter.startDiscovery();
		
		devicesArrayAdapter.notifyDataSetChanged();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Cancel discovery because it's costly and we're about to connect
        btAdapter.cancelDiscovery();
		
		// Positions count the paired list first, then newly found devices, so the row can be
		// either a device or a header.
		Model model = devicesArrayAdapter.getItem(position);
		if (model.type == Model.Type.LABEL)
			return;

        // Create the result Intent and include the MAC address
        Intent intent = new Intent();
        intent.putExtra(EXTRA_DEVICE_ADDRESS, model.mac);

        // Set result and finish this Activity
        setResult(Activity.RESULT_OK, intent);
        finish();
	}

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
	
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.
					getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Model equality compares only mac, so contains and indexOf below match a paired
				// entry by address regardless of name.
				Model model = new Model(device.getName(), device.getAddress(), false, Model.Type.ITEM);
				model.bound = device.getBondState() == BluetoothDevice.BOND_BONDED;
				
                // If it's already listed as paired, only mark it as bonded
                if (devices.contains(model)) {
					// A paired device seen again keeps its one row and only gains the check mark,
					// instead of being listed twice.
					devices.get(devices.indexOf(model)).bound = true;
				}
				else if (!newDevices.contains(model)) {
					newDevices.add(model);
				}
				
				devicesArrayAdapter.notifyDataSetChanged();

                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Both the framework and the Sherlock progress indicator are cleared, since each
				// is switched on by a different call.
				DeviceDiscovery.this.setProgressBarIndeterminateVisibility(false);
				DeviceDiscovery.this.setTitle(R.string.select_device);
				DeviceDiscovery.this.setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    };
	
	
	private DeviceAdapter devicesArrayAdapter;

	/**
	 * Exposes two lists as one sequence: paired rows first, then new ones. With 3 paired rows and
	 * 2 new ones, position 4 maps to newDevices.get(1).
	 */
	private class DeviceAdapter extends BaseAdapter {
		
		List<Model> paired;
		List<Model> newDevices;
		
		public DeviceAdapter(List<Model> paired, List<Model> newDevices) {
			this.paired = paired;
			this.newDevices = newDevices;
		}
		
		@Override
		public int getCount() {
			return paired.size() + newDevices.size();
		}

		@Override
		public Model getItem(int position) {
			if (position < paired.size()) {
				return paired.get(position);
			}
			
			return newDevices.get(position - paired.size());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getItemViewType (int position) {
			// ITEM maps to 0 and LABEL to 1, which must stay below getViewTypeCount.
			return getItem(position).type.ordinal();
		}
		
		public int getViewTypeCount() {
			// Must equal the number of Model.Type values. ListView only recycles views within one
			// type, so a reused view always matches the layout chosen in getView.
			return 2;
		}
		
		public void add(Model model) {
			newDevices.add(model);
			notifyDataSetChanged();
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			int type = getItemViewType(pos);
			if (type == Model.Type.ITEM.ordinal()) {
				return createItemFromResource(pos, getView(convertView, parent, R.layout.device_discovery_item));
			}
			
			return createHeaderFromResource(pos, getView(convertView, parent, R.layout.device_discovery_item_header));
		}
		
		/**
		 * Reuses the recycled row when given one. Otherwise it inflates without attaching, because
		 * ListView adds the row itself.
		 */
		private View getView(View convertView, ViewGroup parent, int res_id) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return convertView == null ? inflater.inflate(res_id, parent, false) : convertView;				
		}
			private View createItemFromResource(int pos, View view) {
				Model model = getItem(pos);

				((TextView)view.findViewById(R.id.device_discovery_item_name))
					.setText(model.name);
				((TextView)view.findViewById(R.id.device_discovery_item_mac))
					.setText(model.mac + (model.bound ? " \u2713" : ""));
				return view;
			}
				private View createHeaderFromResource(int pos, View view) {
					Model model = getItem(pos);

					((TextView)view.findViewById(android.R.id.text1))
						.setText(model.name);
					return view;
				}
		
	}
	
	/**
	 * One list row, either a device (ITEM) or a section header (LABEL). name may be null for
	 * devices that report none.
	 */
	private static class Model {
		public Model(String name, String mac, boolean bound, Type type) {
			this.name = name;
			this.mac = mac;
			this.bound = bound;
			this.type = type;
		}
		public Model(String name, Type type) {
			this.name = name;
			this.type = type;
		}

		public String name;
		public String mac;
		public boolean bound;
		public Type type;

		/**
		 * Hash and equality both use only mac, so the two stay consistent. Two null-mac models,
		 * such as two headers, are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mac == null) ? 0 : mac.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Model other = (Model) obj;
			if (mac == null) {
				if (other.mac != null)
					return false;
			} else if (!mac.equals(other.mac))
				return false;
			return true;
		}

		/**
		 * The declaration order fixes each ordinal, which the adapter uses as its view type.
		 */
		enum Type { ITEM, LABEL };
	}
}
