/*
 * One user message with id, title, content and creation time. MsgAdapter shows null text fields as
 * empty.
 */
package com.talnemex.uupark.user.model.vo;

/**
 * 用户消息。
 */
public class MobileUserMessageVo {

    private int id;
    private String title;
    private String content;
    private String create_time;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreate_time() {
        return create_time;
    }
}
