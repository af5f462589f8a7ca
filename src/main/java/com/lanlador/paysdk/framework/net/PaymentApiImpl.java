/*
 * Turns each PaymentApi call into a string parameter map, sends it through one SignedNetHelper and
 * hands the response string to a matching ResultParser method. Most calls use postWithParams with
 * a method name, a query map and an optional files map, and pass the same method name to the
 * parser. queryBankCard fetches a formatted URL and uploadSignImg posts to a full URL, and both
 * parse without a method name. queryBalance and payOrder share the card payload built by
 * buildBankCardJson. The constructor initialises HTTP before building the client, and device
 * details, location and URL formats are read from AppEnvService at call time.
 */
package com.lanlador.paysdk.framework.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.lanlador.paysdk.framework.beans.Bank;
import com.lanlador.paysdk.framework.beans.BankCard;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.beans.BillDetailInfo;
import com.lanlador.paysdk.framework.beans.BlanceResult;
import com.lanlador.paysdk.framework.beans.BranchsResult;
import com.lanlador.paysdk.framework.beans.CardIdentifyResult;
import com.lanlador.paysdk.framework.beans.CardResult;
import com.lanlador.paysdk.framework.beans.Citys;
import com.lanlador.paysdk.framework.beans.DevSignDoubleKeyResult;
import com.lanlador.paysdk.framework.beans.DevSignResult;
import com.lanlador.paysdk.framework.beans.FeeInfo;
import com.lanlador.paysdk.framework.beans.FeeObject;
import com.lanlador.paysdk.framework.beans.FourGetCodeResult;
import com.lanlador.paysdk.framework.beans.FourPyCodeResult;
import com.lanlador.paysdk.framework.beans.FunctionContent;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.beans.IdentifyCardResult;
import com.lanlador.paysdk.framework.beans.IndustrySet;
import com.lanlador.paysdk.framework.beans.MerchantIndustrySet;
import com.lanlador.paysdk.framework.beans.MerchantInfoSet;
import com.lanlador.paysdk.framework.beans.MerchantProvinceSet;
import com.lanlador.paysdk.framework.beans.OrderResult;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.PosDeviceSet;
import com.lanlador.paysdk.framework.beans.ServiceTime;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.netlibrary.HTTP;
import com.lanlador.paysdk.netlibrary.exception.NetError;

import java.util.HashMap;
import java.util.Map;

/**
 * Payment api implementation.
 */
public class PaymentApiImpl implements PaymentApi {
    private static final String TAG = "PaymentApiImpl";
    /**
     * The only request channel for every method below. It is assigned once in the constructor and
     * never replaced, and release leaves it in place.
     */
    private SignedNetHelper client;
    private Context context;

    /**
     * HTTP is initialised with this context before the SignedNetHelper is created, so the shared
     * HTTP instance is set up before the first request can be built. The server URL handed to the
     * helper is whatever AppEnvService.serverUrl holds at construction time.
     */
    public PaymentApiImpl(Context context) {
        this.context = context;
        HTTP.getInstance().init(context,null);
        client = new SignedNetHelper(AppEnvService.getInstance().serverUrl);
    }

    @Override
    public void release() {
        // do nothing.
    }

