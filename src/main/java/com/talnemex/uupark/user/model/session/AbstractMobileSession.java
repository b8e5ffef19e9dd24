package com.talnemex.uupark.user.model.session;

/**
 * * 移动用户session接口
 * 
 * @see AbstractUserSession
 *
 */
public abstract interface AbstractMobileSession {
 	/**
	 * 登录令牌
	 */
	public abstract String getToken();
	
	/**
	 * 令牌时间戳
	 */ 
	public abstract long getTimestamp();
}
