package com.lanlador.paysdk.netlibrary.net.impl;

/**
 * 上传/下载进度回调.
 */
public interface ProgressListener {

    /**
     * @param bytes  已传输字节数
     * @param total  总字节数(未知时为 -1)
     * @param done   是否完成
     */
    void onProgress(long bytes, long total, boolean done);
}
