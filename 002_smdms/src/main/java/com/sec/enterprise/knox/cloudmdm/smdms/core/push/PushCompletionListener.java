/*
 * Callback a push processor calls when it has finished one queued message.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.core.push;

public interface PushCompletionListener {
    void onComplete();
}
