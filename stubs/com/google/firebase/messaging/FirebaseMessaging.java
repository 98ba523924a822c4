// Stand-in for Firebase Cloud Messaging's client, which needs Google's services: this install's
// token is made at random on first use, then kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences store = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", 0);
        if (!store.contains("token")) store.edit().putString("token", UUID.randomUUID().toString()).apply();
        return new Task<>(store.getString("token", null));
    }
}
