/*
 * Replaces the request body with a streaming gzip wrapper and sets the encoding header. Requests
 * without a body, or ones that already declare Content-Encoding, pass straight through, so nothing
 * is compressed twice.
 */
package com.lanlador.paysdk.netlibrary.net.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * 以 gzip 压缩请求体并加上 Content-Encoding: gzip; 无请求体或已设编码时原样发出.
 */
public class GzipRequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        final RequestBody body = original.body();
        if (body == null || original.header("Content-Encoding") != null) {
            return chain.proceed(original);
        }
        // The wrapper compresses while OkHttp writes and keeps the original content type. Because
        // the length is unknown, OkHttp sends the body chunked.
        RequestBody gzipped = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return -1; // 压缩后长度未知
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing writes the gzip trailer; without it the receiver would get a truncated
                // stream.
                gzipSink.close();
            }
        };
        return chain.proceed(original.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(original.method(), gzipped)
                .build());
    }
}
