/*
 * Runs blocking HTTP requests on an OkHttpClient and returns the response body as a string, or
 * decodes it as a Bitmap in downloadPic. Every verb and upload method builds a query string or
 * RequestBody and then calls request(). request() adds this instance's current headers, executes
 * the call on the calling thread, logs the url, timing and body through debugLog, and turns
 * failures into NetError. The headers and the client belong to each instance; addResponseProgress
 * replaces the client, so its interceptor stays for every later call on that instance. Debug
 * logging is static: when EnableDebugLog is set, each message goes to logcat and to every
 * registered observer.
 */
package com.lanlador.paysdk.netlibrary;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.lanlador.paysdk.netlibrary.exception.NetError;
import com.lanlador.paysdk.netlibrary.net.HttpMethod;
import com.lanlador.paysdk.netlibrary.net.KeyValue;
import com.lanlador.paysdk.netlibrary.net.impl.ProgressListener;
import com.lanlador.paysdk.netlibrary.net.impl.ProgressRequestBody;
import com.lanlador.paysdk.netlibrary.net.impl.ProgressResponseBody;
import com.lanlador.paysdk.netlibrary.net.impl.UploadFile;
import com.lanlador.paysdk.netlibrary.net.interceptors.GzipRequestInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetHelper {

    /**
     * Static and shared by all instances; while false, debugLog writes nothing and notifies no
     * observer.
     */
    public static boolean EnableDebugLog = false;


    /**
     * Created lazily by the first addNetHelperObserver and null until then, so readers check for
     * null before locking on it.
     */
    private static List<NetHelperObserver> netHelperObserverList;

    private static final String TAG = "NetHelper";

    /**
     * Name of a query parameter whose value is shown in brackets on the request and response log
     * lines; while null, no tag is added.
     */
    private String reqParamLogTag;

    public void setReqParamLogTag(String reqParamLogTag) {
        this.reqParamLogTag = reqParamLogTag;
    }

    /**
     * Observers are called in registration order while the list's lock is held, so none can be
     * added or removed during the loop.
     */
    public static void debugLog(String tag, String message) {
        if (EnableDebugLog) {
            Log.d(tag, message);
            if (netHelperObserverList != null) {
                synchronized (netHelperObserverList) {
                    for (NetHelperObserver netHelperObserver : netHelperObserverList) {
                        netHelperObserver.debugLog(tag, message);
                    }
                }
            }
        }
    }

    /**
     * The class lock keeps two threads from each creating a list; the list lock then matches the
     * one debugLog and removeNetHelperObserver take. An observer already present by equals() is
     * not added again.
     */
    public static synchronized void addNetHelperObserver(NetHelperObserver netHelperObserver) {
        if (netHelperObserverList == null) {
            netHelperObserverList = new ArrayList<NetHelperObserver>();
        }
        synchronized (netHelperObserverList) {
            if (!netHelperObserverList.contains(netHelperObserver)) {
                netHelperObserverList.add(netHelperObserver);
            }
        }
    }

    /**
     * Returns quietly if no observer was ever added.
     */
    public static void removeNetHelperObserver(NetHelperObserver netHelperObserver) {
        if (netHelperObserverList == null) {
            return;
        }
        synchronized (netHelperObserverList) {
            netHelperObserverList.remove(netHelperObserver);
        }
    }

    private OkHttpClient okHttpClient;
    private Headers.Builder headersBuilder;

    public NetHelper() {
        okHttpClient = HTTP.getInstance().getHttpClient();
        // Starts empty; whatever is set here goes with every later request and picture download
        // from this instance.
        headersBuilder = new Headers.Builder();
    }

    public void setHeader(String key, String value) {
        // Clearing first means a header set twice is sent once, with the last value.
        removeHeader(key);
        headersBuilder.add(key, value);
    }

    public void removeHeader(String key) {
        headersBuilder.removeAll(key);
    }

    /**
     * 添加Cookies
     *
     * @param url     url
     * @param cookies cookies
     */
    public void addCookie(String url, List<KeyValue> cookies) {
        // The url must parse, since its host becomes the domain of each cookie.
        HttpUrl httpUrl = HttpUrl.parse(url);
        Cookie.Builder cookieBuilder = new Cookie.Builder();
        List<Cookie> cookieList = new ArrayList<>();
        for (KeyValue kv : cookies) {
            // One builder is reused for all cookies; each build() takes its current fields, and
            // each value is cast to String.
            cookieList.add(cookieBuilder.name(kv.key).value((String) kv.value).domain(httpUrl.host()).build());
        }
        // Hands the cookies to the client's cookie jar as if a response from this url had set
        // them; what is kept depends on that jar.
        okHttpClient.cookieJar().saveFromResponse(httpUrl, cookieList);
    }

    protected String get(String url) throws NetError {
        // Not get(url, null): SignedNetHelper overrides that one as get(methodName, params).
        return request(HttpMethod.GET, url, null);
    }

    protected String get(String url, Map<String, String> params) throws NetError {
        url = buildUrlParams(url, params);
        return request(HttpMethod.GET, url, null);
    }

    protected String get(String url, Map<String, String> params, ProgressListener progressListener) throws NetError {
        // The interceptor is added to this instance's client before the request is built, so it
        // also stays for later calls.
        addResponseProgress(progressListener);
        url = buildUrlParams(url, params);
        return request(HttpMethod.GET, url, null);
    }


    protected String post(String url, Map<String, String> params) throws NetError {
        FormBody.Builder formBuilder = new FormBody.Builder();
        // Null or empty params still send a POST, with an empty form body.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return request(HttpMethod.POST, url, formBuilder.build());
    }


    protected String post(String url, String text) throws NetError {
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text);
        return request(HttpMethod.POST, url, requestBody);
    }

    protected String post(String url, String text, boolean isGzip) throws NetError {
        OkHttpClient callClient = okHttpClient;
        if (isGzip) {
            // A one-off copy of the client gets the gzip interceptor; this instance's client is
            // left unchanged. The body is sent as JSON, unlike post(url, text), which sends
            // text/plain.
            callClient = okHttpClient.newBuilder().addInterceptor(new GzipRequestInterceptor()).build();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text);
        return request(callClient, HttpMethod.POST, url, requestBody);
    }

    protected String delete(String url) throws NetError {
        // A null map makes buildUrlParams return the url unchanged.
        return delete(url, null);
    }

    protected String delete(String url, Map<String, String> params) throws NetError {
        url = buildUrlParams(url, params);
        return request(HttpMethod.DELETE, url, null);
    }

    protected String put(String url) throws NetError {
        // OkHttp sends a PUT only with a body, so an empty one goes with it.
        return request(HttpMethod.PUT, url, RequestBody.create(null, new byte[0]));
    }

    protected String put(String url, String text, ProgressListener progressListener) throws NetError {
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text);
        // The wrapper lets the listener follow the upload of the body.
        RequestBody progressBody = new ProgressRequestBody(requestBody, progressListener);
        return request(HttpMethod.PUT, url, progressBody);
    }

    protected String put(String url, String text, boolean isGzip, ProgressListener progressListener) throws NetError {
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), text);
        RequestBody progressBody = new ProgressRequestBody(requestBody, progressListener);

        // The progress wrapper is built before the client is chosen, so the same body goes to
        // either client.
        OkHttpClient callClient = okHttpClient;
        if (isGzip) {
            callClient = okHttpClient.newBuilder().addInterceptor(new GzipRequestInterceptor()).build();
        }
        return request(callClient, HttpMethod.PUT, url, progressBody);
    }

    protected String put(String url, String mediaType, File file) throws NetError {
        // The given string becomes the Content-Type; the file's bytes are the body.
        RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), file);
        return request(HttpMethod.PUT, url, fileBody);
    }

    protected String download(HttpMethod type, String url) throws NetError {
        // A null body, so the method passed in must be one OkHttp allows without a body; the
        // result is read as a String like any other response.
        return request(type, url, null);
    }

    /**
     * Each call adds one more network interceptor and replaces okHttpClient, so calling it twice
     * wraps each response twice. Returns this for chaining.
     */
    protected NetHelper addResponseProgress(final ProgressListener progressDownListener) {
        // 加入拦截器
        okHttpClient = okHttpClient.newBuilder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response originalResponse = chain.proceed(chain.request());
                        // The body is swapped for a ProgressResponseBody so the listener sees the
                        // bytes as the caller reads them.
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), progressDownListener))
                                .build();
                    }
                })
                .build();
        return this;
    }

    protected String upload(HttpMethod method, String mediaType, String url, String key, File file, ProgressListener progressListener) throws NetError {
        Map<String, KeyValue> files = new HashMap<String, KeyValue>();
        // KeyValue holds the media type string as key and the File as value, the form the map
        // overload expects.
        files.put(key, new KeyValue(mediaType, file));
        return upload(method, url, files, progressListener);
    }

    protected String upload(HttpMethod method, String url, Map<String, KeyValue> files, ProgressListener progressListener) throws NetError {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each map key is the form field name, and the File's own name is the part's file name.
        for (Map.Entry<String, KeyValue> fileEntry : files.entrySet()) {
            KeyValue typeAndFile = fileEntry.getValue();
            MediaType mediaType = MediaType.parse(typeAndFile.key);
            builder.addFormDataPart(fileEntry.getKey(), ((File) typeAndFile.value).getName(), RequestBody.create(mediaType, (File) typeAndFile.value));
        }
        MultipartBody requestBody = builder.build();
        // The whole multipart body is wrapped at once, so progress covers all files together.
        return request(method, url, new ProgressRequestBody(requestBody, progressListener));
    }


    /**
     * Text fields go in before files. Each file is sent as application/octet-stream, and a null or
     * empty getFileName() falls back to the File's name. With no text fields and no files,
     * MultipartBody.Builder.build() throws IllegalStateException, which reaches the caller as is,
     * not as NetError.
     */
    protected String upload(HttpMethod method, String url, Map<String, String> textParams, ProgressListener progressListener, UploadFile... files) throws NetError {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (textParams != null && textParams.size() > 0) {
            for (Map.Entry<String, String> entry : textParams.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        if (files != null && files.length > 0) {
            for (UploadFile file : files) {
                MediaType mediaType = MediaType.parse("application/octet-stream");
                String fileName = TextUtils.isEmpty(file.getFileName()) ? file.getUploadFile().getName() : file.getFileName();
                builder.addFormDataPart(file.getParamKey(), fileName, RequestBody.create(mediaType, file.getUploadFile()));
            }
        }
        MultipartBody requestBody = builder.build();
        return request(method, url, new ProgressRequestBody(requestBody, progressListener));
    }

    /**
     * 默认请求
     *
     * @param method
     * @param url
     * @param requestBody
     * @return
     * @throws NetError
     */
    private String request(HttpMethod method, String url, RequestBody requestBody) throws NetError {
        // A null client makes the four-argument request() use this instance's okHttpClient.
        return request(null, method, url, requestBody);
    }

    private String request(OkHttpClient callClient, HttpMethod method, String url, RequestBody requestBody) throws NetError {
        Request.Builder builder = new Request.Builder();

        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparsable url fails before any call is made, with a generic NetError.
        if (httpUrl == null) {
            Log.e(TAG, "非法的 url:" + url);
            throw new NetError("请求异常");
        }
        try {
            // headersBuilder.build() takes the headers as they are now; a later setHeader does not
            // change this request. A method that needs a body but gets null throws here and ends
            // in the outer generic catch.
            Request request = builder.method(method.getValue(), requestBody).headers(headersBuilder.build()).url(url).build();

            Call call = (callClient == null ? okHttpClient : callClient).newCall(request);
            try {

                String reqParamStr;
                if (reqParamLogTag == null) {
                    reqParamStr = "";
                } else {
                    // queryParameter gives null when the parameter is absent, so the tag then
                    // reads "[null]".
                    reqParamStr = "[" + httpUrl.queryParameter(reqParamLogTag) + "]";
                }

                long start = System.currentTimeMillis();
                // Blocks the calling thread until the response arrives. The status code is not
                // checked, so the body of an error response is returned like any other.
                Response resp = call.execute();
                // string() reads the whole body into memory, so elapsed covers both the wait for
                // the response and the body read.
                String body = resp.body().string();
                long elapsed = System.currentTimeMillis() - start;

                // URLs without a query string have a null query
                String query = httpUrl.query();
                debugLog(TAG, "[REQ]" + reqParamStr + "\n" + httpUrl.url() + "\n" + (query == null ? "" : query.replace("&", "\n"))
                        + "\n[TIME]" + elapsed + "\n[RESP]" + reqParamStr + "\n" + body);
                return body;
            } catch (Exception e) {
                // Failures during execution or reading keep their cause inside the NetError.
                throw new NetError(e);
            }
        } catch (NetError e) {
            // Rethrown as is, so the catch below does not wrap a NetError a second time.
            throw e;
        } catch (Exception e) {
            // Reached by failures while building the request, which surface only as a generic
            // message.
            e.printStackTrace();
            Log.e(TAG, "内部异常", e);
            throw new NetError("请求异常");
        }
    }

    private String buildUrlParams(String url, Map<String, String> params) {
        if (params != null && params.size() > 0) {
            // 拼接参数
            StringBuilder sb = new StringBuilder(url);
            Set<String> keys = params.keySet();
            String[] key = new String[keys.size()];
            keys.toArray(key);

            // A url that has a query already is continued with '&'; values are URL-encoded.
            sb.append(url.contains("?") ? "&" : "?");
            sb.append(key[0]);
            sb.append("=");
            sb.append(encode(params.get(key[0])));
            for (int i = 1; i < key.length; i++) {
                sb.append("&");
                sb.append(key[i]);
                sb.append("=");
                sb.append(encode(params.get(key[i])));
            }
            url = sb.toString();
        }
        return url;
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the text "null". UTF-8 is always supported by
            // Java, so the catch branch is not reached in practice.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 加载图片
     *
     * @param url
     * @return
     */
    public Bitmap downloadPic(String url) throws NetError {
        Request.Builder builder = new Request.Builder();

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "非法的 url:" + url);
            throw new NetError("请求异常");
        }

        try {
            // No method is set, so Request.Builder sends a GET.
            Request request = builder.headers(headersBuilder.build()).url(url).build();

            Call call = okHttpClient.newCall(request);
            InputStream is = null;
            try {
                long start = System.currentTimeMillis();
                is = call.execute().body().byteStream();
                long elapsed = System.currentTimeMillis() - start;
                // decodeStream gives null for bytes it can't decode; that null is returned, not
                // thrown, and the log then shows "null".
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                debugLog(TAG, "[REQ-PIC]" + httpUrl.url() + "\n[TIME]" + elapsed + "\n[RESP-PIC]" + (bitmap == null ? "null" : bitmap.getByteCount()));
                return bitmap;
            } catch (Exception e) {
                throw new NetError(e);
            } finally {
                // If close() throws, that IOException replaces any earlier one and ends in the
                // outer generic catch.
                if (is != null) {
                    is.close();
                }
            }
        } catch (NetError e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "内部异常", e);
            throw new NetError("请求异常");
        }
    }

    /**
     * Receives messages only while EnableDebugLog is true. It is called on the thread that made
     * the request, while the observer list's lock is held.
     */
    public interface NetHelperObserver {

        void debugLog(String tag, String message);
    }
}
