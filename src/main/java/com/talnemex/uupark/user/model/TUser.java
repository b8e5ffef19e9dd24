/*
 * User profile with id, phone, name, sex, birthday and avatar path, exposed only through getters.
 * MONEY is static, so it is shared by every instance. Java serialization does not write static
 * fields, so MONEY is not restored when a cached user is read back.
 */
package com.talnemex.uupark.user.model;

import java.io.Serializable;

/**
 * 用户。只由 Gson 从服务端 JSON 生成，字段名即 JSON 键名。
 * 实现 Serializable，以便存入 ACache("user") 和 MobileUserSession。
 */
public class TUser implements Serializable {

    /**
     * 钱包余额（元），由 MyWalletActivity 写入，BillDetailActivity 读取。
     */
    public static double MONEY;

    private int id;
    private String phone;
    private String name;
    private Integer sex;//0 女，其他 男
    private String birthday;//yyyy-MM-dd...
    private String head_img;//服务端相对路径

    public int getId() {
        return id;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public Integer getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getHead_img() {
        return head_img;
    }
}
