/*
 * Implements the Bluetooth device picker used through the scan controller. show builds the dialog
 * once, shows it and starts a scan. setDevices only replaces the device list, and refresh redraws
 * the rows, so refresh must follow setDevices for the change to become visible. The connecting
 * flag blocks further taps while a connection is in progress and decides which status text is
 * shown. Cancelling stops the scan and leaves ending the flow to the controller's interrupt.
 */
package com.lanlador.paysdk.framework.mposdriver.widget.btscandialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanController;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.controller.IBtDevScanViewHolder;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备选择对话框:显示时开始搜索,列出搜到的设备,点选后连接;连接成功后关闭,
 * 连接失败或搜索超时时可重新选择或重新搜索;取消(按钮或返回键)时由驱动中断流程。
 */
public class BtDevScanDialog implements IBtDevScanViewHolder {

	private final Activity activity;
	private final DeviceModel deviceModel;
	/**
	 * Must be set before show, because startScan and the click handlers call it without a null
	 * check.
	 */
	private IBtDevScanController controller;
	/**
	 * Created on the first show and reused afterwards.
	 */
	private Dialog dialog;
	private TextView statusView;
	private ArrayAdapter<String> adapter;
	/**
	 * Kept in the same order as the adapter rows, so a tapped position indexes this list directly.
	 */
	private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * True from a tap until the connection succeeds or fails, or a rescan or cancel happens. While
	 * it is true, taps are ignored, and refresh and the timeout leave the status text alone.
	 */
	private boolean connecting;

	public BtDevScanDialog(Activity activity, DeviceModel deviceModel) {
		this.activity = activity;
		this.deviceModel = deviceModel;
	}

	@Override
	public void setBtDevScanController(IBtDevScanController controller) {
		this.controller = controller;
	}

	private void create() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.bt_scan_dialog_paysdk);
		// With no model, the layout's own title and icon remain.
		if (deviceModel != null) {
			((TextView) dialog.findViewById(R.id.tv_btscan_title_paysdk)).setText(deviceModel.getDevName());
			if (deviceModel.getDevIcon() != null) {
				((ImageView) dialog.findViewById(R.id.img_btscan_icon_paysdk)).setImageResource(deviceModel.getDevIcon().getResId());
			}
		}
		statusView = (TextView) dialog.findViewById(R.id.tv_btscan_status_paysdk);
		ListView listView = (ListView) dialog.findViewById(R.id.lv_btscan_devices_paysdk);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores taps during a connection and positions beyond the list, which can occur
				// if setDevices shrank the list before refresh.
				if (connecting || position >= devices.size()) {
					return;
				}
				// Set before connecting, so that a second tap cannot start another connection at
				// the same time.
				connecting = true;
				BluetoothDevice device = devices.get(position);
				controller.stopScan();
				statusView.setText("正在连接" + device.getName() + "...");
				controller.connect(device);
			}
		});
		dialog.findViewById(R.id.btn_btscan_rescan_paysdk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
		dialog.findViewById(R.id.btn_btscan_cancel_paysdk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		// The back key cancels the dialog and takes the same path as the cancel button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				cancel();
			}
		});
	}

	/**
	 * 用户放弃选择设备
	 */
	private void cancel() {
		connecting = false;
		// dismiss does not fire the cancel listener, so cancel is not entered a second time.
		dismiss();
		controller.stopScan();
		// The dialog never reports to the flow itself; ending the flow is left to the controller.
		controller.interrupt();
	}

	private void startScan() {
		connecting = false;
		// Clearing and redrawing first empties the visible list before new results arrive.
		devices.clear();
		refresh();
		statusView.setText("正在搜索设备...");
		controller.scan();
	}

	@Override
	public void show() {
		if (dialog == null) {
			create();
		}
		// The dialog is not shown when the activity is finishing or the dialog is already showing,
		// but a fresh scan starts in every case.
		if (!activity.isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}
		startScan();
	}

	@Override
	public void dismiss() {
		// Does nothing before the first show or when the dialog is already hidden.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void setDevices(List<BluetoothDevice> found) {
		// Replaces the list rather than appending to it; a null list leaves it empty.
		devices.clear();
		if (found != null) {
			devices.addAll(found);
		}
	}

	@Override
	public void refresh() {
		// Before the first show there is no adapter, so only the in-memory list is updated.
		if (adapter == null) {
			return;
		}
		adapter.clear();
		for (BluetoothDevice device : devices) {
			// Each row shows the device name on one line and its address on the next.
			adapter.add(device.getName() + "\n" + device.getAddress());
		}
		adapter.notifyDataSetChanged();
		// Prompts only when there is something to choose and no connection is pending; an empty
		// list keeps the searching text.
		if (!connecting && !devices.isEmpty()) {
			statusView.setText("请选择要连接的设备");
		}
	}

	@Override
	public void setConnectedDevice(BluetoothDevice device) {
		// Success resets the flag and closes the picker without going through cancel, so the
		// controller's interrupt is not called.
		connecting = false;
		dismiss();
	}

	@Override
	public void connectFailed() {
		connecting = false;
		// statusView is null until the first show builds the dialog.
		if (statusView != null) {
			statusView.setText("连接失败,请重新选择设备或重新搜索");
		}
	}

	@Override
	public void onScanTimeout() {
		// During a connection the timeout keeps the connecting text. Otherwise the message depends
		// on whether any device was found.
		if (statusView != null && !connecting) {
			statusView.setText(devices.isEmpty() ? "未搜索到设备,请打开设备后重新搜索" : "搜索结束,请选择要连接的设备");
		}
	}
}
