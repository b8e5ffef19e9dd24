/*
 * Holds one car park image as a server-relative path, readable only through its getter.
 */
package com.talnemex.uupark.user.model;

/**
 * 停车场图片。
 */
public class TCarParkImg {

    private String image;//服务端相对路径

    public String getImage() {
        return image;
    }
}
