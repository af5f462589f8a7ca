/*
 * Walks the bank-card identification pages against the gateway and PresentedReader using
 * ScreenTestSupport. It covers the card list, reading a card by swipe, the form for holder, ID,
 * mobile and SMS code, the state page a trade opens, and photo upload. Pages open through
 * UiEnvService.startPage by number and are reached by clicks and settle(). Results between pages
 * are handed over by hand with receiveResult. Gateway state is checked through checkBankCard and
 * smsCode.
 */
package com.lanlador.paysdk.ui.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlador.paysdk.PaySdkEnvionment;
import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.ui.ScreenTestSupport;
import com.lanlador.paysdk.ui.device.DeviceActiveConfirmActivity;
import com.lanlador.paysdk.ui.device.SelectDeviceNoActivity;
import com.lanlador.paysdk.ui.device.SelectDeviceTypeActivity;
import com.lanlador.paysdk.ui.payflow.SwipePayActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import devicesim.PresentedReader;

@RunWith(RobolectricTestRunner.class)
public class CardIdentityFlowTest {
	/** 种子数据中的信用卡: 孙七, 农业银行 */
	static final String CARD = "6228480098765432", HOLDER = "孙七", CERT = "320102199107072222", MOBILE = "13900000002";
	final ScreenTestSupport s = new ScreenTestSupport();

	@Before
	public void setUp() throws Exception {
		s.setUp();
		// ScreenTestSupport.setUp has just cleared the reader list, so each test adds the one
		// reader it may bind or pick.
		PresentedReader.addReader("DQM2-0001", "00:11:22:33:44:01", "DQ20180001");
	}

	@After
	public void tearDown() {
		s.tearDown();
	}

	@Test
	public void swipedCardIsIdentifiedByFourElementsAndListed() throws Exception {
		bindReader();
		Bundle menu = new Bundle();
		menu.putBoolean("FLAG_GO_IDENTITY", false);
		// Page 80 opens CardIdentityListActivity, where the seeded member already has one
		// identified card at row 0.
		UiEnvService.getInstance().startPage(80, menu);
		s.settle();
		CardIdentityListActivity list = s.last(CardIdentityListActivity.class);
		assertEquals("招商银行 6225880012345678\n已认证", ((ListView) list.findViewById(R.id.lv_cards)).getItemAtPosition(0));
		list.findViewById(R.id.btn_add_card).performClick();
		s.settle();

		// 85: 刷卡读取卡号
		AddCardIdentifyEntryActivity entry = s.last(AddCardIdentifyEntryActivity.class);
		PresentedReader.presentMagCard(CARD, CARD + "=30122011234567890", null, "3012");
		entry.findViewById(R.id.btn_swipe_card).performClick();
		s.settle();
		SwipePayActivity swipe = s.last(SwipePayActivity.class);
		// The swipe page may have finished on its own; the reader is picked from the scan dialog
		// only if it has not.
		if (!swipe.isFinishing()) {
			s.pickReader("DQM2-0001");
		}
		assertTrue(swipe.isFinishing());
		// Robolectric does not pass one activity's result to another, so the swipe result is fed
		// to the entry page here.
		shadowOf(entry).receiveResult(swipe.getIntent(), shadowOf(swipe).getResultCode(), shadowOf(swipe).getResultIntent());
		s.settle();

		// 83: 四要素 + 短信验证码
		AddCardFirstActivity form = s.last(AddCardFirstActivity.class);
		// The swiped number comes back grouped in fours.
		assertEquals("6228 4800 9876 5432", text(form, R.id.ed_cardofnumber_1));
		// Answers the dialog the form opens with tv_no_mine, so the mobile is typed by hand;
		// tv_mine is exercised in its own test.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_mine).performClick();
		Dialog state = submit(form, HOLDER, MOBILE);
		assertEquals("认证成功", text(state, R.id.tv_desription));
		state.findViewById(R.id.btn_go).performClick();
		// Confirming success closes the list page too, and reopening page 80 below shows the new
		// card as the second row.
		assertTrue(list.isFinishing());

		UiEnvService.getInstance().startPage(80, menu);
		s.settle();
		ListView cards = (ListView) s.last(CardIdentityListActivity.class).findViewById(R.id.lv_cards);
		assertEquals(2, cards.getCount());
		assertEquals("农业银行 " + CARD + "\n已认证", cards.getItemAtPosition(1));
	}

	@Test
	public void tradeCardStateAnswersOkOnceTheCardIsIdentified() throws Exception {
		signIn();
		// 如 SwipePayActivity 认证卡未通过时所开
		Bundle bundle = new Bundle();
		bundle.putInt("zhenxin_sign", 0);
		bundle.putInt("zhenxin_recommand", 1);
		bundle.putString("cardNum", CARD);
		UiEnvService.getInstance().startPage(84, bundle);
		s.settle();
		TradeCardIdentifyStateActivity state = s.last(TradeCardIdentifyStateActivity.class);
		assertEquals("该卡尚未认证，认证后才能交易", text(state, R.id.tv_state));
		state.findViewById(R.id.btn_identify).performClick();
		s.settle();

		AddCardFirstActivity form = s.last(AddCardFirstActivity.class);
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_mine).performClick();
		// 错填的持卡人姓名: 与银行预留不符, 留在本页
		Dialog result = submit(form, "孙八", MOBILE);
		assertEquals("您填写的持卡人信息与银行预留信息不匹配，请核对后再提交", text(result, R.id.tv_desription));
		// btn_go_on dismisses the mismatch result and leaves the form open for a second try.
		result.findViewById(R.id.btn_go_on).performClick();
		result = submit(form, HOLDER, MOBILE);
		result.findViewById(R.id.btn_go).performClick();
		assertTrue(form.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// The form's OK is passed to the state page by hand, and the state page then finishes with
		// OK itself.
		shadowOf(state).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
		assertTrue(state.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(state).getResultCode());
		// The gateway now records status 2 for this card and member.
		assertEquals(2, AppEnvService.getInstance().apiService.checkBankCard(CARD, "13800000001").getStatus());
	}

