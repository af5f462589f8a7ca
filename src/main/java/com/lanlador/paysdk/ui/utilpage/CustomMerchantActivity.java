/*
 * Lets the user pick a merchant filtered by area, industry and keyword, and returns the choice to
 * the caller. The area comes from the last known location through ProvinceLoadTask, or from the
 * area picker opened as page 144, whose answer arrives in onActivityResult. Once an area is known,
 * IndustryLoadTask fills the industry grid when no industry code was passed in, and
 * MerchantSearchTask fills the merchant list. The province and city fields hold the current area,
 * city first, and a non-empty industryCode replaces the industry in every search. Tapping an open
 * merchant returns it under result code 273.
 */
package com.lanlador.paysdk.ui.utilpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.adapter.IndustryAdapter;
import com.lanlador.paysdk.adapter.MerchantAdapter;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.beans.MerchantArea;
import com.lanlador.paysdk.framework.beans.MerchantCity;
import com.lanlador.paysdk.framework.beans.MerchantIndustry;
import com.lanlador.paysdk.framework.beans.MerchantIndustrySet;
import com.lanlador.paysdk.framework.beans.MerchantInfo;
import com.lanlador.paysdk.framework.beans.MerchantInfoSet;
import com.lanlador.paysdk.framework.beans.MerchantProvince;
import com.lanlador.paysdk.framework.beans.MerchantProvinceSet;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

import java.util.ArrayList;

/**
 * 商户视图
 */
public class CustomMerchantActivity extends ExActivity {
    private static final String TAG = "CustomMerchantActivity";

    private TextView feeView;

    /**
     * Current area; wherever the area is read, city wins over province, and a province alone means
     * a whole-province choice.
     */
    private MerchantProvince province;
    private MerchantCity city;
    private TextView cityView;
    private EditText keywordEdit;
    private TextView searchView;

    private LinearLayout industryLayout;
    private HorizontalScrollView industryScroll;
    private GridView industryGrid;
    private IndustryAdapter industryAdapter;
    /**
     * Width of one industry column in dp; the grid width adds 10 dp per column to it.
     */
    private int columnWidth = 70;

    private ListView merchantList;
    private MerchantAdapter merchantAdapter;

