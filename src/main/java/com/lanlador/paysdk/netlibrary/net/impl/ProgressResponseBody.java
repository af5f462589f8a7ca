/*
 * Decorates a response body so that reading it reports the cumulative bytes read. source wraps the
 * body's source lazily and caches it, so every caller shares one counter and one buffer.
 */
package com.lanlador.paysdk.netlibrary.net.impl;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * 包装响应体, 读取时报告下载进度; listener 为 null 时不报告.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource source;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                long read = 0;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    // End of stream returns -1, which is not added to the count, and that call
                    // reports done with the final total. For example, reading 2048 bytes and then
                    // hitting -1 reports (2048, length, true).
                    read += n == -1 ? 0 : n;
                    if (listener != null) {
                        listener.onProgress(read, body.contentLength(), n == -1);
                    }
                    return n;
                }
            });
        }
        return source;
    }
}
