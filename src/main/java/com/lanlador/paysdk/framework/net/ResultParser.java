/*
 * Turns a gateway reply string into one of the result beans, all of which extend General. Every
 * public method goes through parse, which picks the reply node, lets Gson fill the bean and
 * settles success. Any failure there becomes a bean from failed instead of an exception. Two
 * methods then work further on the parsed bean: parseIndustrySet rebuilds the industry list from
 * the raw node, and parseMerchantProvince links each city to its province.
 */
package com.lanlador.paysdk.framework.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanlador.paysdk.framework.IndustryInfo;
import com.lanlador.paysdk.framework.beans.Bank;
import com.lanlador.paysdk.framework.beans.BankCard;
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
import com.lanlador.paysdk.framework.beans.MerchantCity;
import com.lanlador.paysdk.framework.beans.MerchantIndustrySet;
import com.lanlador.paysdk.framework.beans.MerchantInfoSet;
import com.lanlador.paysdk.framework.beans.MerchantProvince;
import com.lanlador.paysdk.framework.beans.MerchantProvinceSet;
import com.lanlador.paysdk.framework.beans.OrderResult;
import com.lanlador.paysdk.framework.beans.PosDevice;
import com.lanlador.paysdk.framework.beans.PosDeviceSet;
import com.lanlador.paysdk.framework.beans.ServiceTime;
import com.lanlador.paysdk.framework.beans.User;

import java.util.ArrayList;
import java.util.List;

/**
 * 网关应答解析. 按方法名调用的应答为 {"方法名(点换成下划线)_response":{...}}, 失败时为
 * {"error_response":{"code":..,"msg":..}}; 直接按地址取的应答(银行卡, 签购单上传)就是该对象本身.
 * 对象中的 code 为 0 即成功(有 success 字段时以它为准). 没有应答或无法解析时得到 code -1.
 */
public class ResultParser {

    /**
     * Shared by every parse call.
     */
    private static final Gson gson = new Gson();

    /**
     * Returns the object the bean is read from. With a null method the whole root is used and no
     * code check happens. Otherwise the reply object is looked up by name, with error_response as
     * the fallback. It throws when neither holds an object with a code, and a reply that is not a
     * JSON object throws from Gson itself.
     */
    private static JsonObject node(String resStr, String method) {
        JsonObject root = JsonParser.parseString(resStr).getAsJsonObject();
        if (method == null) {
            return root;
        }
        // For example, member.enjoyfin.login gives member_enjoyfin_login_response.
        String key = method.replace('.', '_') + "_response";
        // The named node wins when it is present; otherwise error_response is used, so an error
        // reply gives a bean carrying the error code and msg. getAsJsonObject gives null when the
        // key is absent, and the next check catches that.
        JsonObject node = root.getAsJsonObject(root.has(key) ? key : "error_response");
        if (node == null || !node.has("code")) {
            throw new IllegalStateException("no answer for " + method);
        }
        return node;
    }

    /**
     * Every exception ends in failed, including a null or unparsable reply and the missing-node
     * case from node. Callers therefore always get a bean and read failure from isSuccess and
     * code.
     */
    private static <T extends General> T parse(String resStr, String method, Class<T> cls) {
        try {
            JsonObject node = node(resStr, method);
            T bean = gson.fromJson(node, cls);
            // When the node has a success member, the bean keeps the success value Gson read. Only
            // without one is success derived: code 0 gives true, and any other code gives false.
            if (!node.has("success")) {
                bean.setSuccess(bean.code == 0);
            }
            return bean;
        } catch (Exception e) {
            return failed(cls);
        }
    }

