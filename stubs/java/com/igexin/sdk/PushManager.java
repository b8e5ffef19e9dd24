/*
 * Stand-in for the GeTui push service's PushManager (com.igexin.sdk), written for this project from
 * the app's calls; it is not the SDK's code. The push service cannot be reached here, so
 * initialize() only does what the service does first: it hands the app its client id as a
 * broadcast to the app's own receiver (action ACTION, extras "action" = GET_CLIENTID and
 * "clientid"). The client id is made once per install and kept in SharedPreferences.
 * Push messages (extras "action" = GET_MSG_DATA, "payload" = byte[]) come from outside: a test
 * sends that broadcast itself.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    /** Broadcast action the app's push receiver listens for. */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";
    /** Value of the "action" extra: a push message, with a "payload" byte[] extra. */
    public static final int GET_MSG_DATA = 10001;
    /** Value of the "action" extra: the client id, in a "clientid" String extra. */
    public static final int GET_CLIENTID = 10002;

    private static final String PREFS = "igexin_stub";
    private static final String KEY_CLIENT_ID = "clientid";

    private static PushManager sInstance;

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (sInstance == null) {
            sInstance = new PushManager();
        }
        return sInstance;
    }

    /** Starts the (stand-in) service: sends the app its client id. */
    public boolean initialize(Context context) {
        if (context == null) {
            return false;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(ACTION);
        intent.setPackage(app.getPackageName());
        intent.putExtra("action", GET_CLIENTID);
        intent.putExtra("clientid", clientId(app));
        app.sendBroadcast(intent);
        return true;
    }

    private static synchronized String clientId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_CLIENT_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, id).apply();
        }
        return id;
    }
}
