/*
 * Carries the three values for one file part of a form upload in final fields, exposed only
 * through getters, so an instance cannot change after construction.
 */
package com.lanlador.paysdk.netlibrary.net.impl;

import java.io.File;

/**
 * 表单上传的文件: 参数名, 文件, 上传时的文件名(为空时用文件本身的名字).
 */
public class UploadFile {
    private final String paramKey;
    private final File uploadFile;
    private final String fileName;

    public UploadFile(String paramKey, File uploadFile, String fileName) {
        this.paramKey = paramKey;
        this.uploadFile = uploadFile;
        this.fileName = fileName;
    }

    public String getParamKey() {
        return paramKey;
    }

    public File getUploadFile() {
        return uploadFile;
    }

    public String getFileName() {
        return fileName;
    }
}
