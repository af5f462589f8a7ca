/*
 * Lists the member's locally stored readers and lets the user make one current. showDevices
 * reloads the list from dataService on every onResume and after each pick, marking the entry whose
 * posId equals the user's current one. Picking an entry sets it as the user's posDevice and saves
 * the user. "Bind new" opens page 8. Both the back icon and the back key go through goBack, which
 * ends a TYPE_BINDDEV flow with RET_CODE_INTERRUPT and otherwise just closes the page.
 */
package com.lanlador.paysdk.ui.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的设备: 本地保存的会员设备列表, 点选设为启用设备; “绑定新设备”进入设备类型选择(8).
 * 设备绑定流程从此页开始, 在此页返回即中断流程.
 */
public class SelectDeviceNoActivity extends ExActivity implements View.OnClickListener {
	private ListView deviceList;
	private TextView emptyView;
	/**
	 * Backs both the adapter and the click handler, so list positions index straight into it.
	 */
	private List<PosDevice> devices = new ArrayList<PosDevice>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_no_paysdk);

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_list_title_paysdk));
		findViewById(R.id.tv_bind_new).setOnClickListener(this);
		emptyView = (TextView) findViewById(R.id.tv_empty);
		deviceList = (ListView) findViewById(R.id.lv_device);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 设为启用设备
				AppEnvService.getInstance().user.setPosDevice(devices.get(position));
				AppEnvService.getInstance().dataService.saveUser(AppEnvService.getInstance().user);
				UiEnvService.getInstance().showToast(SelectDeviceNoActivity.this, getString(R.string.device_selected_paysdk));
				// Rebuilding the list moves the current-device marker to the entry just picked.
				showDevices();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 绑定新设备回来后刷新
		showDevices();
	}

	private void showDevices() {
		// With no user, nothing is loaded and the list keeps whatever it showed before.
		if (AppEnvService.getInstance().user == null) {
			return;
		}
		// Cleared and refilled in place, so the click handler and the new adapter share one list.
		// A null result from dataService leaves the list empty and shows the empty hint.
		devices.clear();
		List<PosDevice> stored = AppEnvService.getInstance().dataService.getPosDevices(String.valueOf(AppEnvService.getInstance().user.getMemberId()));
		if (stored != null) {
			devices.addAll(stored);
		}
		// 没有设备时显示提示
		emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
		// Read once per rebuild; the adapter compares each row against this snapshot.
		final String currentPosId = AppEnvService.getInstance().user.getPosId();
		deviceList.setAdapter(new ArrayAdapter<PosDevice>(this, android.R.layout.simple_list_item_2, android.R.id.text1, devices) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView supplies the two-line row, and both of its texts are then
				// overwritten. text1 gets the current marker appended when the row's posId matches
				// the current one.
				View view = super.getView(position, convertView, parent);
				PosDevice device = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(getString(R.string.device_pos_id_paysdk, device.getPosId())
						+ (TextUtils.equals(currentPosId, device.getPosId()) ? getString(R.string.device_current_paysdk) : ""));
				((TextView) view.findViewById(android.R.id.text2)).setText(getString(R.string.device_term_id_paysdk, device.getTermId()));
				return view;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			goBack();
		} else if (v.getId() == R.id.tv_bind_new) {
			UiEnvService.getInstance().startPage(8, null);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish cannot bypass goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void goBack() {
		// 设备绑定流程中返回, 中断流程
		if (AppEnvService.getInstance().order != null && EnumClass.TYPE_FLOW.TYPE_BINDDEV == AppEnvService.getInstance().order.getFlowType()) {
			FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INTERRUPT);
		} else {
			finish();
		}
	}
}
