/*
 * Lets a script send an informational report to the server through the engine's message poster.
 * send first formats the message with the "info" flag, then posts the formatted string and returns
 * whether posting succeeded. A null message or any exception gives false.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;

public class ReportUtils {
    
    /**
     * Flag strings that classify a report; send passes the info flag to formScriptMessage.
     */
    private static final String MINI_REPORT_FLAG_ERROR = "error";
    private static final String MINI_REPORT_FLAG_INFO = "info";
    private static final String MINI_REPORT_FLAG_DONE = "done";
    private static final String MINI_REPORT_FLAG_PAUSED = "paused";
    private static final String TAG = "[" + UserHandle.myUserId() + "]["+ UMCJSAgentApp.getProcessSuffix()
            +  "]UMCJSAgent:ReportUtils";

    private Context mContext = null;  
    private JSScriptEngine theEngine = null;

    public ReportUtils(Context c, JSScriptEngine e){
        mContext = c;
        theEngine = e;
    }

    
    /***
     * Send informational message back to server.
     */
    public boolean send(Object message){
        // Stays false when the message is null or when formatting or posting throws.
        boolean result = false;
        try{
            if(message != null){
                Logger.debug(TAG, "I.send : " + message);
                // The engine is asked for its poster again at each step, and the posting call also
                // receives a poster as its second argument.
                String str = theEngine.getTheMessagePosterForThisEngine().formScriptMessage(message, MINI_REPORT_FLAG_INFO);
                result = theEngine.getTheMessagePosterForThisEngine().postScriptMessage(str, theEngine.getTheMessagePosterForThisEngine());
                Logger.debug(TAG, "III.result : " + result); 
            } else {
                Logger.debug(TAG, "message is null. Thus not sending report");
            }
        } catch (Exception e){
            Logger.debug(TAG, "Exception caught in ReportUtils.send; Printing stacktrace :");
            e.printStackTrace();
        }
        return result;
    }
}
