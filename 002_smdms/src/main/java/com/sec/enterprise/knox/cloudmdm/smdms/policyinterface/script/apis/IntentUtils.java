/*
 * Exposes receiver operations to scripts run by a JSScriptEngine. Live receivers are registered
 * and removed through the engine, while persistent receivers are saved, listed and deleted through
 * JSPersistentReceiverStorage using the shared Context. Both fields are set once in the
 * constructor and used by every method; addPersistentReceiver also needs both the engine's script
 * source and its id. Each method wraps its one delegated call in a try/catch that logs and prints
 * the stack trace, so a script sees null or false instead of an exception.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSPersistentReceiverStorage;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;

import java.util.List;

public class IntentUtils {
    
    // Debug tag
    private static final String TAG = "[" + UserHandle.myUserId() + "]["+ UMCJSAgentApp.getProcessSuffix()
            +  "]UMCJSAgent:ContextUtils";
    
    /**
     * Context handed to every JSPersistentReceiverStorage call; the engine-backed methods never
     * read it.
     */
    private Context mContext = null;

    /**
     * Engine that holds the live receiver mappings and the script source; its id field tags
     * persisted receivers.
     */
    private JSScriptEngine theEngine = null;
    
    /*==============================================================================================*
     * Initialize
     *==============================================================================================*/
    public IntentUtils(Context c, JSScriptEngine e){
        // Neither argument is checked; a null engine makes each engine-backed call throw inside
        // its try, so the method returns its default.
        mContext = c;
        theEngine = e;
    }

    /***
     * Register a receiver to the script engine
     * @return the registered intent, or null on failure
     */
    public Intent addReceiver(String functionName, String[] intentNames) {
        // Null is returned both when the engine returns null and when it throws, so a caller
        // cannot tell the two cases apart.
        Intent result = null;
        try {
            Logger.debug(TAG, "@addReceiver");
            // Registration is handed entirely to the engine; this method adds only logging and
            // exception capture.
            result = theEngine.registerIntentReceiverBasedOnDemand(functionName, intentNames);
        } catch (Exception e) {
            Logger.debug(TAG, "Exception caught in IntentUtils.addReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        return result;
    }

    /***
     * Remove the receiver from the receiver mapping
     * @return true if unregistering is successful. false otherwise.
     */
    public boolean removeReceiver(String functionName) {
        // Starts false so that an exception leaves the result as failure.
        boolean result = false;
        try {
            Logger.debug(TAG, "@removeReceiver");
            result = theEngine.removeReceiver(functionName);
        } catch (Exception e) {
            Logger.debug(TAG, "Exception caught in IntentUtils.removeReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Stores the receiver for later use and does not register it with the engine; false covers
     * both a missing callback and a storage failure.
     */
    public boolean addPersistentReceiver(String functionName, String[] intentNames){
        boolean retVal = false;
        try {
            Logger.debug(TAG, "@addPersistentReceiver");
            // The callback source is taken from the script for this function. If none is found,
            // nothing is stored and false is returned. Otherwise it is saved together with this
            // engine's id.
            String sCB = theEngine.extractCBStringFromJS(functionName);
            if(sCB != null){
                retVal = JSPersistentReceiverStorage.saveReceiver(mContext, theEngine.id, functionName, sCB, intentNames);
            }
            
            // Logged whether or not anything was saved, including when sCB was null.
            Logger.debug(TAG, "@addPersistentReceiver - DONE!");
        } catch (Exception e) {
            Logger.debug(TAG, "Exception caught in IntentUtils.addPersistentReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Returns null on any exception, so callers need to handle null as well as an empty list.
     */
    public List<String> getPersistentReceivers(String intent){
        List<String> result = null;
        try{
        Logger.debug(TAG, "@getPersistentReceivers");
            // Reads saved entries from storage by intent. The engine is not consulted, so this
            // reflects what was persisted, not live registrations.
            result = JSPersistentReceiverStorage.getReceiverList(mContext, intent);
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in IntentUtils.getPersistentReceivers; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Lists the intents that have saved entries in storage; null if the lookup throws.
     */
    public List<String> getRegisteredPersistentIntents(){
        List<String> result = null;
        try{
        Logger.debug(TAG, "@getRegisteredPersistentIntents");
            result = JSPersistentReceiverStorage.getRegisteredIntents(mContext);
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in IntentUtils.getRegisteredPersistentIntents; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Passes the id with the intent so that storage picks which saved entry to delete; false on
     * failure.
     */
    public boolean removePersistentReceiver(String intent, String id){
        boolean retVal = false;
        try{
        Logger.debug(TAG, "@removePersistentReceiver");
            retVal = JSPersistentReceiverStorage.removeReceiver(mContext, intent, id);
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in IntentUtils.removePersistentReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Passes only the intent, without an id, to the storage removal overload.
     */
    public boolean removePersistentReceiver(String intent){
        boolean retVal = false;
        try{
        Logger.debug(TAG, "@removePersistentReceiver");
            retVal = JSPersistentReceiverStorage.removeReceiver(mContext, intent);
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in IntentUtils.removePersistentReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Clears storage through JSPersistentReceiverStorage.removeAll; live engine registrations are
     * not touched here.
     */
    public boolean removeAllPersistentReceiver(){
        boolean retVal = false;
        try{
        Logger.debug(TAG, "@removeAllPersistentReceiver");
            retVal = JSPersistentReceiverStorage.removeAll(mContext);
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in IntentUtils.removeAllPersistentReceiver; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return retVal;
    }
}
