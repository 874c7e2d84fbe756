/*
 * Stand-in for the vendor platform's caller identity: the admin uid a policy call acts for and
 * the user (container) it acts in. Scripts read mCallerUid.
 */
package android.app.enterprise;

import android.os.UserHandle;

public class ContextInfo {

    public final int mCallerUid;
    public final int mContainerId;

    /** The user is the one the uid belongs to. */
    public ContextInfo(int callerUid) {
        this(callerUid, UserHandle.getUserId(callerUid));
    }

    public ContextInfo(int callerUid, int containerId) {
        mCallerUid = callerUid;
        mContainerId = containerId;
    }

    @Override
    public String toString() {
        return "ContextInfo{uid=" + mCallerUid + ", user=" + mContainerId + "}";
    }
}
