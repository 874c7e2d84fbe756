/*
 * Stand-in for the GCM client library under its shrunk name com.google.a.a.a.a (getInstance
 * a(Context), message type a(Intent), register b(String...), unregister()) and the GCM service
 * behind it. Registration gives an id derived from the sender ids and the app's package (the
 * same pair gives the same id); unregister answers with the
 * com.google.android.c2dm.intent.REGISTRATION broadcast carrying "unregistered". Messages arrive
 * as com.google.android.c2dm.intent.RECEIVE broadcasts sent by the host.
 */
package com.google.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class a {

    private static a instance;
    private final Context context;

    private a(Context context) {
        this.context = context;
    }

    /** getInstance */
    public static synchronized a a(Context context) {
        if (instance == null) {
            instance = new a(context.getApplicationContext());
        }
        return instance;
    }

    /** getMessageType: the message_type extra of a RECEIVE intent, "gcm" for a plain message. */
    public String a(Intent intent) {
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }

    /** register */
    public String b(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            for (String sender : senderIds) {
                if (sender == null || sender.isEmpty()) {
                    throw new IOException("INVALID_SENDER");
                }
                md.update((":" + sender).getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(md.digest(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE", e);
        }
    }

    public void unregister() {
        Intent result = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        result.setPackage(context.getPackageName());
        result.putExtra("unregistered", context.getPackageName());
        context.sendBroadcast(result);
    }
}
