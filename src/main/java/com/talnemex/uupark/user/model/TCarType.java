/*
 * Vehicle type record: a numeric id and its display name, exposed only through getters.
 */
package com.talnemex.uupark.user.model;

/**
 * 车辆类型。
 */
public class TCarType {

    private int id;
    private String type_name;

    public int getId() {
        return id;
    }

    public String getType_name() {
        return type_name;
    }
}
