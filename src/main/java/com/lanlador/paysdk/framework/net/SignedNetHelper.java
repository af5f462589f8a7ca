/*
 * Signs and sends API requests. buildCommonParams gathers the shared request fields from the
 * AppEnvService singleton, and the caller's map is merged over them. buildSignedQuery then sorts
 * the keys, digests secret + key/value pairs + secret, and builds a URL-encoded query that ends in
 * sign. get and postWithParams append that query directly to baseUrl and pass it to the inherited
 * NetHelper calls. fetch and postUrl send a ready URL unsigned. Every public request method
 * catches NetError, prints it and returns null, so callers see a failure only as a null result.
 */
package com.lanlador.paysdk.framework.net;

import android.text.TextUtils;

import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.util.DateFormatUtil;
import com.lanlador.paysdk.framework.util.DigestUtil;
import com.lanlador.paysdk.netlibrary.NetHelper;
import com.lanlador.paysdk.netlibrary.exception.NetError;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络服务类封装.
 *
 */
public class SignedNetHelper extends NetHelper {

    private static final String TAG = "NetHelper";

    /**
     * 请求的baseurl.
     */
    private String baseUrl;

    public SignedNetHelper(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SignedNetHelper(String baseUrl, String logTag) {
        this.baseUrl = baseUrl;
        setReqParamLogTag(logTag);
    }

    /**
     * 对参数封装签名.
     */
    private StringBuffer buildSignedQuery(Map<String, String> mapToSign, String except) {
        List<String> keys = new ArrayList<String>();
        StringBuffer buffer = new StringBuffer();

        try {
            for (String key : mapToSign.keySet()) {
                keys.add(key);
            }
            // 排序
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return compareStrings(o1, o2);
                }

                public int compareStrings(String s1, String s2) {
                    if (s1.compareTo(s2) > 0) {
                        return 1;
                    }
                    if (s1.compareTo(s2) < 0) {
                        return -1;
                    }

                    return 0;
                }
            });

            // 校验和，拼接app_sekey+k1v1k2v2...+app_sekey形式
            buffer.append(AppEnvService.getInstance().appSecret);
            for (String key : keys) {
                if (!key.equals(except)) {
                    buffer.append(key);
                    // An empty or null value still adds its key to the digest text, with nothing
                    // after it.
                    if (!TextUtils.isEmpty(mapToSign.get(key))) {
                        buffer.append(mapToSign.get(key));
                    }
                }
            }
            buffer.append(AppEnvService.getInstance().appSecret);
            String digest = DigestUtil.digest(buffer.toString().getBytes("UTF-8")).toUpperCase();

            // Reuses the buffer for the query. Without this clearing, the query would start with
            // the digest text, secret included.
            buffer.setLength(0);// 清空缓存

            for (String key : keys) {
                if (!key.equals(except)) {
                    buffer.append(key);
                    buffer.append("=");
                    String value = mapToSign.get(key);
                    if (!TextUtils.isEmpty(value)) {
                        value = URLEncoder.encode(value, "UTF-8");
                        buffer.append(value);
                    }
                    // Every included pair ends with "&", so the sign pair appended after the loop
                    // needs no separator of its own.
                    buffer.append("&");
                }
            }
            // 连接签名sign
            buffer.append("sign=" + digest);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * 构建基础请求参数
     *
     * @param methodName 请求的交易码
     * @return 基础参数map
     */
    private Map<String, String> buildCommonParams(String methodName) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("v", AppEnvService.getInstance().apiVersion);
        paramMap.put("method", methodName);
        paramMap.put("timestamp", DateFormatUtil.formatDateTime(new Date()));
        paramMap.put("format", AppEnvService.getInstance().format);
        paramMap.put("app_key", AppEnvService.getInstance().clientId);
        paramMap.put("sign_method", AppEnvService.getInstance().signMethod);
        paramMap.put("access_token", AppEnvService.getInstance().token);

        if (AppEnvService.getInstance().terminalInfo == null) {
            paramMap.put("term_id", AppEnvService.getInstance().termId);
            paramMap.put("term_mac", AppEnvService.getInstance().termMac);
        } else {
            if (!TextUtils.isEmpty(AppEnvService.getInstance().terminalInfo.getTermId())) {
                paramMap.put("term_id", AppEnvService.getInstance().terminalInfo.getTermId());
            } else {
                paramMap.put("term_id", AppEnvService.getInstance().termId);
            }
            if (!TextUtils.isEmpty(AppEnvService.getInstance().terminalInfo.getTermMac())) {
                paramMap.put("term_mac", AppEnvService.getInstance().terminalInfo.getTermMac());
            } else {
                paramMap.put("term_mac", AppEnvService.getInstance().termMac);
            }
        }
        return paramMap;
    }

    @Override
    public String get(String methodName, Map<String, String> paramMap) {
        Map<String, String> commonParams = buildCommonParams(methodName);
        commonParams.putAll(paramMap);

        StringBuffer buffer = buildSignedQuery(commonParams, null);
        String result = null;
        try {
            result = get(baseUrl + buffer);
        } catch (NetError netError) {
            netError.printStackTrace();
        }
        return result;
    }

    /**
     * Only paramMap is signed into the URL. bodyMap goes to post unchanged and plays no part in
     * the digest.
     */
    public String postWithParams(String methodName, Map<String, String> paramMap, Map<String, String> bodyMap) {
        Map<String, String> commonParams = buildCommonParams(methodName);
        commonParams.putAll(paramMap);
        StringBuffer buffer = buildSignedQuery(commonParams, null);
        String result = null;
        try {
            result = post(baseUrl + buffer, bodyMap);
        } catch (NetError netError) {
            netError.printStackTrace();
        }
        return result;
    }

    /**
     * Sends url exactly as given, without common parameters or a signature.
     */
    public String fetch(String url) {
        try {
            return get(url);
        } catch (NetError netError) {
            netError.printStackTrace();
        }
        return null;
    }

    public String postUrl(String url, Map<String, String> paramMap) {
        try {
            return post(url, paramMap);
        } catch (NetError netError) {
            netError.printStackTrace();
        }
        return null;
    }
}
