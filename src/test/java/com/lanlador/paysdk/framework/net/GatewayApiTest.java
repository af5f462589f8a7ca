package com.lanlador.paysdk.framework.net;

import com.lanlador.paysdk.NetInterface;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.beans.BankCard;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.beans.BillDetailInfo;
import com.lanlador.paysdk.framework.beans.CardIdentifyResult;
import com.lanlador.paysdk.framework.beans.DevSignDoubleKeyResult;
import com.lanlador.paysdk.framework.beans.FourPyCodeResult;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.beans.IndustrySet;
import com.lanlador.paysdk.framework.beans.MerchantCity;
import com.lanlador.paysdk.framework.beans.MerchantProvince;
import com.lanlador.paysdk.framework.beans.MerchantProvinceSet;
import com.lanlador.paysdk.framework.beans.OrderResult;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.AppManager;
import com.lanlador.paysdk.framework.core.RouteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import gateway.GatewayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GatewayApiTest {

    private GatewayServer gateway;
    private PaymentApi api;

    @Before
    public void setUp() throws Exception {
        gateway = GatewayServer.start(0);
        String base = "http://127.0.0.1:" + gateway.getPort() + "/";
        AppEnvService.init(RuntimeEnvironment.getApplication(), "debug", base + "opengw/", base + "clientweb/", "other_client/t/",
                "100204", "sk100204test", "com.test", 1, -1, "http://notify.example/",
                RouteConfig.create(new AppManager.RouteMap(), null, AppManager.BackMode.DOUBLE, false, null), null);
        api = AppEnvService.getInstance().apiService;
    }

    @After
    public void tearDown() {
        gateway.stop();
        AppEnvService.getInstance().destroy();
    }

    private User login() {
        User user = NetInterface.getInstance().login("13800000001", "123456");
        AppEnvService.getInstance().token = user.getToken();
        return user;
    }

    private static byte[] des3(String keyHex, byte[] data) throws Exception {
        byte[] k = unhex(keyHex.substring(0, 32));
        byte[] k24 = Arrays.copyOf(k, 24);
        System.arraycopy(k, 0, k24, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        return c.doFinal(data);
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    @Test
    public void loginGivesTokenAndWrongPasswordTheGatewayMessage() {
        User user = login();
        assertTrue(user.isSuccess());
        assertEquals(13800000001L, user.getMemberId());
        assertEquals(32, user.getToken().length());
        assertEquals("6222021001000012345", user.getCard().getCardNumber());
        assertEquals(4, user.getState());

        User refused = NetInterface.getInstance().login("13800000001", "wrong");
        assertFalse(refused.isSuccess());
        assertEquals(10, refused.code);
        assertEquals("用户名或密码错误", refused.msg);
    }

    @Test
    public void badSignIsRefused() {
        AppEnvService.getInstance().appSecret = "not-the-secret";
        User user = NetInterface.getInstance().login("13800000001", "123456");
        assertEquals(25, user.code);
        assertFalse(user.isSuccess());
    }

    @Test
    public void unknownTokenGivesCode29() {
        login();
        AppEnvService.getInstance().token = "0123456789abcdef0123456789abcdef";
        assertEquals(29, api.getMemberInfo().code);
        assertEquals(29, api.queryTradeModel("13800000001", "", null).code);
    }

    /** A whole payment: device, businesses, fee, order, keys, card number, balance, pay, bill, slip. */
    @Test
    public void paymentAnswersParseIntoBeans() throws Exception {
        login();
        PosDevice device = api.activateDevice("SN0001", "phone-1", "13800000001");
        assertTrue(device.isSuccess());
        assertEquals("SN0001", device.getPosId());
        AppEnvService.getInstance().token = NetInterface.getInstance().login("13800000003", "111111").getToken();
        assertEquals("该设备已被其他商户绑定", api.activateDevice("SN0001", "phone-2", "13800000003").msg);
        login();
        assertEquals("SN0001", api.queryDeviceSetByMember("13800000001").getPosDevices().get(0).getPosId());

        assertEquals("1", api.queryTradeModel("13800000001", device.getTermId(), null).getFunctionBeans().get("3023").getStatus());
        assertEquals("2.60", api.calculateFee("13800000001", "100.00", "3023", device.getTermId()).getFee());
        assertEquals(33, api.calculateFee("13800000001", "100.00", "5311", device.getTermId()).code);
        assertEquals("0.0050", api.queryTradeFee(device.getTermId(), "3022", "13800000001").getRate());
        assertEquals("09:00-22:00", api.queryTradeTime("3023").getServiceTime());

        OrderResult order = api.createCollectOrder(0, "100.00", "13800000001", "13800000001", null, device.getTermId(), device.getTermMac(),
                "3023-1001", null, "3023", null, "0", "serial-1", "http://notify.example/", "2.60", null);
        assertTrue(order.isSuccess());
        String tradeNo = order.getTrade_no();

        assertEquals(40, api.getWorkKey("SN0001").getTpk().length());
        DevSignDoubleKeyResult keys = api.getDoubleWorkKey("SN0001");
        String pinKey = keys.getPinkey();
        assertEquals(pinKey.substring(32), hex(des3(pinKey, new byte[8])).substring(0, 8));

        String encTrack2 = hex(des3(keys.getTrackkey(), unhex("6225880012345678D2512101FFFFFFFF")));
        BankCard card = api.queryBankCard("SN0001", "", encTrack2, null);
        assertEquals("6225880012345678", card.getCardNumber());
        assertEquals(61, api.queryBankCard("SN0001", "", "00000000000000000000000000000000", null).code);
        Cipher des = Cipher.getInstance("DES/ECB/NoPadding"); // a reader's own session key wins
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex("0123456789ABCDEF"), "DES"));
        String sessionTrack = hex(des.doFinal(unhex("6228480098765432D2612101FFFFFFFF")));
        assertEquals("6228480098765432", api.queryBankCard("SN0001", "0123456789ABCDEF", sessionTrack, null).getCardNumber());

        BankCardInfo info = new BankCardInfo();
        info.setKsn("SN0001");
        info.setMaskedPAN(card.getCardNumber());
        info.setEncTrack2(encTrack2);
        info.setEncPin("1122334455667788");
        assertEquals(5000f, api.queryBalance(info).getAmount(), 0.001f);
        CardIdentifyResult check = api.checkBankCard(card.getCardNumber(), "13800000001");
        assertEquals(2, check.getVerifyType());

        assertTrue(api.payOrder("PAY_IPOS", info, tradeNo, "31.2,121.4").isSuccess());
        assertEquals(4900f, api.queryBalance(info).getAmount(), 0.001f);
        assertEquals("订单已支付", api.payOrder("PAY_IPOS", info, tradeNo, ",").msg);

        BillDetailInfo bill = api.querySignImgInfo(tradeNo);
        assertEquals(device.getTermId(), bill.getTermnl_id());
        assertEquals("招商银行", bill.getBank_name());
        assertTrue(api.uploadSignImg("c2lnbg==", tradeNo).isSuccess());
        assertEquals(71, api.uploadSignImg("c2lnbg==", "no-such-order").code);
    }

    /** Credit-card identity: SMS code, four elements with tries left, card states. */
    @Test
    public void cardIdentityAnswers() {
        login();
        assertEquals(0, api.checkBankCard("6228480098765432", "13800000001").getStatus());
        assertEquals(40, api.getActivationCode("100204", "12345").code);
        assertTrue(api.getActivationCode("100204", "13900000002").isSuccess());
        String sms = gateway.smsCode("13900000002");

        FourPyCodeResult wrong = api.verifyFourElements("100204", "6228480098765432", "320102199107072222", "", "孙七", "13800000001", "13900000002", "000000".equals(sms) ? "111111" : "000000");
        assertEquals(49, wrong.getCode());
        assertEquals(4, wrong.getRe_v_count());
        FourPyCodeResult mismatch = api.verifyFourElements("100204", "6228480098765432", "320102199107072222", "", "别人", "13800000001", "13900000002", sms);
        assertEquals(41, mismatch.getCode());
        assertEquals(3, mismatch.getRe_v_count());
        assertTrue(api.verifyFourElements("100204", "6228480098765432", "320102199107072222", "", "孙七", "13800000001", "13900000002", sms).isSuccess());

        assertEquals(2, api.checkBankCard("6228480098765432", "13800000001").getVerifyType());
        assertTrue(api.uploadBankCardPic("6228480098000000", "front", "back").isSuccess());
        assertEquals(3, api.checkBankCard("6228480098000000", "13800000001").getStatus());
        assertEquals(3, api.queryBankCardInfo("13800000001").getCards().size());
    }

    /** Areas, industries, merchants, cities, branches, banks, account changes. */
    @Test
    public void areaAndAccountAnswers() {
        login();
        MerchantProvinceSet areas = api.queryAreaMerchants("113.3", "23.1");
        MerchantProvince province = areas.getMerchantProvinceList().get(0);
        MerchantCity city = province.getMerchantCityList().get(0);
        assertEquals("广州市", city.getCityName());
        assertEquals("2", city.getMercCount());
        assertEquals("440000", city.getMerchantProvince().getAreaId());
        assertEquals(2, api.queryIndustryInfo("440000", "999").getMerchantIndustryList().size());
        assertEquals("广州茶楼", api.queryMerchants(null, "440100", null, null, "茶", "1", "30").getMerchants().get(0).getMerchantName());

        IndustrySet industries = NetInterface.getInstance().getIndustryList("310100", EnumClass.TYPE_ARRIVE.TYPE_ARRIVE_T1);
        assertEquals(2, industries.getIndustries().size());
        assertEquals("7011", industries.getIndustries().get(1).getBizCode());

        assertEquals(2, api.queryCities("440000").getCitys().size());
        assertEquals(1, api.queryBranches("CMB", "310100", null, "陆家嘴", "1", "10").getTotal());
        assertEquals("CMB", api.queryBankInfo("6225880012345678").getBankCode());

        assertEquals(41, api.updateBankCard(null, "13800000001", "308290003011").code);
        General auth = api.submitAuthentication("公司", "地址", "CMB", "张三", "6225880012345678", "a", "b", "c",
                "张三", "310101199001011234", "13800000001", "308290003011");
        assertTrue(auth.isSuccess());
        assertEquals(3, api.getMemberInfo().getState());
    }

    @Test
    public void missingOrUnreadableAnswerGivesMinusOne() {
        gateway.stop();
        User user = NetInterface.getInstance().login("13800000001", "123456");
        assertEquals(-1, user.code);
        assertFalse(user.isSuccess());
        assertEquals(-1, ResultParser.parseGeneral("<html>502</html>").code);
        assertEquals(-1, ResultParser.parseOrderResult("{\"other_response\":{\"code\":0}}", "postaop.prsnfinance.prsncollect.create").code);
    }
}