    /**
     * Builds the fallback bean with code -1, a network-failure message and success false.
     */
    private static <T extends General> T failed(Class<T> cls) {
        try {
            // Needs a no-argument constructor that reflection can reach. Without one, the error
            // escapes as IllegalStateException rather than a bean.
            T bean = cls.newInstance();
            bean.setCode(-1);
            bean.setMsg("网络异常,数据获取失败");
            bean.setSuccess(false);
            return bean;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static User parseUser(String resStr, String method) {
        return parse(resStr, method, User.class);
    }

    public static User parseMemberInfo(String resStr, String method) {
        return parse(resStr, method, User.class);
    }

    public static PosDevice parsePosDevice(String resStr, String method) {
        return parse(resStr, method, PosDevice.class);
    }

    public static FeeObject parseFeeObject(String resStr, String method) {
        return parse(resStr, method, FeeObject.class);
    }

    public static FunctionContent parseFunctionContent(String resStr, String method) {
        return parse(resStr, method, FunctionContent.class);
    }

    public static OrderResult parseOrderResult(String resStr, String method) {
        return parse(resStr, method, OrderResult.class);
    }

    public static DevSignResult parseDevSign(String resStr, String method) {
        return parse(resStr, method, DevSignResult.class);
    }

    public static DevSignDoubleKeyResult parseDevSignDoubleKey(String resStr, String method) {
        return parse(resStr, method, DevSignDoubleKeyResult.class);
    }

    /**
     * Used for replies fetched by address, which have no wrapper node, so no code check is made;
     * parseGeneral without a method works the same way.
     */
    public static BankCard parseBankCard(String resStr) {
        return parse(resStr, null, BankCard.class);
    }

    public static BlanceResult parseBalance(String resStr, String method) {
        return parse(resStr, method, BlanceResult.class);
    }

    public static CardIdentifyResult parseCardIdentify(String resStr, String method) {
        return parse(resStr, method, CardIdentifyResult.class);
    }

    public static FourPyCodeResult parseFourPyCode(String resStr, String method) {
        return parse(resStr, method, FourPyCodeResult.class);
    }

    public static FourGetCodeResult parseFourGetCode(String resStr, String method) {
        return parse(resStr, method, FourGetCodeResult.class);
    }

    public static IdentifyCardResult parseIdentifyCard(String resStr, String method) {
        return parse(resStr, method, IdentifyCardResult.class);
    }

    public static ServiceTime parseServiceTime(String resStr, String method) {
        return parse(resStr, method, ServiceTime.class);
    }

    public static General parseGeneral(String resStr, String method) {
        return parse(resStr, method, General.class);
    }

    public static General parseGeneral(String resStr) {
        return parse(resStr, null, General.class);
    }

    public static General parseOrderPayResult(String resStr, String method) {
        return parse(resStr, method, General.class);
    }

    public static BillDetailInfo parseBillDetail(String resStr, String method) {
        return parse(resStr, method, BillDetailInfo.class);
    }

    public static Bank parseBank(String resStr, String method) {
        return parse(resStr, method, Bank.class);
    }

    public static CardResult parseCardResult(String resStr, String method) {
        return parse(resStr, method, CardResult.class);
    }

    public static BranchsResult parseBranchs(String resStr, String method) {
        return parse(resStr, method, BranchsResult.class);
    }

    public static Citys parseCitys(String resStr, String method) {
        return parse(resStr, method, Citys.class);
    }

    /**
     * 行业转成 IndustryInfo(行业码, 行业名, 业务码).
     */
    public static IndustrySet parseIndustrySet(String resStr, String method) {
        // Only a successful result has its list rebuilt. Otherwise the bean from parse is returned
        // untouched.
        IndustrySet set = parse(resStr, method, IndustrySet.class);
        if (set.isSuccess()) {
            List<IndustryInfo> list = new ArrayList<>();
            // node runs a second time on the same string. It succeeded inside parse, so it gives
            // the same object here. A missing or non-array industries member gives an empty list
            // rather than null.
            JsonElement industries = node(resStr, method).get("industries");
            if (industries != null && industries.isJsonArray()) {
                for (JsonElement e : industries.getAsJsonArray()) {
                    JsonObject industry = e.getAsJsonObject();
                    IndustryInfo info = new IndustryInfo();
                    // This loop runs outside parse's try. An element that is not an object, or
                    // that lacks one of these three keys, therefore throws out of parseIndustrySet
                    // instead of giving a failed bean.
                    info.setIndustryCode(industry.get("industry_code").getAsString());
                    info.setIndustryName(industry.get("industry_name").getAsString());
                    info.setBizCode(industry.get("biz_code").getAsString());
                    list.add(info);
                }
            }
            // Replaces whatever Gson put in the industries field.
            set.setIndustries(list);
        }
        return set;
    }

    /**
     * 每个城市带上它的省份.
     */
    public static MerchantProvinceSet parseMerchantProvince(String resStr, String method) {
        // After Gson fills the lists, each city is given a reference to the province that holds
        // it. A null list at either level is skipped, as in a failed result.
        MerchantProvinceSet set = parse(resStr, method, MerchantProvinceSet.class);
        if (set.getMerchantProvinceList() != null) {
            for (MerchantProvince province : set.getMerchantProvinceList()) {
                if (province.getMerchantCityList() != null) {
                    for (MerchantCity city : province.getMerchantCityList()) {
                        city.setMerchantProvince(province);
                    }
                }
            }
        }
        return set;
    }

    public static MerchantIndustrySet parseMerchantIndustry(String resStr, String method) {
        return parse(resStr, method, MerchantIndustrySet.class);
    }

    public static MerchantInfoSet parseMerchantInfo(String resStr, String method) {
        return parse(resStr, method, MerchantInfoSet.class);
    }

    public static FeeInfo parseFeeInfo(String resStr, String method) {
        return parse(resStr, method, FeeInfo.class);
    }

    public static PosDeviceSet parsePosDeviceSet(String resStr, String method) {
        return parse(resStr, method, PosDeviceSet.class);
    }
}
