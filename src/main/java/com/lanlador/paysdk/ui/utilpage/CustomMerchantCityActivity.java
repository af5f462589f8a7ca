/*
 * Lets the user pick a merchant area, either a whole province or one city in it, and returns it to
 * the caller. AreaLoadTask loads every province with its cities once. A single list view then
 * shows either the provinces or the cities of shownProvince, and onBackPressed steps from cities
 * back to provinces before closing. answer returns a pick with result code RESULT_AREA, not
 * RESULT_OK, and puts the area in the "area" extra.
 */
package com.lanlador.paysdk.ui.utilpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.beans.MerchantArea;
import com.lanlador.paysdk.framework.beans.MerchantCity;
import com.lanlador.paysdk.framework.beans.MerchantProvince;
import com.lanlador.paysdk.framework.beans.MerchantProvinceSet;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 商户城市选择: 先选省份, 再选城市(或“全省”). 选中的区域以结果码336、extra "area" 返回.
 * extras: "area" 当前区域(可空), "city" 提示文字(可空).
 */
public class CustomMerchantCityActivity extends ExActivity {
    /** 选择区域的结果码, 与 CustomMerchantActivity 一致 */
    public static final int RESULT_AREA = 336;

    private TextView tipView;
    private ListView areaList;
    /**
     * Filled only by AreaLoadTask; in province mode, list positions index straight into it.
     */
    private List<MerchantProvince> provinces = new ArrayList<MerchantProvince>();
    /** 正在显示其城市的省份; null 时显示省份列表 */
    private MerchantProvince shownProvince;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_city_paysdk);

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.city_title_paysdk));
        tipView = (TextView) findViewById(R.id.tv_city_tip);

        Bundle bundle = getIntent().getExtras();
        // A non-empty "city" text takes priority over "area". With only an area, a MerchantCity
        // shows its city name, and any other MerchantArea is cast to MerchantProvince to get its
        // province name.
        if (bundle != null && !TextUtils.isEmpty(bundle.getString("city"))) {
            tipView.setText(bundle.getString("city"));
        } else if (bundle != null && bundle.getSerializable("area") instanceof MerchantArea) {
            General area = (General) bundle.getSerializable("area");
            tipView.setText(getString(R.string.city_current_paysdk, area instanceof MerchantCity
                    ? ((MerchantCity) area).getCityName() : ((MerchantProvince) area).getProvinceName()));
        }

        areaList = (ListView) findViewById(R.id.lv_area);
        areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // shownProvince tells which list is showing. A tap on a province only swaps the
                // list; a tap in city mode returns a result.
                if (shownProvince == null) {
                    showCities(provinces.get(position));
                } else if (position == 0) {
                    // “全省”
                    answer(shownProvince);
                } else {
                    // Rows are offset by one because of the whole-province row: position 3 is
                    // index 2, the third city.
                    MerchantCity city = shownProvince.getMerchantCityList().get(position - 1);
                    // 商户数为"0"的城市不可选
                    if ("0".equals(city.getMercCount())) {
                        UiEnvService.getInstance().showToast(CustomMerchantCityActivity.this, getString(R.string.city_no_merchant_paysdk, city.getCityName()));
                        return;
                    }
                    // Links the city to its province before returning it, so the result carries
                    // both.
                    city.setMerchantProvince(shownProvince);
                    answer(city);
                }
            }
        });

        // The list has no adapter until the task's result arrives.
        new AreaLoadTask(this).executeFast();
    }

    @Override
    public void onBackPressed() {
        // 城市列表返回省份列表
        if (shownProvince != null) {
            showProvinces();
        } else {
            finish();
        }
    }

    /**
     * Used for both kinds of pick; a province from the whole-province row and a city are each
     * passed as a MerchantArea.
     */
    private void answer(MerchantArea area) {
        Intent intent = new Intent();
        intent.putExtra("area", area);
        setResult(RESULT_AREA, intent);
        finish();
    }

    private void showProvinces() {
        // Clearing shownProvince switches the click handler back to province mode. Provinces keep
        // the order they were loaded in.
        shownProvince = null;
        List<String> names = new ArrayList<String>();
        for (MerchantProvince province : provinces) {
            names.add(province.getProvinceName());
        }
        areaList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private void showCities(MerchantProvince province) {
        shownProvince = province;
        List<String> names = new ArrayList<String>();
        // This row is present even for a province with no city list, so any province can be chosen
        // whole.
        names.add(getString(R.string.city_whole_province_paysdk, province.getProvinceName()));
        if (province.getMerchantCityList() != null) {
            for (MerchantCity city : province.getMerchantCityList()) {
                names.add(city.getCityName());
            }
        }
        areaList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * 加载全部省市
     */
    private class AreaLoadTask extends ProgressTask<Void, MerchantProvinceSet> {
        public AreaLoadTask(Activity activity) {
            super(activity, false, false, true);
        }

        @Override
        public MerchantProvinceSet doInBackground(Void... params) {
            // 不带经纬度查询, 得到全部省市
            return AppEnvService.getInstance().apiService.queryAreaMerchants(null, null);
        }

        @Override
        public void doStuffWithResult(MerchantProvinceSet result) {
            // A null result or code -1 shows a load failure and leaves the list empty; this page
            // offers no retry.
            if (result == null || result.code == -1) {
                UiEnvService.getInstance().showToast(CustomMerchantCityActivity.this, getString(R.string.city_load_fail_paysdk));
                return;
            }
            if (!result.isSuccess()) {
                if (result.code == 29) {// Token验签失败
                    FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                } else {
                    // Other failures show the server message, and the list stays empty.
                    UiEnvService.getInstance().showToast(CustomMerchantCityActivity.this, result.getMsg());
                }
                return;
            }
            // The list is replaced, not appended to. A null province list gives an empty province
            // view.
            provinces.clear();
            if (result.getMerchantProvinceList() != null) {
                for (MerchantProvince province : result.getMerchantProvinceList()) {
                    provinces.add(province);
                }
            }
            showProvinces();
        }
    }
}
