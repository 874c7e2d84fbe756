/*
 * Sends a script's JSON report to a management server and blocks the caller until the network
 * layer reports the outcome. setup stores one shared instance in a static field. formScriptMessage
 * and formErrorMessage wrap a payload in a MiniReport tagged success or error and serialize it
 * with Gson. postScriptMessage hands the send to a new HandlerThread and then waits on a
 * ConditionVariable. The POLICY_REPORT callbacks record the result, unregister the observer and
 * open that condition, which releases the waiting caller.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.UserHandle;

import com.google.gson.GsonBuilder;
import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.json.MiniReport;
import com.sec.enterprise.knox.cloudmdm.smdms.server.MDMManager;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperation.ReturnCode;
import com.sec.enterprise.knox.cloudmdm.smdms.server.NetworkOperationListener;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

public class JSScriptMessagePoster implements NetworkOperationListener {
    private static final String TAG = "[" + UserHandle.myUserId() + "]" + "[" + UMCJSAgentApp.getProcessSuffix()+ "]UMCJSAgent:JSScriptMessagePoster" ;
    private static final String SUCCESS_TYPE = "success";
    private static final String ERROR_TYPE = "error";

    /**
     * Recreated closed on every postScriptMessage call; only the POLICY_REPORT success or failure
     * callbacks open it.
     */
    ConditionVariable cv;
    /**
     * Written on the thread that delivers the network callback and read by the poster only after
     * cv.block() returns.
     */
    boolean retValOfpostScriptMessage;

    String mgmntServURL;
    String profID;
    String devID;
    Context ctx;
    String documentID; 
    String name; 
    String description; 
    
    /**
     * Replaced on each setup call and null until the first one, so getCreatedInstance returns null
     * before setup.
     */
    public static JSScriptMessagePoster posterInstance = null;
    
    public JSScriptMessagePoster(String mgmntServURL, String profID, String devID, Context ctx, String documentID, String name, String description){
        this.mgmntServURL = mgmntServURL;
        this.profID  = profID;
        this.devID  = devID;
        this.ctx = ctx;
        this.retValOfpostScriptMessage = false;
        
        this.documentID = documentID; 
        this.name = name; 
        this.description = description; 
    }
    
    public static void setup(final String mgmntServURL, final String profID, final String devID, final Context ctx, String documentID, String name, String description ){

        posterInstance = new JSScriptMessagePoster(mgmntServURL, profID, devID, ctx, documentID, name, description);
    }

    public static JSScriptMessagePoster getCreatedInstance(){
        Logger.debug(TAG, "@getInstance");
        return posterInstance;
    }

    /**
     * The callbacks open the cv of the observer object, so poster must be this same instance for
     * block() to return. Returns the flag the callback set, or false if an exception is thrown
     * before the wait ends.
     */
    public synchronized boolean postScriptMessage(final String jsonStringToBePosted, final JSScriptMessagePoster poster){
        Logger.debug(TAG,"@postScriptMessage");

        boolean retValue = false; 
        // Starts closed so that block() waits until a callback opens it.
        cv = new ConditionVariable(false);

        try{
            HandlerThread thread = new HandlerThread("== postScriptMessage new thread ==");
            thread.start();

            // The observer is added before postPolicyReport is called, so a quick reply still
            // reaches onNetworkOperationSuccess or onNetworkOperationFailure.
            new Handler(thread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    MDMManager.getInstance().addObserver(poster);
                    MDMManager.getInstance().setUrl(mgmntServURL);
                    MDMManager.getInstance().postPolicyReport(ctx, profID, devID, name,jsonStringToBePosted, description);
                }       
            });

            // wait until the observer reports success or failure
            cv.block();
            // Runs only after a callback has opened cv; messages already queued are handled before
            // the looper stops.
            thread.quitSafely();
        } 
        catch (Exception e){
            Logger.debug(TAG, "@postScriptMessage exception. Printing stacktrace :");
            e.printStackTrace();
            return retValue;
        }

        // Read after block() returns, so it holds the value written by the callback that opened
        // cv.
        retValue = retValOfpostScriptMessage; 

        return retValue;  
    }

    public synchronized  String formScriptMessage(Object data, String flag){
        
        MiniReport retval = new MiniReport(this.documentID, SUCCESS_TYPE, data);
        // serializeNulls keeps null fields in the output, and disableHtmlEscaping leaves
        // characters such as < and > unescaped.
        final String json = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create().toJson(retval);
        
        return json;         
    }
    
    public synchronized String formErrorMessage(Object error){
        MiniReport retval = new MiniReport(this.documentID, ERROR_TYPE, error);
        final String json = new GsonBuilder().serializeNulls().enableComplexMapKeySerialization().disableHtmlEscaping().create().toJson(retval);
        
        return json; 
    }  
    
    
    //================================
    // NetworkOperationListener implementation  
    //================================

    @Override
    public void onNetworkOperationSuccess(NetworkOperation op) {
        // Only POLICY_REPORT releases the waiting caller; any other operation is just logged and
        // cv stays closed.
        switch (op) {
            case POLICY_REPORT:
                Logger.debug(TAG,"II.Success postScriptMessage");
                this.retValOfpostScriptMessage = true;
                MDMManager.getInstance().removeObserver(this);
                cv.open();
                break;

            default:
                Logger.debug(TAG, "Unhandled Operation: " + op.toString()); 

        }
    } 

    @Override
    public void onNetworkOperationFailure(NetworkOperation op, ReturnCode errorCode, int responseCode) {
        switch (op) {
        case POLICY_REPORT:
            Logger.debug(TAG,"II.Failure postScriptMessage");
            this.retValOfpostScriptMessage = false;
            MDMManager.getInstance().removeObserver(this); 
            cv.open();
            break;

        default:
            Logger.debug(TAG, "Unhandled Operation: " + op.toString()); 
        }

    } 
    
    @Override
    public Enum<?> onPropertyChange(Enum<?> prop) { 
        // No property change is handled, so the method always returns null.
        return null; 
    }

    
}
