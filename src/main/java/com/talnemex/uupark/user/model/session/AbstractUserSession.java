/*
 * Base session holding the logged-in TUser, plus the client type strings that callers send to the
 * server; subclasses add how a session is identified.
 */
package com.talnemex.uupark.user.model.session;

import com.talnemex.uupark.user.model.TUser;

/**
* 用户Session 
*/
public abstract  class AbstractUserSession {
    public static final String CLIENT_TYPE_ANDROID = "android";
    public static final String CLIENT_TYPE_IPHONE = "iphone";
    public static final String CLIENT_TYPE_WECHAT = "wechat";
   
    /**
     * 返回用户对象
    */
    public TUser getUser() {
        return user;
    }
    public void setUser(TUser user) {
        this.user = user;
    }
    /**
     * Stores the given user as is, so getUser returns whatever was passed, null included.
     */
    public AbstractUserSession(TUser _user) {
        user = _user;
    }
    private TUser user;
}
