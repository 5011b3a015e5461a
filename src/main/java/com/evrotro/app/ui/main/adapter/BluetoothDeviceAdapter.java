/*
 * Binds the scan activity's device list to rows showing name, address and stored RSSI, and reports
 * connect-button presses back to a listener by row position. The list is held by reference, so the
 * owner adds devices and calls notifyDataSetChanged itself. Signal values are looked up by device
 * address in a map the owner fills through putRssi before the row is bound.
 */
package com.evrotro.app.ui.main.adapter;

import android.bluetooth.BluetoothDevice;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.koofy.evrotro.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public class DeviceViewHolder extends RecyclerView.ViewHolder {
		public TextView nameText;
		public TextView hardwareText;
		public TextView configText;
		public TextView addressText;
		public TextView rssiText;
		public Button connectButton;

		public DeviceViewHolder(View view) {
			super(view);

			// The row is inflated with a null parent, which drops the layout parameters from the
			// XML, so they are set here.
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			nameText = (TextView) view.findViewById(R.id.tvDeviceName);
			hardwareText = (TextView) view.findViewById(R.id.tvDeviceHardware);
			configText = (TextView) view.findViewById(R.id.tvDeviceConfig);
			addressText = (TextView) view.findViewById(R.id.tvDeviceAddress);
			rssiText = (TextView) view.findViewById(R.id.tvDeviceRSSI);

			connectButton = (Button) view.findViewById(R.id.btnDeviceConnect);

		}
	}

	public interface OnDeviceClickListener {
		void onDeviceClick(int position);
	}

	protected List<BluetoothDevice> devices = null;
	/**
	 * Keyed by device address string; a later put for the same address replaces the earlier value.
	 */
	protected Map<String, Integer> rssiByAddress = null;
	protected OnDeviceClickListener listener;

	public BluetoothDeviceAdapter(List<BluetoothDevice> devices) {
		this.devices = devices;
		this.rssiByAddress = new HashMap<String, Integer>();
	}

	public void setOnDeviceClickListener(OnDeviceClickListener listener) {
		this.listener = listener;
	}

	public void putRssi(String address, Integer rssi) {
		this.rssiByAddress.put(address, rssi);
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		DeviceViewHolder viewHolder = (DeviceViewHolder) holder;

		BluetoothDevice device = devices.get(position);
		viewHolder.nameText.setText(device.getName());
		viewHolder.addressText.setText(device.getAddress());
		// The activity stores a value before adding each device, e.g. -67 reads "RSSI: -67 dBm".
		String rssi = "RSSI: " + rssiByAddress.get(device.getAddress()) + " dBm";
		viewHolder.rssiText.setText(rssi);

		viewHolder.connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// The position is captured when the row is bound; with no listener set, the
					// press does nothing.
					listener.onDeviceClick(position);
				}
			}
		});
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View layout = inflater.inflate(R.layout.layout_bluetooth_devices_item, null);

		return new DeviceViewHolder(layout);
	}
}