    /**
     * Unlike the other methods, this one catches NetError. It prints the stack trace and returns
     * null, so a caller must treat null as a failed download. Other exception types are not caught
     * here.
     */
    @Override
    public Bitmap downloadPic(String url) {
        try {
            return client.downloadPic(url);
        } catch (NetError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 构造BankCardInfo的json字符串
     */
    private StringBuilder buildBankCardJson(BankCardInfo bankCardInfo) {
        // The output uses single quotes rather than standard JSON double quotes, and the receiving
        // side must accept that form.
        StringBuilder jsonBuilder = new StringBuilder();
        // Each append starts by closing the previous value's quote and then opens the next one.
        // With ksn "K1" and masked PAN "M" the text begins {'ksn':'K1','cardNo':'M and stays open
        // until the closing append. Note that cardNo carries the masked PAN, not a full number.
        jsonBuilder.append("{'ksn':'").append(bankCardInfo.getKsn());
        jsonBuilder.append("','cardNo':'").append(bankCardInfo.getMaskedPAN());
        jsonBuilder.append("','encPin':'").append(bankCardInfo.getEncPin());
        jsonBuilder.append("','encTrack2':'").append(bankCardInfo.getEncTrack2());
        jsonBuilder.append("','encTrack3':'").append(bankCardInfo.getEncTrack3());
        jsonBuilder.append("','track2Length':'").append(bankCardInfo.getTrack2Length());
        jsonBuilder.append("','track3Length':'").append(bankCardInfo.getTrack3Length());
        jsonBuilder.append("','encWorkingKey':'").append(bankCardInfo.getEncWorkingKey());

        // 下面芯片卡的参数非必须的，有就传，没有就省略。
        if (bankCardInfo.getA14() != null) {
            jsonBuilder.append("','expiryDate':'").append(bankCardInfo.getA14());
        }
        if (bankCardInfo.getA23() != null) {
            jsonBuilder.append("','icCardSeqNo':'").append(bankCardInfo.getA23());
        }
        if (bankCardInfo.getA55() != null) {
            jsonBuilder.append("','icData':'").append(bankCardInfo.getA55());
        }
        // 可选的操作类型opeType。
        if (bankCardInfo.getOpeType() != null) {
            jsonBuilder.append("','opeType':'").append(bankCardInfo.getOpeType());
        }
        // This closes the quote of whichever value came last, mandatory or optional, and ends the
        // object. It has to stay last, or the text is left unterminated.
        jsonBuilder.append("'}");
        // The builder itself is returned, and both callers turn it into a string with toString
        // before putting it in the query map.
        return jsonBuilder;
    }

    /**
     * The interface calls these parameters phoneNum and pwd, but they are sent as member_id and
     * password. OS, model and version come from AppEnvService rather than from the caller.
     */
    @Override
    public User login(String userId, String pass) {
        Map<String, String> query = new HashMap<>();
        query.put("member_id", userId);
        query.put("password", pass);
        query.put("os_type", "Android");
        query.put("phone_type", AppEnvService.getInstance().phoneModel);
        query.put("os_version", AppEnvService.getInstance().osVersion);
        query.put("app_version", AppEnvService.getInstance().appVersion);
        // The value is latitude then longitude, joined by a comma. A location of latitude 31.2 and
        // longitude 121.5 sends "31.2,121.5". With no last location the value is a bare ",", so
        // the key is always present.
        query.put("coordinates", (AppEnvService.getInstance().locationService.getLastLocation() == null ? "," :
                AppEnvService.getInstance().locationService.getLastLocation().getLatitude() + ","
                        + AppEnvService.getInstance().locationService.getLastLocation().getLongitude()));

        // The same method string is passed to the parser, presumably so it can read the matching
        // response section. Any rename must change both strings together.
        String resStr = client.postWithParams("member.enjoyfin.login", query, null);
        return ResultParser.parseUser(resStr, "member.enjoyfin.login");
    }

    @Override
    public User getMemberInfo() {
        // No parameters are put in the map. The request carries only whatever postWithParams adds
        // itself, and the reply goes to parseMemberInfo rather than parseUser, even though the
        // return type is the same User.
        Map<String, String> query = new HashMap<>();
        String resStr = client.postWithParams("member.enjoyfin.getmemberinfo", query, null);
        return ResultParser.parseMemberInfo(resStr, "member.enjoyfin.getmemberinfo");
    }

    @Override
    public PosDevice activateDevice(String posId, String deviceId, String userId) {
        // All three keys are put even when a value is null. userId is sent as login_user_id.
        Map<String, String> query = new HashMap<>();
        query.put("pos_id", posId);
        query.put("device_id", deviceId);
        query.put("login_user_id", userId);

        String resStr = client.postWithParams("linkea.terminal.ipos.activation", query, null);
        return ResultParser.parsePosDevice(resStr, "linkea.terminal.ipos.activation");
    }

    @Override
    public FeeObject calculateFee(String memberNo, String amount, String bizCode, String termId) {
        // memberNo goes under the key "member", not "member_no" as in queryTradeFee. The amount
        // string is sent unchanged, with no formatting or validation.
        Map<String, String> query = new HashMap<>();
        query.put("member", memberNo);
        query.put("trade_amt", amount);
        query.put("biz_code", bizCode);
        query.put("term_id", termId);

        String resStr = client.postWithParams("com.bus.interfaces.webservice.IActivityAppCalculationFee", query, null);
        return ResultParser.parseFeeObject(resStr, "com.bus.interfaces.webservice.IActivityAppCalculationFee");
    }

    @Override
    public FunctionContent queryTradeModel(String memberId, String deviceId, String status) {
        Map<String, String> query = new HashMap<>();
        // A null memberId or status leaves that key out. term_id is always present and is empty
        // when deviceId is null or empty.
        if (memberId != null) {
            query.put("member_id", memberId);
        }
        // TextUtils.isEmpty is true for both null and "", so either one yields an empty term_id
        // rather than a missing key.
        if (TextUtils.isEmpty(deviceId)){
            query.put("term_id", "");
        } else {
            query.put("term_id", deviceId);
        }
        if (status != null) {
            query.put("status", status);
        }

        String resStr = client.postWithParams("linkea.trade.model", query, null);
        return ResultParser.parseFunctionContent(resStr, "linkea.trade.model");
    }

    @Override
    public OrderResult createCollectOrder(int flag, String amount, String loginId, String loginUserId, String payReason,
                        String termId, String termMac, String summary, String arriveAccountType, String bizCode, String balanceLoginId,
                        String deductionFlag, String downOrderNo, String notifyUrl, String feeD0, String feeT1) {
        // Only flag 0 selects the cert method. Any other value, negative numbers included, selects
        // the plain one. The chosen name is used for both the post and the parse, so the two
        // always agree.
        String method;
        if (flag == 0) {
            method = "postaop.prsnfinance.prsncollect.create.cert";
        } else {
            method = "postaop.prsnfinance.prsncollect.create";
        }

        // amount, biz_code, login_id, login_user_id, term_id, term_mac, summary, deduction_flag
        // and down_order_no are put unconditionally, even when null. arriveAccountType, payReason,
        // balanceLoginId and notify_url are added only when non-empty.
        Map<String, String> query = new HashMap<>();
        query.put("amount", amount);
        if (!TextUtils.isEmpty(arriveAccountType)) {
            query.put("arriveAccountType", arriveAccountType);
        }
        query.put("biz_code", bizCode);
        query.put("login_id", loginId);
        query.put("login_user_id", loginUserId);
        if (!TextUtils.isEmpty(payReason)){
            query.put("payReason", payReason);
        }
        query.put("term_id", termId);
        query.put("term_mac", termMac);
        query.put("summary", summary);
        query.put("deduction_flag", deductionFlag);
        if (!TextUtils.isEmpty(balanceLoginId)){
            query.put("balanceLoginId", balanceLoginId);
        }
        query.put("down_order_no", downOrderNo);
        if(!TextUtils.isEmpty(notifyUrl)){
            query.put("notify_url", notifyUrl);
        }
        // The fee keys depend on flag. With 0, feeD0 goes as fee and feeT1 as fee_t1. Otherwise
        // feeT1 goes as fee and feeD0 is not sent.
        if (flag == 0){
            if (!TextUtils.isEmpty(feeD0)){
                query.put("fee", feeD0);
            }
            if (!TextUtils.isEmpty(feeT1)){
                query.put("fee_t1", feeT1);
            }
        } else {
            if (!TextUtils.isEmpty(feeT1)){
                query.put("fee", feeT1);
            }
        }

        String resStr = client.postWithParams(method, query, null);
        return ResultParser.parseOrderResult(resStr, method);
    }

    @Override
    public DevSignResult getWorkKey(String ksn) {
        // The ksn is sent as given. The reply goes to parseDevSign, while getDoubleWorkKey uses a
        // different method name and parseDevSignDoubleKey.
        Map<String, String> query = new HashMap<>();
        query.put("ksn", ksn);

        String resStr = client.postWithParams("psostaop.ipos.getworkkey", query, null);
        return ResultParser.parseDevSign(resStr, "psostaop.ipos.getworkkey");
    }

    @Override
    public DevSignDoubleKeyResult getDoubleWorkKey(String ksn) {
        Map<String, String> query = new HashMap<>();
        query.put("ksn", ksn);

        String resStr = client.postWithParams("termmng.ipos.doubleworkkey", query, null);
        return ResultParser.parseDevSignDoubleKey(resStr, "termmng.ipos.doubleworkkey");
    }

    @Override
    public BankCard queryBankCard(String ksn, String encWorkingKey, String encTrack2,
                                  String macFlag) {
        String resStr;
        // A null macFlag passes three format arguments, and any other value passes four.
        // String.format ignores extra arguments but throws MissingFormatArgumentException when the
        // format needs more than it gets. bankCardUrlFormat must therefore fit both branches. This
        // path fetches a URL directly, and its result is parsed without a method name.
        if (macFlag == null) {
            // The arguments fill the format placeholders in this order: ksn, encWorkingKey,
            // encTrack2, then macFlag when it is non-null. Placeholders must be laid out to match
            // that order.
            resStr = client.fetch(String.format(AppEnvService.getInstance().bankCardUrlFormat, ksn, encWorkingKey, encTrack2));
        } else {
            resStr = client.fetch(String.format(AppEnvService.getInstance().bankCardUrlFormat, ksn, encWorkingKey, encTrack2, macFlag));
        }
        return ResultParser.parseBankCard(resStr);
    }

    @Override
    public BlanceResult queryBalance(BankCardInfo bankCardInfo) {
        Map<String, String> query = new HashMap<>();
        // The whole card payload travels as a single string under ipos_json. Which optional fields
        // it contains depends on the null checks in buildBankCardJson.
        query.put("ipos_json", buildBankCardJson(bankCardInfo).toString());

        String resStr = client.postWithParams("linkea.trade.ipos.getbalance", query, null);
        return ResultParser.parseBalance(resStr, "linkea.trade.ipos.getbalance");
    }

    @Override
    public CardIdentifyResult checkBankCard(String cardNo, String loginId) {
        // These keys are camelCase (bankCard, loginId), while most other requests use snake_case,
        // so the spelling must match what each service expects.
        Map<String, String> query = new HashMap<>();
        query.put("bankCard", cardNo);
        query.put("loginId", loginId);

        String resStr = client.postWithParams("member.bankcard.check.new", query, null);
        return ResultParser.parseCardIdentify(resStr, "member.bankcard.check.new");
    }

    @Override
    public FourPyCodeResult verifyFourElements(String appKey, String cardNo, String certNo,
                                               String accessKey, String holderName, String loginId, String mobile, String smsCode) {
        // Seven keys are put, each unconditionally, so a null argument is still placed in the map
        // as a null value. The card number goes under bankCard, as in checkBankCard.
        Map<String, String> query = new HashMap<>();
        query.put("appKey", appKey);
        query.put("bankCard", cardNo);
        query.put("certNo", certNo);
        query.put("smsCode", smsCode);
        query.put("holderName", holderName);
        query.put("loginId", loginId);
        query.put("mobile", mobile);

        String resStr = client.postWithParams("member.bankcard.fourpvf", query, null);
        return ResultParser.parseFourPyCode(resStr, "member.bankcard.fourpvf");
    }

    @Override
    public FourGetCodeResult getActivationCode(String appKey, String phone) {
        Map<String, String> query = new HashMap<>();
        // Snake_case keys are used here (app_key, mobile_phone), whereas verifyFourElements sends
        // the app key as appKey.
        query.put("app_key", appKey);
        query.put("mobile_phone", phone);

        String resStr = client.postWithParams("linkea.user.member.activation.code.get", query, null);
        return ResultParser.parseFourGetCode(resStr, "linkea.user.member.activation.code.get");
    }

    @Override
    public IdentifyCardResult queryBankCardInfo(String account) {
        Map<String, String> query = new HashMap<>();
        // The account argument is sent as login_id. Compare queryBankInfo, which sends its account
        // under the key "account".
        query.put("login_id", account);

        String resStr = client.postWithParams("member.bankcard.querybankcardnew", query, null);
        return ResultParser.parseIdentifyCard(resStr, "member.bankcard.querybankcardnew");
    }

    @Override
    public ServiceTime queryTradeTime(String bizCode) {
        Map<String, String> query = new HashMap<>();
        // Only the business code is sent. The returned ServiceTime is what the caller uses to
        // decide whether trading is allowed now.
        query.put("biz_code", bizCode);

        String resStr = client.postWithParams("com.trade.get.trade.time.verfiy", query, null);
        return ResultParser.parseServiceTime(resStr, "com.trade.get.trade.time.verfiy");
    }

    @Override
    public General uploadBankCardPic(String bankCode, String cardPic, String memberPic) {
        // bank_code goes in the query map, and the two picture strings go in the separate files
        // map passed as the third argument, so the helper handles them apart from the ordinary
        // parameters.
        Map<String, String> query = new HashMap<>();
        query.put("bank_code", bankCode);

        Map<String, String> files = new HashMap<>();
        files.put("card_pic", cardPic);
        files.put("member_pic", memberPic);

        String resStr = client.postWithParams("member.bankcard.upload", query, files);
        return ResultParser.parseGeneral(resStr, "member.bankcard.upload");
    }

    @Override
    public General payOrder(String payChannel, BankCardInfo bankCardInfo,
                            String orderId, String coordinates) {
        Map<String, String> query = new HashMap<>();
        // coordinates is passed in exactly as the caller gives it. Unlike login, this method does
        // not build it from the location service.
        query.put("pay_channel", payChannel);
        query.put("trade_no", orderId);
        query.put("coordinates", coordinates);

        // The same builder as queryBalance is used, but here the payload goes under
        // pay_detail_json, and the reply goes to parseOrderPayResult, which yields a General.
        query.put("pay_detail_json", buildBankCardJson(bankCardInfo).toString());

        String resStr = client.postWithParams("linkea.trade.order.pay", query, null);
        return ResultParser.parseOrderPayResult(resStr, "linkea.trade.order.pay");
    }

    @Override
    public BillDetailInfo querySignImgInfo(String orderId) {
        Map<String, String> query = new HashMap<>();
        // The order id is sent as order_id. uploadSignImg instead puts its order id in the URL.
        query.put("order_id", orderId);

        String resStr = client.postWithParams("tradequery.enjoyfin.getSignImgInfo", query, null);
        return ResultParser.parseBillDetail(resStr, "tradequery.enjoyfin.getSignImgInfo");
    }

    @Override
    public General uploadSignImg(String pic, String orderId) {
        Map<String, String> query = new HashMap<>();
        // The signature image string is sent as an ordinary query parameter, not through a files
        // map.
        query.put("signimg", pic);

        // orderId is appended with no separator, so any needed separator must already be in
        // signImgUploadUrl or in orderId. This goes through postUrl on the full URL rather than a
        // method name, and the result is parsed without one.
        String url = AppEnvService.getInstance().signImgUploadUrl + orderId;
        String resStr = client.postUrl(url,query);
        return ResultParser.parseGeneral(resStr);
    }

    @Override
    public Bank queryBankInfo(String account) {
        Map<String, String> query = new HashMap<>();
        // The reply is parsed into a Bank, which is a different type from the IdentifyCardResult
        // that queryBankCardInfo returns.
        query.put("account", account);

        String resStr = client.postWithParams("qdcrm.bankcard.querybankcardinfo", query, null);
        return ResultParser.parseBank(resStr, "qdcrm.bankcard.querybankcardinfo");
    }

    @Override
    public General submitAuthentication(String companyName, String companyAddress, String bank,
                                        String cardHolder, String cardNum, String idImg, String idBackImg, String idHoldImg,
                                        String memberName, String peopleId, String memberId, String subBankCode) {
        Map<String, String> query = new HashMap<>();
        // The image names are built from memberId. With memberId "1001" they are "1001head.jpg",
        // "1001back.jpg" and "1001id.jpg". Each files key below is the matching name key without
        // "_name".
        query.put("id_img_name", memberId + "head.jpg");
        query.put("id_back_img_name", memberId + "back.jpg");
        query.put("id_hold_img_name", memberId + "id.jpg");
        query.put("company_name", companyName);
        query.put("company_address", companyAddress);
        query.put("member_name", memberName);
        query.put("people_id", peopleId);
        query.put("member_id", memberId);
        query.put("bank", bank);
        query.put("card_holder", cardHolder);
        // The card number key is spelled card_n_u_m and must stay spelled that way to match the
        // receiving service.
        query.put("card_n_u_m", cardNum);
        query.put("sub_bank_code", subBankCode);

        // If any image argument is null, its key is still put with a null value.
        Map<String, String> files = new HashMap<>();
        files.put("id_img", idImg);
        files.put("id_back_img", idBackImg);
        files.put("id_hold_img", idHoldImg);

        String resStr = client.postWithParams("member.enjoyfin.authentication", query, files);
        return ResultParser.parseGeneral(resStr, "member.enjoyfin.authentication");
    }

    @Override
    public CardResult updateBankCard(BankCard bankCard, String phoneNum, String subBankCode) {
        Map<String, String> query = new HashMap<>();
        // With a null bankCard, only login_id and sub_bank_code are sent. The three card keys are
        // then missing entirely rather than sent as empty values.
        if (bankCard != null) {
            query.put("bank_name", bankCard.getCardname());
            query.put("card_holder", bankCard.getCardholder());
            query.put("card_no", bankCard.getCardNumber());
        }
        // phoneNum is sent as login_id, the same key other requests fill with a login or account
        // id.
        query.put("login_id", phoneNum);
        query.put("sub_bank_code", subBankCode);

        String resStr = client.postWithParams("linkea.user.bankbind.update", query, null);
        return ResultParser.parseCardResult(resStr, "linkea.user.bankbind.update");
    }

    @Override
    public BranchsResult queryBranches(String bankCode, String cityCode, String provinceCode, String keyword,
                                       String page, String pageSize) {
        Map<String, String> query = new HashMap<>();
        // All six keys are put unconditionally. keyword, page and page_size go as strings, so
        // paging values are formatted by the caller.
        query.put("bank_code", bankCode);
        query.put("city_code", cityCode);
        query.put("province_code", provinceCode);
        query.put("keyword", keyword);
        query.put("page", page);
        query.put("page_size", pageSize);

        String resStr = client.postWithParams("linkea.util.bank.branch.get", query, null);
        return ResultParser.parseBranchs(resStr, "linkea.util.bank.branch.get");
    }

    @Override
    public Citys queryCities(String province) {
        Map<String, String> query = new HashMap<>();
        // Cities are looked up by the province code alone, with the argument sent as
        // province_code.
        query.put("province_code", province);

        String resStr = client.postWithParams("postaop.util.city.get", query, null);
        return ResultParser.parseCitys(resStr, "postaop.util.city.get");
    }

    @Override
    public IndustrySet queryIndustries(String appKey, String memberNo, String arrvType, String longitude,
                                       String latitude, String industryCount) {
        Map<String, String> query = new HashMap<>();
        // app_key, member_no, arrv_type and industry_count are put even when null or empty. Only
        // the two coordinates are optional, and each is checked on its own, so one may be sent
        // without the other.
        query.put("app_key", appKey);
        query.put("member_no",memberNo);
        query.put("arrv_type",arrvType);
        if(!TextUtils.isEmpty(longitude)){
            query.put("longitude",longitude);
        }
        if(!TextUtils.isEmpty(latitude)){
            query.put("latitude",latitude);
        }
        query.put("industry_count",industryCount);

        String resStr = client.postWithParams("cif.industrybizcode.query", query, null);
        return ResultParser.parseIndustrySet(resStr, "cif.industrybizcode.query");
    }

    @Override
    public MerchantProvinceSet queryAreaMerchants(String longitude, String latitude) {
        Map<String, String> query = new HashMap<>();
        // Both are sent only when longitude is non-empty. A set longitude therefore sends latitude
        // even when it is empty.
        if(!TextUtils.isEmpty(longitude)){
            query.put("longitude", longitude);
            query.put("latitude", latitude);
        }

        String resStr = client.postWithParams("com.anypay.merchant.route.rpc.webservice.MercInfoService.getAreaMercInfo", query, null);
        return ResultParser.parseMerchantProvince(resStr , "com.anypay.merchant.route.rpc.webservice.MercInfoService.getAreaMercInfo");
    }

    @Override
    public MerchantIndustrySet queryIndustryInfo(String cityId, String industryCount) {
        Map<String, String> query = new HashMap<>();
        // These keys are camelCase, as in the other merchant-route methods, unlike the snake_case
        // industry_count that queryIndustries sends.
        query.put("cityId", cityId);
        query.put("industryCount", industryCount);

        String resStr = client.postWithParams("com.anypay.merchant.route.rpc.webservice.MercInfoService.getIndustryInfo", query, null);
        return ResultParser.parseMerchantIndustry(resStr, "com.anypay.merchant.route.rpc.webservice.MercInfoService.getIndustryInfo");
    }

    @Override
    public MerchantInfoSet queryMerchants(String industryIds, String cityId, String longitude,
                String latitude, String mercName, String pageIndex, String pageSize) {
        Map<String, String> query = new HashMap<>();
        // industryIds, cityId and mercName are each sent only when non-empty, so an empty filter
        // is dropped rather than sent as blank.
        if(!TextUtils.isEmpty(industryIds)){
            query.put("industryIds", industryIds);
        }
        if(!TextUtils.isEmpty(cityId)){
            query.put("cityId", cityId);
        }
        // longitude controls both coordinates, so latitude is sent only alongside it. pageIndex
        // and pageSize are always sent.
        if(!TextUtils.isEmpty(longitude)){
            query.put("longitude", longitude);
            query.put("latitude", latitude);
        }
        if(!TextUtils.isEmpty(mercName)){
            query.put("mercName", mercName);
        }
        query.put("pageIndex", pageIndex);
        query.put("pageSize", pageSize);

        String resStr = client.postWithParams("com.anypay.merchant.route.rpc.webservice.MercInfoService.getMercListV2", query, null);
        return ResultParser.parseMerchantInfo(resStr, "com.anypay.merchant.route.rpc.webservice.MercInfoService.getMercListV2");
    }

    @Override
    public FeeInfo queryTradeFee(String termId, String bizCode, String memberNo) {
        Map<String, String> query = new HashMap<>();
        // term_id and biz_code are put unconditionally, even when null.
        query.put("term_id", termId);
        query.put("biz_code", bizCode);
        // member_no is left out when memberNo is null or empty.
        if(!TextUtils.isEmpty(memberNo)){
            query.put("member_no", memberNo);
        }

        String resStr = client.postWithParams("cif.trademodel.query", query, null);
        return ResultParser.parseFeeInfo(resStr, "cif.trademodel.query");
    }

    @Override
    public PosDeviceSet queryDeviceSetByMember(String memberNo) {
        Map<String, String> query = new HashMap<>();
        // The interface calls this parameter memberId, and here it is named memberNo. Either way
        // it is sent as member_no with no emptiness check.
        query.put("member_no", memberNo);
        String resStr = client.postWithParams("linkea.outsidePortal.queryMemberSdkTermIdByMemberNo", query, null);
        return ResultParser.parsePosDeviceSet(resStr, "linkea.outsidePortal.queryMemberSdkTermIdByMemberNo");
    }
}
