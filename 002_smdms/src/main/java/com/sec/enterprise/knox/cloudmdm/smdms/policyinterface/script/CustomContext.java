/*
 * A Rhino Context that also keeps a start time in epoch milliseconds and a limit in seconds, so
 * the factory's instruction observer can ask whether a script has run too long.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.mozilla.javascript.Context;

class CustomContext extends Context {

    protected static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:CustomContext";

    int timeout;
    long executionStartTime;

    public boolean isRunningOvertime(){

        // Measured from whatever setStartTime last stored, not from a script's own start. For
        // example, with start 1000 ms, now 21000 ms and timeout 20, the check is 20000 >= 20000,
        // so the result is overtime.
        long timeElapsed = System.currentTimeMillis() - executionStartTime;

        Logger.debug(TAG,"@isRunningOvertime check - time elapsed = "+ timeElapsed / 1000);

        // elapsed time is in milliseconds, timeout is in seconds
        if (timeElapsed >= (timeout * 1000)){
            return true;
        }else{
            return false;
        }
    }

    public int setTimeout(int timeout){

        Logger.debug(TAG,"@setTimeout = " + timeout);
        this.timeout = timeout;
        return this.timeout;
    }

    public long setStartTime(long startTime){
        Logger.debug(TAG,"@setStartTime - starttime = "+ startTime / 1000);
        this.executionStartTime = startTime;
        return this.executionStartTime;
    }

}