    /**
     * Industry passed in through the "_industry" extra; when non-empty it replaces the industry in
     * every merchant query, whatever the grid shows.
     */
    private String industryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_custom_paysdk);

        // Views are bound first because loadLocation and the result handlers write to them.
        initViews();

        loadLocation();
        readIntentIndustry();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // 返回按钮
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                CustomMerchantActivity.this.finish();
            }
        });
        // 标题
        ((TextView) findViewById(R.id.tv_title)).setText("关注商户");

        feeView = (TextView) findViewById(R.id.tv_custom_merchant_fee);

        cityView = (TextView) findViewById(R.id.tv_city);
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Passes the current area, city first, to the picker so it can start from it; null
                // when neither has been set yet.
                General area = null;
                if (city != null) {
                    area = city;
                } else if (province != null) {
                    area = province;
                }

                Bundle arg = new Bundle();
                arg.putSerializable("area", area);

                // Uses 144 as both the page and the request code; onActivityResult handles only
                // request 144.
                UiEnvService.getInstance().startPageForResult(144, arg, 144);
            }
        });

        keywordEdit = (EditText) findViewById(R.id.et_keyword);
        searchView = (TextView) findViewById(R.id.tv_search);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                MerchantArea area = currentArea();
                // Searching needs an area id; without one the tap does nothing.
                if (area == null || area.getAreaId() == null) {
                    return;
                }

                MerchantIndustry selectedIndustry = industryAdapter.getSelectedIndustry();
                String industry = null;
                // isEmpty is checked first, so with an industry code passed in the grid selection
                // is not read; the "-999" all-industries entry maps to a null industry, meaning no
                // filter.
                if (TextUtils.isEmpty(industryCode) && !"-999".equals(selectedIndustry.getIndustryId())) {
                    industry = selectedIndustry.getIndustryId();
                }

                CustomMerchantActivity.MerchantSearchTask merchantSearchTask = new CustomMerchantActivity.MerchantSearchTask(CustomMerchantActivity.this);
                // Arguments are positional: industry id, area id, keyword, as queryMerchants
                // expects.
                merchantSearchTask.executeFast(new String[]{industry, area.getAreaId(), keywordEdit.getText().toString()});
            }
        });

        industryLayout = (LinearLayout) findViewById(R.id.layout_industry);
        industryScroll = (HorizontalScrollView) findViewById(R.id.sv_industry);
        industryGrid = (GridView) findViewById(R.id.gv_industry);
        industryGrid.setColumnWidth(AmountValidator.dipToPx(this, columnWidth));
        industryAdapter = new IndustryAdapter(this);
        industryGrid.setAdapter(industryAdapter);
        industryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // Same area guard as the search button; without an area the selection is not
                // updated either.
                MerchantArea area = currentArea();
                if (area == null || area.getAreaId() == null) {
                    return;
                }

                MerchantIndustry industry = (MerchantIndustry) industryAdapter.getItem(position);
                // The tapped industry becomes the selection before the query, so a later search
                // button tap reuses it.
                industryAdapter.setSelectedIndustry(industry);
                industryAdapter.notifyDataSetChanged();

                String industryId = null;
                if (TextUtils.isEmpty(industryCode) && !"-999".equals(industry.getIndustryId())) {
                    industryId = industry.getIndustryId();
                }

                CustomMerchantActivity.MerchantSearchTask merchantSearchTask = new CustomMerchantActivity.MerchantSearchTask(CustomMerchantActivity.this);
                merchantSearchTask.executeFast(new String[]{industryId, area.getAreaId(), keywordEdit.getText().toString()});
            }
        });

        merchantList = (ListView) findViewById(R.id.lv_merchant);
        merchantAdapter = new MerchantAdapter(this);
        merchantList.setAdapter(merchantAdapter);
        merchantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                MerchantInfo merchant = (MerchantInfo) merchantAdapter.getItem(position);

                // Only merchants whose status is the string "true" can be chosen; any other shows
                // a toast and the page stays open.
                if ("true".equals(merchant.getStatus())) {
                    Intent intent = new Intent();
                    intent.putExtra("merchant", merchant);
                    // Returns the merchant to the caller under result code 273 and closes.
                    CustomMerchantActivity.this.setResult(273, intent);
                    CustomMerchantActivity.this.finish();
                } else {
                    UiEnvService.getInstance().showToast(CustomMerchantActivity.this, "商户休息中，请试试其他商户。");
                }
            }
        });
    }

    /**
     * 本地定位
     */
    private void loadLocation() {
        // With a last known location the provinces are queried from it and keyword search is
        // shown; without one the area picker opens at once and keyword search stays hidden until
        // an area is chosen.
        if (AppEnvService.getInstance().locationService.getLastLocation() != null) {
            String longitude = String.valueOf(AppEnvService.getInstance().locationService.getLastLocation().getLongitude());
            String latitude = String.valueOf(AppEnvService.getInstance().locationService.getLastLocation().getLatitude());

            CustomMerchantActivity.ProvinceLoadTask provinceLoadTask = new ProvinceLoadTask(this);
            provinceLoadTask.executeFast(new String[]{longitude, latitude});

            keywordEdit.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);
        } else {
            UiEnvService.getInstance().startPageForResult(144, null, 144);

            keywordEdit.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);
        }
    }

    /**
     * 获取当前区域
     */
    private MerchantArea currentArea() {
        // City has priority over province; null means no area has been located or chosen yet.
        MerchantArea area = null;
        if (city != null) {
            area = city;
        } else if (province != null) {
            area = province;
        }
        return area;
    }

    /**
     * 获取传入的行业号
     */
    private void readIntentIndustry() {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("_industry")) {
                industryCode = bundle.getString("_industry");
            }
        }

        // The industry bar is made visible only when no industry code was passed; otherwise it
        // keeps the visibility the layout gives it.
        if (TextUtils.isEmpty(industryCode)) {
            industryLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 选择省市后加载数据
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 144) {
            // Only an area result from CustomMerchantCityActivity is handled; other result codes
            // leave the page as it was.
            if (resultCode == CustomMerchantCityActivity.RESULT_AREA) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    MerchantArea area = (MerchantArea) bundle.getSerializable("area");
                    // A missing area shows a prompt in the city view and hides keyword search.
                    if (area == null) {
                        cityView.setText("无法获取当前位置，请手动选择");
                        keywordEdit.setVisibility(View.GONE);
                        searchView.setVisibility(View.GONE);
                        return;
                    }

                    String areaId = null, areaName = null;// 城市或省份的Id、Name
                    // Choosing a province clears the city so currentArea falls back to the
                    // province; choosing a city also takes its province from it.
                    if (area instanceof MerchantProvince) {
                        province = (MerchantProvince) area;
                        city = null;
                        areaId = province.getProvinceId();
                        areaName = province.getProvinceName();
                    } else if (area instanceof MerchantCity) {
                        city = (MerchantCity) area;
                        province = city.getMerchantProvince();
                        areaId = city.getCityId();
                        areaName = city.getCityName();
                    }

                    // An area of any other type, or one without id or name, stops here before the
                    // views change, and no search runs.
                    if (areaId == null || areaName == null) {
                        return;
                    }

                    cityView.setText(areaName);

                    keywordEdit.setVisibility(View.VISIBLE);
                    searchView.setVisibility(View.VISIBLE);

                    // Industries are reloaded for the new area only when no industry code was
                    // passed in.
                    if (TextUtils.isEmpty(industryCode)) {
                        CustomMerchantActivity.IndustryLoadTask industryLoadTask = new IndustryLoadTask(this);
                        industryLoadTask.executeFast(new String[]{areaId});
                    }

                    CustomMerchantActivity.MerchantSearchTask merchantSearchTask = new CustomMerchantActivity.MerchantSearchTask(this);
                    // The new search passes a null industry, meaning no filter, and
                    // IndustryLoadTask likewise resets the grid selection to the all entry.
                    merchantSearchTask.executeFast(new String[]{null, areaId, keywordEdit.getText().toString()});
                }
            }
        }
    }


    /**
     * 省数据加载
     */
    private class ProvinceLoadTask extends ProgressTask<String, MerchantProvinceSet> {
        public ProvinceLoadTask( Activity activity ) {
            super(activity);
        }

        @Override
        public MerchantProvinceSet doInBackground( String... param ) {
            return queryProvinces(param);
        }

        /**
         * 取得区域数据
         *
         * @param param (longitude, latitude)
         */
        public MerchantProvinceSet queryProvinces( String... param ) {
            // The order is longitude, then latitude, as loadLocation passes them.
            return AppEnvService.getInstance().apiService.queryAreaMerchants(param[0], param[1]);
        }

        @Override
        public void doStuffWithResult( MerchantProvinceSet merchantProvinceSet ) {
            showProvinces(merchantProvinceSet);
        }

        /**
         * 显示省份信息
         */
        public void showProvinces( MerchantProvinceSet merchantProvinceSet ) {
            do {
                // Null or code -1 shows the generic load-failure toast; code 29 below ends the
                // flow, and any other failure shows the server message.
                if (merchantProvinceSet == null || merchantProvinceSet.code == -1) {
                    UiEnvService.getInstance().showToast(CustomMerchantActivity.this, getResources().getString(R.string.load_fail_paysdk));
                    break;
                }
                if (!merchantProvinceSet.isSuccess()) {
                    if (merchantProvinceSet.code == 29) {// Token验签失败
                        FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                        break;
                    } else {
                        UiEnvService.getInstance().showToast(CustomMerchantActivity.this, merchantProvinceSet.getMsg());
                        break;
                    }
                }

                // The inner do-while lets invalid province data be skipped with break, leaving the
                // current area and city view untouched.
                do {
                    // 城市数据不合法则不处理
                    if (merchantProvinceSet.getMerchantProvinceList() == null ||
                            merchantProvinceSet.getMerchantProvinceList().size() == 0 ||
                            merchantProvinceSet.getMerchantProvinceList().get(0) == null ||
                            merchantProvinceSet.getMerchantProvinceList().get(0).getMerchantCityList() == null ||
                            merchantProvinceSet.getMerchantProvinceList().get(0).getMerchantCityList().size() == 0) {
                        break;
                    }

                    // Only the first province and its first city are used as the located area.
                    province = merchantProvinceSet.getMerchantProvinceList().get(0);
                    city = province.getMerchantCityList().get(0);
                    cityView.setText(city.getCityName());
                    // A city with merchant count "0" opens the picker with a message and skips
                    // both loads; city and the city view have already been set to it.
                    if ("0".equals(city.getMercCount())) {// 搜索商户数为"0"时跳转城市选择界面
                        Bundle arg = new Bundle();
                        arg.putString("city", city == null ? null : city.getCityName() + "商户升级中,请选择其他城市");
                        UiEnvService.getInstance().startPageForResult(144, arg, 144);
                        break;
                    }

                    // Same rule as after a manual choice: industries load only without an industry
                    // code, and the first search has no industry filter.
                    if (TextUtils.isEmpty(industryCode)) {
                        IndustryLoadTask industryLoadTask = new IndustryLoadTask(CustomMerchantActivity.this);
                        industryLoadTask.executeFast(new String[]{city.getCityId()});
                    }

                    MerchantSearchTask merchantSearchTask = new MerchantSearchTask(CustomMerchantActivity.this);
                    merchantSearchTask.executeFast(new String[]{null, city.getCityId(), keywordEdit.getText().toString()});
                }
                while (false);
            }
            while (false);
        }
    }

    /**
     * 行业数据加载
     */
    private class IndustryLoadTask extends ProgressTask<String, MerchantIndustrySet> {
        public IndustryLoadTask( Activity activity ) {
            super(activity);
        }

        @Override
        public MerchantIndustrySet doInBackground( String... param ) {
            return queryIndustries(param);
        }

        /**
         * 取得行业视图数据
         *
         * @param param (provinceId/cityId)
         */
        public MerchantIndustrySet queryIndustries( String... param ) {
            // The area id is passed through with the fixed second argument "999".
            return AppEnvService.getInstance().apiService.queryIndustryInfo(param[0], "999");
        }

        @Override
        public void doStuffWithResult( MerchantIndustrySet merchantIndustrySet ) {
            showIndustries(merchantIndustrySet);
        }

        /**
         * 显示行业信息
         */
        public void showIndustries( MerchantIndustrySet merchantIndustrySet ) {
            do {
                if (merchantIndustrySet == null || merchantIndustrySet.code == -1) {
                    UiEnvService.getInstance().showToast(CustomMerchantActivity.this, getResources().getString(R.string.load_fail_paysdk));
                    break;
                }
                if (!merchantIndustrySet.isSuccess()) {
                    if (merchantIndustrySet.code == 29) {// Token验签失败
                        FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                        break;
                    } else {
                        UiEnvService.getInstance().showToast(CustomMerchantActivity.this, merchantIndustrySet.getMsg());
                        break;
                    }
                }

                // Rebuilt on every load, so the selection always resets to the synthetic all entry
                // that is added first.
                ArrayList industries = new ArrayList();

                // 默认“全部”行业
                MerchantIndustry allIndustries = new MerchantIndustry();
                // "-999" is the marker the search handlers turn into a null industry.
                allIndustries.setIndustryId("-999");// 全部行业“-999”
                allIndustries.setIndustryName("全部");
                allIndustries.setImgDesc("F03B");
                industryAdapter.setSelectedIndustry(allIndustries);
                industries.add(allIndustries);
                // 具体行业
                if (merchantIndustrySet.getMerchantIndustryList() != null) {
                    industries.addAll(merchantIndustrySet.getMerchantIndustryList());
                }
                // 列数
                int columnCount = 4;
                // Up to eight entries use four columns; above that the count is half rounded up,
                // giving two rows: 11 entries give 11 / 2 = 5, plus 1 for the odd count, so 6
                // columns.
                if (industries.size() > 8) {
                    columnCount = industries.size() / 2;
                    if (industries.size() % 2 == 1) {
                        columnCount = columnCount + 1;
                    }
                }

                // 根据列数设置gridview宽度
                int width = AmountValidator.dipToPx(CustomMerchantActivity.this, (columnWidth + 10) * columnCount);
                // Each column takes columnWidth plus 10 dp, so 6 columns make (70 + 10) * 6 = 480
                // dp, converted to pixels before being set as the grid width.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                industryGrid.setLayoutParams(params);
                // 设置列数
                industryGrid.setNumColumns(columnCount);
                // Column count and width are set before the data, so the grid lays out the new
                // list with them.
                industryAdapter.setIndustries(industries);
            }
            while (false);
        }
    }

    /**
     * 商户查询
     */
    private class MerchantSearchTask extends ProgressTask<String, MerchantInfoSet> {
        public MerchantSearchTask( Activity activity ) {
            super(activity);
        }

        @Override
        public MerchantInfoSet doInBackground( String... param ) {
            return queryMerchants(param);
        }

        /**
         * 查询商户信息
         *
         * @param param (industryId, areaId, keyword)
         */
        public MerchantInfoSet queryMerchants( String... param ) {
            // A non-empty industry code from the intent replaces whatever industry the caller
            // passed, including null.
            String industryId = param[0];
            if (!TextUtils.isEmpty(industryCode)) {
                industryId = industryCode;
            }
            return AppEnvService.getInstance().apiService.queryMerchants(industryId, param[1], null, null, param[2], "1", "30");
        }

        @Override
        public void doStuffWithResult( MerchantInfoSet merchantInfoSet ) {
            showMerchants(merchantInfoSet);
        }

        /**
         * 显示商户信息
         */
        public void showMerchants( MerchantInfoSet merchantInfoSet ) {
            do {
                if (merchantInfoSet == null || merchantInfoSet.code == -1) {
                    UiEnvService.getInstance().showToast(CustomMerchantActivity.this, getResources().getString(R.string.load_fail_paysdk));
                    break;
                }
                if (!merchantInfoSet.isSuccess()) {
                    if (merchantInfoSet.code == 29) {// Token验签失败
                        FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                        break;
                    } else {
                        UiEnvService.getInstance().showToast(CustomMerchantActivity.this, merchantInfoSet.getMsg());
                        break;
                    }
                }

                // The adapter list is replaced, not appended to; on any failure above, the
                // previous list stays on screen.
                merchantAdapter.setMerchants((ArrayList) merchantInfoSet.getMerchants());
            }
            while (false);
        }
    }

}
