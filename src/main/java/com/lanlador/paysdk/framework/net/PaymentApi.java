package com.lanlador.paysdk.framework.net;

import android.graphics.Bitmap;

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

/**
 * Payment api definition.
 */
public interface PaymentApi {
    /**
     * The release in PaymentApiImpl does nothing.
     */
    void release();

    /**
     * download Bitmap picture.
     */
    Bitmap downloadPic(String strUrl);

    /**
     * merchant login.
     */
    User login(String phoneNum, String pwd);

    /**
     * This takes no arguments; PaymentApiImpl posts an empty parameter map.
     */
    User getMemberInfo();

    /**
     * activate device.
     */
    PosDevice activateDevice(String posId, String deviceId, String userId);

    /**
     * calculate fee.
     */
    FeeObject calculateFee(String memberNo, String amount, String bizCode, String termId);

    /**
     * query trade model.
     */
    FunctionContent queryTradeModel(String memberId, String deviceId, String status);

    /**
     * create a collect order; flag 0 uses the cert variant.
     */
    OrderResult createCollectOrder(int flag, String amount, String loginId, String loginUserId,
                           String payReason, String termId, String termMac, String summary,
                           String arriveAccountType, String bizCode, String balanceLoginId, String deductionFlag,
                           String downOrderNo, String notifyUrl, String feeD0, String feeT1);

    /**
     * get working key.
     */
    DevSignResult getWorkKey(String ksn);

    /**
     * get double working key.
     */
    DevSignDoubleKeyResult getDoubleWorkKey(String ksn);

    /**
     * query bank card information.
     */
    BankCard queryBankCard(String ksn, String encWorkingKey, String encTrack2, String macFlag);

    /**
     * query bank card balance.
     */
    BlanceResult queryBalance(BankCardInfo bankCardInfo);

    /**
     * check bank card.
     */
    CardIdentifyResult checkBankCard(String cardNo, String loginId);

    /**
     * four elements check.
     */
    FourPyCodeResult verifyFourElements(String appKey, String cardNo, String certNo, String accessKey,
                                String holderName, String loginId, String mobile, String smsCode);

    /**
     * get activation code.
     */
    FourGetCodeResult getActivationCode(String appKey, String phone);

    /**
     * 查看银行卡信息.
     */
    IdentifyCardResult queryBankCardInfo(String account);

    /**
     * Trade time verify.
     */
    ServiceTime queryTradeTime(String bizCode);

    /**
     * upload bank card picture.
     */
    General uploadBankCardPic(String bankCode, String cardPic, String memberPic);

    /**
     * pay an order.
     */
    General payOrder(String payChannel, BankCardInfo bankCardInfo, String orderId, String coordinates);

    /**
     * query sign image info of an order.
     */
    BillDetailInfo querySignImgInfo(String orderId);

    /**
     * upload sign image.
     */
    General uploadSignImg(String pic, String orderId);

    Bank queryBankInfo(String account);

    /**
     * memberId also prefixes the three image names. idImg, idBackImg and idHoldImg are sent in the
     * files map.
     */
    General submitAuthentication(String companyName, String companyAddress, String bank, String cardHolder,
                          String cardNum, String idImg, String idBackImg, String idHoldImg,
                          String memberName, String peopleId, String memberId, String subBankCode);

    /**
     * update bound bank card.
     */
    CardResult updateBankCard(BankCard bankCard, String phoneNum, String subBankCode);

    /**
     * query bank branches.
     */
    BranchsResult queryBranches(String bankCode, String cityCode, String provinceCode, String keyword, String page, String pageSize);

    Citys queryCities(String province);

    /**
     * longitude and latitude are each left out when empty.
     */
    IndustrySet queryIndustries(String appKey, String memberNo, String arrvType, String longitude, String latitude, String industryCount);

    /**
     * Neither coordinate is sent when longitude is empty.
     */
    MerchantProvinceSet queryAreaMerchants(String longitude, String latitude);

    MerchantIndustrySet queryIndustryInfo(String cityId, String industryCount);

    /**
     * longitude controls whether longitude and latitude are sent. pageIndex and pageSize are always
     * sent.
     */
    MerchantInfoSet queryMerchants(String industryIds, String cityId, String longitude, String latitude, String mercName, String pageIndex, String pageSize);

    /**
     * query trade fee model.
     */
    FeeInfo queryTradeFee(String termId, String bizCode, String memberNo);

    PosDeviceSet queryDeviceSetByMember(String memberId);
}
