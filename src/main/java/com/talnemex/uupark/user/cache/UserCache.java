/*
 * Holds the logged-in user's session as a single process-wide instance and keeps it in step with
 * the server. login and refreshUserInfo send asynchronous POSTs; on success they store the parsed
 * session in memory and save user_id, user and token (plus phone after login) to ACache.
 * getmUserSession starts a refresh from the saved user_id and token when no session is in memory.
 * Registered callbacks in the two sets hear each result once, and the set is emptied after they
 * are called.
 */
package com.talnemex.uupark.user.cache;

import android.content.Context;
import android.text.TextUtils;

import com.talnemex.uupark.user.UrlConstant;
import com.talnemex.uupark.user.model.session.MobileUserSession;
import com.talnemex.uupark.user.util.ACache;
import com.talnemex.uupark.user.util.GsonUtil;
import com.talnemex.uupark.user.util.LecoUtils;
import com.talnemex.uupark.user.util.MLog;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户缓存类
 */
public class UserCache {

    /**
     * The single instance; the Context given on the first getInstance call is the one kept for all
     * later ACache and request work.
     */
    private static UserCache mCache;
    private Context mContext;
    private MobileUserSession mUserSession;
    public boolean mIsLogin;
    private String mLoginUserName;
    /**
     * Set while a refresh request is in flight and cleared by both its error and response
     * handlers.
     */
    private boolean mRefreshing;
    /**
     * Each set is emptied after a notify, so a callback must be added again for every login or
     * refresh it wants to hear; being a HashSet, adding the same callback twice keeps one entry.
     */
    public Set<RefreshUserCallback> mRefreshCallbackSet = new HashSet<>();
    public Set<LoginCompletedCallback> mLoginCallbackSet = new HashSet<>();

    public interface RefreshUserCallback {
        public void afterUpdate(String message, int code);
    }

    public interface LoginCompletedCallback {
        public void afterLogin(String message, int code);
    }

    private UserCache(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore the context they pass.
     */
    public static UserCache getInstance(Context context) {
        if (mCache == null) {
            mCache = new UserCache(context);
        }
        return mCache;
    }

    public MobileUserSession getmUserSession() {
        // While a refresh is on its way, no other one is sent; it returns null until the session is back.
        if (mUserSession == null && !mRefreshing) {
            String userId = ACache.get(mContext).getAsString("user_id");
            String token = ACache.get(mContext).getAsString("token");

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
                // Because the request is asynchronous, this returns the session as it stood when
                // the request was sent; the new one arrives later in mUserSession.
                mUserSession = refreshUserInfo(userId, token);
            }
        }
        return mUserSession;
    }

    public void setmUserSession(MobileUserSession mUserSession) {
        this.mUserSession = mUserSession;
    }

    public void addRefreshUserCallback(RefreshUserCallback callback) {
        mRefreshCallbackSet.add(callback);
    }

    public void addLoginCallback(LoginCompletedCallback callback) {
        mLoginCallbackSet.add(callback);
    }

    public synchronized void login(String userName, String password) {
        // The old session is dropped before the request goes out, so until the response arrives
        // the in-memory session is null.
        mUserSession = null;

        // Kept so that the login response can save the phone number it was sent with.
        mLoginUserName = userName;
        loginTask(userName, password);
    }

    private void loginTask(final String phone, final String password) {
        MLog.e("loginTask  phone = " + phone);
        OkHttpUtils.post()
                .url(UrlConstant.userLogin)
                .addParams("phone", phone + "")
                .addParams("password", password + "")
                .addParams("device", LecoUtils.md5(LecoUtils.getWifiMac(mContext)) + "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // A network failure reports code -1 with the exception message to every
                        // login callback.
                        for (LoginCompletedCallback lc : mLoginCallbackSet) {
                            lc.afterLogin("" + e.getMessage(), -1);
                        }
                        mLoginCallbackSet.clear();
                    }

                    @Override
                    public void onResponse(String result) {
                        MLog.e("登录 c result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    if (!object.isNull("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        mUserSession = GsonUtil.getGson().fromJson(data.toString(), MobileUserSession.class);
                                        // The session is set before the cache writes and
                                        // callbacks, so a callback that calls getmUserSession sees
                                        // the new session.
                                        setmUserSession(mUserSession);
                                        ACache.get(mContext).put("user_id", "" + mUserSession.getUser().getId());
                                        ACache.get(mContext).put("user", mUserSession.getUser());
                                        ACache.get(mContext).put("phone", mLoginUserName);
                                        ACache.get(mContext).put("token", mUserSession.getToken());

                                        for (LoginCompletedCallback lc : mLoginCallbackSet) {
                                            lc.afterLogin(msg, code);
                                        }
                                        mLoginCallbackSet.clear();
                                    }
                                } else if (code == -200) {
                                    for (LoginCompletedCallback lc : mLoginCallbackSet) {
                                        lc.afterLogin(msg, code);
                                    }
                                    mLoginCallbackSet.clear();
                                    mUserSession = null;
                                } else if (code == -201) {
                                    for (LoginCompletedCallback lc : mLoginCallbackSet) {
                                        lc.afterLogin(msg, code);
                                    }
                                    mLoginCallbackSet.clear();
                                    mUserSession = null;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    public MobileUserSession refreshUserInfo(String userId, final String token) {
        // Set before the request so that getmUserSession does not send a second refresh while this
        // one is pending.
        mRefreshing = true;
        OkHttpUtils.post()
                .url(UrlConstant.userUpdateSession)
                .addParams("user_id", userId + "")
                .addParams("client_type", "android")
                .addParams("token", token + "")
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        mRefreshing = false;
                        // A network failure ends the refresh by dropping the in-memory session.
                        logout();
                    }

                    @Override
                    public void onResponse(String result) {
                        mRefreshing = false;
                        MLog.e("更新用户session result = " + result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject object = new JSONObject(result);
                                int code = object.getInt("code");
                                String msg = object.getString("msg");
                                if (code == 200) {
                                    if (!object.isNull("data")) {
                                        JSONObject data = object.getJSONObject("data");
                                        mUserSession = GsonUtil.getGson().fromJson(data.toString(), MobileUserSession.class);
                                        setmUserSession(mUserSession);
                                        // The phone entry is not written here, so the value saved
                                        // at login stays.
                                        ACache.get(mContext).put("user_id", "" + mUserSession.getUser().getId());
                                        ACache.get(mContext).put("user", mUserSession.getUser());
                                        ACache.get(mContext).put("token", mUserSession.getToken());

                                        // Only a 200 response with data reaches the refresh
                                        // callbacks.
                                        for (RefreshUserCallback uc : mRefreshCallbackSet) {
                                            uc.afterUpdate(msg, code);
                                        }
                                        mRefreshCallbackSet.clear();
                                    }
                                } else if (code == -200) {
                                    // With -200 the in-memory session is dropped, but the saved
                                    // token stays, so a later getmUserSession tries again.
                                    logout();
                                } else if (code == -201) {
                                    // The token is no longer valid: it is dropped, so it is not sent
                                    // again. A login since the refresh has replaced it, and its
                                    // session stays.
                                    if (token.equals(ACache.get(mContext).getAsString("token"))) {
                                        ACache.get(mContext).remove("token");
                                        logout();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        // This is the value before any response, since the request above has only been queued.
        return mUserSession;
    }

    public synchronized void logout() {
        // Only the in-memory session is cleared; the saved user_id and token stay unless the -201
        // path removed the token.
        mUserSession = null;
    }
}
