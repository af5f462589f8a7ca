/*
 * Lists the device models from UiEnvService.SelectDeviceTypeData, each with its name and icon.
 * Picking one stores it in AppEnvService.deviceModel, the field DeviceActiveActivity reads. The
 * page then opens page 4 and closes itself.
 */
package com.lanlador.paysdk.ui.device;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.ui.ExActivity;

import java.util.List;

/**
 * 选择设备类型: 列出接入方登记的设备型号(UiEnvService.SelectDeviceTypeData), 选中后进入设备激活页(4).
 */
public class SelectDeviceTypeActivity extends ExActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_device_type_paysdk);

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.device_type_title_paysdk));

		// Fetched once; the same list backs the adapter and is indexed by the click position.
		final List<DeviceModel> models = UiEnvService.SelectDeviceTypeData.getDeviceModels();

		ListView typeList = (ListView) findViewById(R.id.lv_device_type);
		typeList.setAdapter(new ArrayAdapter<DeviceModel>(this, R.layout.item_device_type_paysdk, R.id.tv_device_name, models) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates item_device_type_paysdk. The name text is then replaced
				// with getDevName, because the base adapter would otherwise show the model's
				// toString.
				View view = super.getView(position, convertView, parent);
				DeviceModel model = getItem(position);
				((TextView) view.findViewById(R.id.tv_device_name)).setText(model.getDevName());
				((ImageView) view.findViewById(R.id.iv_device_icon)).setImageDrawable(model.getDevIcon().getDrawable(getContext()));
				return view;
			}
		});
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 选中的型号即本次要激活的设备型号
				AppEnvService.getInstance().deviceModel = models.get(position);
				UiEnvService.getInstance().startPage(4, null);
				finish();
			}
		});
	}
}
