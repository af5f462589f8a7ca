/*
 * Decorates a request body so that writing it reports the cumulative bytes written. Content type
 * and length come from the wrapped body, and writeTo sends the wrapped body's output through a
 * counting sink.
 */
package com.lanlador.paysdk.netlibrary.net.impl;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 包装请求体, 写出时报告上传进度; listener 为 null 时不报告.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private final ProgressListener listener;

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long total = contentLength();
        BufferedSink buffered = Okio.buffer(new ForwardingSink(sink) {
            // A fresh counter is made on each writeTo call, so a retried request counts from zero
            // again.
            long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                if (listener != null) {
                    // done turns true when the count reaches contentLength, for example after 4096
                    // of 4096 bytes.
                    listener.onProgress(written, total, written == total);
                }
            }
        });
        body.writeTo(buffered);
        // Flushing pushes the bytes still held in the Okio buffer through the counter to the real
        // sink; without it the last chunk would be neither sent nor reported.
        buffered.flush();
    }
}
