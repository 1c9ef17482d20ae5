/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, with the one call the app makes. Google's
 * push service can't be reached here; on a device the real com.google.firebase:firebase-messaging takes
 * its place. It hands out one push token per install, made on first use and kept in the app's
 * SharedPreferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/**
 * Gives one random per-install token from SharedPreferences as an already finished task; the real
 * getToken asks Firebase's servers and can fail.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("firebase_messaging_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "android-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
