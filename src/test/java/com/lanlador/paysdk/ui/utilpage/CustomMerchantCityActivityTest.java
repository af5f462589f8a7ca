/*
 * Tests the merchant picker under Robolectric. Built with no location, the merchant screen opens
 * the city picker. The picker moves through levels inside one list and refuses a city that has no
 * merchants. The area it returns is handed back to the merchant screen by hand, which then shows
 * the city and an industry bar, and returns the tapped merchant with result code 273.
 */
package com.lanlador.paysdk.ui.utilpage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.framework.beans.MerchantCity;
import com.lanlador.paysdk.framework.beans.MerchantIndustry;
import com.lanlador.paysdk.framework.beans.MerchantInfo;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.ui.ScreenTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomMerchantCityActivityTest {
	final ScreenTestSupport s = new ScreenTestSupport();

	@Before
	public void setUp() throws Exception {
		s.setUp();
		AppEnvService.getInstance().token = s.login("13800000001", "123456");
	}

	@After
	public void tearDown() {
		s.tearDown();
	}

	@Test
	public void merchantPickerTakesThePickedCityAndGivesBackTheMerchant() throws Exception {
		// 无定位时商户页先打开城市选择(144)
		CustomMerchantActivity merchants = Robolectric.buildActivity(CustomMerchantActivity.class).setup().get();
		s.settle();
		CustomMerchantCityActivity picker = s.last(CustomMerchantCityActivity.class);
		ListView areas = (ListView) picker.findViewById(R.id.lv_area);
		// The top level of the picker has three rows.
		assertEquals(3, areas.getCount());

		// 北京没有商户: 不可选
		areas.performItemClick(null, 2, 2);
		areas.performItemClick(null, 1, 1);
		assertEquals("北京市商户升级中，请选择其他城市", ShadowToast.getTextOfLatestToast());
		picker.onBackPressed();
		areas.performItemClick(null, 1, 1);
		// At this level row 0 is the whole-province entry, so the tap on row 1 that follows picks
		// the first city of Guangdong.
		assertEquals("全省（广东省）", areas.getItemAtPosition(0));
		areas.performItemClick(null, 1, 1);

		ShadowActivity shadow = shadowOf(picker);
		assertEquals(CustomMerchantCityActivity.RESULT_AREA, shadow.getResultCode());
		// The area comes back as a serializable MerchantCity under the "area" extra, together with
		// its province.
		MerchantCity city = (MerchantCity) shadow.getResultIntent().getSerializableExtra("area");
		assertEquals("广东省", city.getMerchantProvince().getProvinceName());
		// Robolectric does not pass results between separately built activities, so the picker's
		// code and intent are given to the merchant screen by hand.
		shadowOf(merchants).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		s.settle();
		assertEquals("广州市", ((TextView) merchants.findViewById(R.id.tv_city)).getText().toString());
		// 行业栏以“全部”开头, 选过具体行业后可回到不限行业
		GridView industries = (GridView) merchants.findViewById(R.id.gv_industry);
		assertEquals("全部", ((MerchantIndustry) industries.getItemAtPosition(0)).getIndustryName());

		// 选中营业中的商户: 以273带回
		((ListView) merchants.findViewById(R.id.lv_merchant)).performItemClick(null, 0, 0);
		// Picking a merchant that is open finishes with code 273 and the merchant in the
		// "merchant" extra.
		assertEquals(273, shadowOf(merchants).getResultCode());
		assertEquals("广州茶楼", ((MerchantInfo) shadowOf(merchants).getResultIntent().getSerializableExtra("merchant")).getMerchantName());
	}
}