	@Test
	public void photosAreUploadedForReview() throws Exception {
		signIn();
		Bundle bundle = new Bundle();
		bundle.putString("cardNum", "6228 4800 9876 5432");
		UiEnvService.getInstance().startPage(81, bundle);
		s.settle();
		CardIdentityPhotoActivity photo = s.last(CardIdentityPhotoActivity.class);
		photo.findViewById(R.id.btnSubmit).performClick();
		// Submitting with no pictures is refused first with a toast.
		assertEquals("请拍摄银行卡正面照片", ShadowToast.getTextOfLatestToast());

		takePhoto(photo, R.id.iv_card_pic);
		takePhoto(photo, R.id.iv_member_pic);
		photo.findViewById(R.id.btnSubmit).performClick();
		s.settle();
		assertEquals("照片已提交", text(s.last(CardIdentityResultActivity.class), R.id.tv_result));
		// After upload the status is 3, not the 2 of the four-element path.
		assertEquals(3, AppEnvService.getInstance().apiService.checkBankCard(CARD, "13800000001").getStatus());
	}

	@Test
	public void wrongPhoneNumberIsRefusedBeforeAnyCodeIsSent() throws Exception {
		AddCardFirstActivity form = openForm();
		// Ten digits, one short of a mobile number.
		fill(form, HOLDER, "1390000000");
		form.findViewById(R.id.tvGet).performClick();
		s.settle();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		// The gateway holds no SMS code for that number, so no code request left the form.
		assertEquals(null, s.gateway.smsCode("1390000000"));
	}

	@Test
	public void mineFillsTheMembersMobileWhichTheFormTakes() throws Exception {
		AddCardFirstActivity form = openForm();
		// tv_mine puts the member's own mobile into the form before the code is requested.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_mine).performClick();
		form.findViewById(R.id.tvGet).performClick();
		s.settle();
		assertEquals("13800000001", text(form, R.id.ed_cardofnumber_tel));
		assertNotNull(s.gateway.smsCode("13800000001"));
	}

	/** 登录后直接打开卡号 CARD 的四要素页(83) */
	private AddCardFirstActivity openForm() throws Exception {
		signIn();
		Bundle bundle = new Bundle();
		bundle.putString("cardNum", CARD);
		UiEnvService.getInstance().startPage(83, bundle);
		s.settle();
		return s.last(AddCardFirstActivity.class);
	}

	/** 会员13800000001登录(如 startPay 之前) */
	private void signIn() {
		// Token and member info are set on AppEnvService directly, without going through any page.
		AppEnvService.getInstance().token = s.login("13800000001", "123456");
		AppEnvService.getInstance().user = AppEnvService.getInstance().apiService.getMemberInfo();
	}

	/** 经设备列表绑定读卡器(使SwipePayActivity有可用设备) */
	private void bindReader() throws Exception {
		PaySdkEnvionment.pushToDeviceList(s.page, s.login("13800000001", "123456"));
		s.settle();
		// Steps from the device list: bind new, then the first device type (the only model is the
		// M2), the reader pick in the scan dialog, then activation.
		s.last(SelectDeviceNoActivity.class).findViewById(R.id.tv_bind_new).performClick();
		s.settle();
		((ListView) s.last(SelectDeviceTypeActivity.class).findViewById(R.id.lv_device_type)).performItemClick(null, 0, 0);
		s.pickReader("DQM2-0001");
		s.last(DeviceActiveConfirmActivity.class).findViewById(R.id.tv_activate).performClick();
		s.settle();
	}

	/**
	 * Fills the holder name, the fixed CERT number and the mobile; submit fills the SMS-code box
	 * edTel separately.
	 */
	private void fill(AddCardFirstActivity form, String holder, String mobile) {
		((TextView) form.findViewById(R.id.ed_cardHolder)).setText(holder);
		((TextView) form.findViewById(R.id.ed_cardofnumber_sf)).setText(CERT);
		((TextView) form.findViewById(R.id.ed_cardofnumber_tel)).setText(mobile);
	}

	/** 填表, 取短信验证码, 提交; 返回结果框 */
	private Dialog submit(AddCardFirstActivity form, String holder, String mobile) throws Exception {
		fill(form, holder, mobile);
		form.findViewById(R.id.tvGet).performClick();
		s.settle();
		((TextView) form.findViewById(R.id.edTel)).setText(s.gateway.smsCode(mobile));
		form.findViewById(R.id.btnSubmit).performClick();
		s.settle();
		// The outcome dialog is the latest one shown.
		return ShadowDialog.getLatestDialog();
	}

	private void takePhoto(CardIdentityPhotoActivity photo, int view) {
		photo.findViewById(view).performClick();
		// A 40x30 bitmap in the data extra is delivered as the camera's result for the photo the
		// clicked view asked for.
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		shadowOf(photo).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK, data);
	}

	/**
	 * Text of a TextView found by id; fails if the id is missing or the view is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
