/*
 * Session for app users that pairs the TUser with the login token and timestamp required by
 * AbstractMobileSession.
 */
package com.talnemex.uupark.user.model.session;

import com.talnemex.uupark.user.model.TUser;

import java.io.Serializable;

/**
*app 用户Session  
*/
public class MobileUserSession extends AbstractUserSession implements AbstractMobileSession, Serializable {
	/**
	 * The token is the key under which MobileUserSessionManager stores this session.
	 */
	private String token;
	private long timestamp;

	public MobileUserSession(TUser _user) {
		super(_user);
	}

	/**
	 * Mobile登录令牌
	 */
    public String getToken() {
    	return token;
    }

    /**
     * app端session有效期验证（始终有效）
	 */
    public boolean isValid(){
       
      return true;
    }

	/**
	 * 时间戳
	 */
    public long getTimestamp() {
    	return timestamp;
    }
}
