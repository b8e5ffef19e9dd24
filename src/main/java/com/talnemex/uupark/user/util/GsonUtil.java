/*
 * Holds one Gson built with default settings. Gson instances are thread-safe, so every caller can
 * share this one.
 */
package com.talnemex.uupark.user.util;

import com.google.gson.Gson;

/**
 * 全局共用的 Gson：字段名即 JSON 键名，没有命名策略。
 * 没有无参构造方法的类（如 MobileUserSession）由 Gson 自行分配实例。
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
