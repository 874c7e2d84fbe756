/*
 * Watches a content URI and, on each change, checks whether the UMCAdmin device admin is still
 * active. Once it is not, it opens the condition variable shared with UMCAdmin, which releases the
 * synchronous deactivation waiting on it.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

final class AdminContentObserver extends ContentObserver {
    Context mContext;
    public AdminContentObserver(Context ctx, Handler h) {
        super(h);
        mContext = ctx;
    }

    @Override
    public void onChange(boolean selfchange, Uri uri) {
        super.onChange(selfchange, uri);
        Logger.debug (UMCAdmin.TAG,"ADMIN REMOVED");

        // Check UMC device admin status
        if( UMCAdmin.isAdminActive(mContext) == false ){
        	Logger.debug (UMCAdmin.TAG,"UMC ADMIN REMOVED");
            UMCAdmin.gConditionVariable.open();
        }
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Returning true lets this observer also receive changes flagged as self-changes.
        return true;
    }
}
