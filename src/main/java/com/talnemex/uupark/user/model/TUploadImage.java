/*
 * Result of an image upload, carrying only the server-relative path of the stored file.
 */
package com.talnemex.uupark.user.model;

/**
 * 图片上传结果。
 */
public class TUploadImage {

    private String path;//服务端相对路径，以 "/" 开头

    public String getPath() {
        return path;
    }
}
