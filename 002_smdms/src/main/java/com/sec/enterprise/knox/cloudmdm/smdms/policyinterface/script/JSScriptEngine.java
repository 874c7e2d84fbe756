package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.AgentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSPersistentReceiverStorage.FunctionData;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler.GlobalContainer;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler.GlobalContainerElement;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.PolicyScriptHandler.Receiver;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.AttestationUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.CallbackUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.ComponentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.FileUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.IntentUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.InternalUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.MyKnoxUtils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis.ReportUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * A context for Policy Script container
 * @hide
 *
 */
public class JSScriptEngine {

    /**
     * The tag is computed once at class load and carries the user id and process suffix, so log
     * lines from different users and processes can be told apart.
     */
    static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]"
            + "UMCJSAgent:JSScriptEngine";

    Scriptable scope = null;
    Context cx = null;
    android.content.Context execContext = null;
    Object returnObject = null;
    HashMap<String, Function> callbacksFromJS = null;
    HashMap<String, BroadcastReceiver> listeners = null;
    GlobalContainer theGlobalContainer;
    GlobalContainerElement thisGlobalContainerElement = null;
    JSScriptMessagePoster messagePoster = null;
    Handler theHandler = null;
    Timer timer = null;
    MyKnoxUtils mknxUtil = null;
    FileUtils fileUtils = null ;
    InternalUtils internalUtils = null;
    ReportUtils reportUtils = null;
    IntentUtils intentUtils = null;
    AttestationUtils attstUtils = null;
    ComponentUtils cmpntnUtils=null;
    CallbackUtils cbackUtils=null;
    public String id;
    public String adminID;
    public String mdmurl;

    /**
     * Constructor
     * @param con a Context
     * @param globalContainer a global container based on the <id, GlobalContainerElement> structure
     * @param globalContainerElement the global container element of this engine
     * @param messagePoster a message poster object
     * @param id id of the instance
     * @param adminID admin UID
     * @param mdmurl MDM server URL
     */
    public JSScriptEngine(android.content.Context con,
            GlobalContainer globalContainer,
            GlobalContainerElement globalContainerElement,
            JSScriptMessagePoster messagePoster,
            String id,
            String adminID,
            String mdmurl) {
        this.execContext = con;
        // returnObject stays an empty string until the first execution sets a success or failure
        // text.
        this.returnObject = "";
        callbacksFromJS = new HashMap<String, Function>();
        listeners = new HashMap<String, BroadcastReceiver>();
        this.theGlobalContainer = globalContainer;
        this.thisGlobalContainerElement = globalContainerElement;
        this.messagePoster = messagePoster;

        // The no-argument Handler binds to the Looper of the constructing thread, so that thread
        // must have one. Every runnable posted below runs on that thread.
        this.theHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int what = msg.what;

            }
        };

        this.id = id;
        this.adminID = adminID;
        // The engine map must already hold an entry for this id when the engine is built, or this
        // line throws NullPointerException. The entry then points back to this engine so it can be
        // found by id.
        PolicyScriptHandler.engineMap.get(this.id).setEngine(this);
        this.mdmurl = mdmurl;

        mknxUtil = new MyKnoxUtils(execContext, this);
        fileUtils = new FileUtils(execContext, this);
        internalUtils = new InternalUtils(execContext, this);
        reportUtils = new ReportUtils(execContext, this);
        intentUtils= new IntentUtils(execContext, this);
        attstUtils=new AttestationUtils(execContext, this);
        cmpntnUtils = new ComponentUtils(execContext, this);
        cbackUtils = new CallbackUtils(execContext, this);
        Logger.debug(TAG, "JSScriptEngine is initialized! [" + this.id + "]");
    }

    /**
     * Executes a JavaScript code
     * @param jsCode JavaScript code
     */
    public Object executeScript(String jsCode)
    {
        Logger.debug(TAG, "@executeScript");
        jsEngineSetup();
        // A fresh top-level scope is built on every run, so globals from an earlier script are not
        // carried over. The field keeps this scope after teardown so that later callbacks can use
        // it.
        scope =  cx.initStandardObjects(new ImporterTopLevel(cx));
        try {
            addStuffToScope(scope);
            jsCode = jsCode.trim();
            Logger.debug(TAG, "@executeScript - Executing the script.......");
            // The source name carries the time of the run so stack traces can tell runs apart.
            // Line numbering starts at 1.
            cx.evaluateString(scope, jsCode, "ADMINSCRIPT @ " + new Date(System.currentTimeMillis()), 1, null);
            Logger.debug(TAG, "@executeScript - Execution DONE !");
            returnObject = "PolicyScript - Success";

        } catch (Throwable e) {
            Logger.debug(TAG, "@executeScript - printing stacktrace");
            e.printStackTrace();
            returnObject = "PolicyScript - Failure";
            Logger.debug(TAG, "@executeScript - posting the error details to the server");
            boolean result = postErrorDetailToServer(e, null);
            Logger.debug(TAG, "@executeScript - result of posting the error detail to server : " + result);
            // A null function name passed to internalStop means the whole script failed, not a
            // single callback.
            PolicyScriptHandler.internalStop(execContext, adminID, id, null);
        } finally {
            // This always exits the Context entered by jsEngineSetup, on success or failure, so
            // enter and exit stay paired on this thread.
            jsEngineTearDown();
        }
        return returnObject;
    }

    /**
     * Executes a persistent Javascript function with the received intent as its argument
     * @param fnData function data
     * @param receivedSystemIntent intent handle sent from the client
     * @return object from the function
     */
    public Object executePersistentFunction(FunctionData fnData, Intent receivedSystemIntent)
    {
        Logger.debug(TAG, "@executePersistentFunction");
        jsEngineSetup();
        scope =  cx.initStandardObjects(new ImporterTopLevel(cx));
        try {
            addStuffToScope(scope);
            String fnString = fnData.functionDefinition;
            fnString = fnString.trim();
            // compileFunction expects the stored source to be a single function. It is called with
            // the received intent as its only argument.
            Function fn = cx.compileFunction(scope, fnString, "ADMINPERSISTENTFN @ " + new Date(System.currentTimeMillis()), 1, null);
            Object[] params = new Object[1];
            params[0] = receivedSystemIntent;
            Object result = null;
            Logger.debug(TAG, "@executePersistentFunction, executing.....");
            result = fn.call(cx, scope, scope, params);
            String retVal = null;
            if (result != null) {
                retVal = Context.toString(result);
            } else {
                retVal = "";
            }
            Logger.debug(TAG, "PERSISTENT FN result : " + retVal);

            Logger.debug(TAG, "@executePersistentFunction - Execution DONE !");
            returnObject = "PolicyScript - Success";
        } catch (Throwable e) {
            Logger.debug(TAG, "@executePersistentFunction - printing stacktrace");
            e.printStackTrace();
            returnObject = "PolicyScript - Failure";
            Logger.debug(TAG, "@executePersistentFunction - posting the error details to the server");
            boolean result = postErrorDetailToServer(e, null);
            Logger.debug(TAG, "@executePersistentFunction - result of posting the error detail to server : " + result);
            PolicyScriptHandler.internalStop(execContext, adminID, id, null);
        } finally {
            jsEngineTearDown();
        }

        return returnObject;
    }

    /**
     * Executes a Javascript function on the engine's handler
     * @param fn a Function
     * @param params a parameter
     */
    public void executeAJavaScriptFunction(final Function fn, final Object[] params)
    {
        AgentUtils.logThreadInfo(TAG);
        Logger.debug(TAG, "@executeAJavaScriptFunction - printing arguments");
        for (Object o : params) {
            Logger.debug(TAG, o.toString());
        }
        Logger.debug(TAG, "@executeAJavaScriptFunction - posting to thread");
        // post returns false if the handler's Looper is quitting. In that case the function never
        // runs and no success message is logged.
        if (theHandler.post(new Runnable() {

            @Override
            public void run() {

                Logger.debug(TAG, "@executeAJavaScriptFunction - running the function");
                // The service is started for the duration of the call and stopped under the same
                // id-based tag.
                JSService.startService(execContext, id + "_executeAJavaScriptFunction");
                // Rhino contexts are bound to a thread, so the call enters its own Context here.
                jsEngineSetup();
                try {
                    Object result = fn.call(cx, scope, scope, params);
                    Logger.debug(TAG, "@executeAJavaScriptFunction - retval : " + result);
                } catch (Throwable e) {
                    Logger.debug(TAG, "@executeAJavaScriptFunction - printing stacktrace");
                    e.printStackTrace();
                } finally {
                    jsEngineTearDown();
                }
                JSService.stopService(execContext, id + "_executeAJavaScriptFunction");
            }
        })) {
            Logger.debug(TAG, "@executeAJavaScriptFunction - posting to thread success");
        }
    }

    /**
     * Adds stuffs (mainly the control libraries) to the script scope
     * @param scope a scope
     */
    private void addStuffToScope(Scriptable scope)
    {
        // Each binding wraps the same Java instance held by this engine, so state set through one
        // name is visible through its alias.
        ScriptableObject.putProperty(scope, "androidContext", Context.javaToJS(execContext, scope));

        ScriptableObject.putProperty(scope, "Internal", Context.javaToJS(internalUtils, scope));
        ScriptableObject.putProperty(scope, "File", Context.javaToJS(fileUtils, scope));
        ScriptableObject.putProperty(scope, "Report", Context.javaToJS(reportUtils, scope));
        ScriptableObject.putProperty(scope, "IntentUtil", Context.javaToJS(intentUtils, scope));
        ScriptableObject.putProperty(scope, "Attestation", Context.javaToJS(attstUtils, scope));

        // to avoid name collision
        ScriptableObject.putProperty(scope, "JSFile", Context.javaToJS(fileUtils, scope));
        ScriptableObject.putProperty(scope, "JSReport", Context.javaToJS(reportUtils, scope));
        ScriptableObject.putProperty(scope, "JSIntent", Context.javaToJS(intentUtils, scope));
        ScriptableObject.putProperty(scope, "JSAttestation", Context.javaToJS(attstUtils, scope));
        ScriptableObject.putProperty(scope, "JSComponentName", Context.javaToJS(cmpntnUtils, scope));
        ScriptableObject.putProperty(scope, "JSCallback", Context.javaToJS(cbackUtils, scope));

        // MyKnoxUtility is bound only when isMyKnox is set, so scripts cannot rely on it being
        // defined elsewhere.
        if (UMCJSAgentApp.isMyKnox) {
            Logger.debug(TAG, "Adding MyKnoxUtility class");
            ScriptableObject.putProperty(scope, "MyKnoxUtility", Context.javaToJS(mknxUtil,scope));
        }
    }

    /**
     * Registers intent receiver based on Javascript code (run-time basis)
     * This is when the user invokes a registerReceiver in JS.
     * This creates a BroadcastReceiver which posts the JS callback to the engine's handler for each receive event
     * @param jsFnName a function name
     * @param intentNames array of intent names
     * @return StickyIntent sticky intent if receiver is null
     */
    public Intent registerIntentReceiverBasedOnDemand(final String jsFnName, String[] intentNames)
    {
        Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand --> REGISTERING INTENT RECEIVER from JS");
        Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand --> fn name : " + jsFnName);
        for (String s : intentNames) {
            Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand --> intent names : " + s);
        }

        Intent stickyIntent = null;

        // first check whether the given intent names comply with the filter list
        if (JSIntentFilter.getInstance().checkIntentAllowed(intentNames) == false) {
            Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand - doesn't pass through the filter");
            return stickyIntent;
        }

        // jsFnNameClone as final, just to one variable to be copied between a dynamic __anonymous subclass__
        final String jsFnNameClone = jsFnName;

        BroadcastReceiver br = null;
        if (jsFnName != null) {
            Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand - Extracting JS");
            // The callback must be a global function in the current scope. Its Function object is
            // stored under jsFnName, replacing any earlier one with the same name.
            boolean result = extractCBFromJS(jsFnName);
            if (result == false) {
                return stickyIntent;
            }

            // A name that is already registered is not replaced. The new receiver joins the same
            // group, so one callback can listen through several receivers.
            if (thisGlobalContainerElement.globalListeners.get(jsFnName) != null) {
                Logger.debug(TAG, "("+jsFnName+") is still registered as listener.");
                Logger.debug(TAG, "("+jsFnName+") will listen for more intents.");
            }

            // The service tag is id + "_" + jsFnName, for example "p1_onBoot". A matching stop
            // must use the same tag.
            JSService.startService(execContext, id + "_" + jsFnName);

            br = new BroadcastReceiver() {

                @Override
                public void onReceive(android.content.Context context, final Intent intent) {
                    try {
                        // onReceive runs on the thread the receiver was registered for. Posting
                        // moves the JS call onto the engine handler's thread, where the Rhino
                        // Context is entered and exited.
                        theHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand:onReceive --> onReceive INTENT");
                                String receivedIntentName = intent.getAction();
                                Logger.debug(TAG, "INTENT : " + receivedIntentName);
                                // Rhino contexts are bound to a thread, so each delivery enters
                                // its own Context here and leaves it at jsEngineTearDown below.
                                jsEngineSetup();
                                Object[] receivedIntentparams = new Object[1];
                                receivedIntentparams[0] = intent;

                                Object fnRetVal = null;
                                // The callback is looked up by name at delivery time, not captured
                                // at registration. Re-registering the same name with a new
                                // function changes what earlier receivers call.
                                Function fnCB = thisGlobalContainerElement.globalCallbacksFromJS.get(jsFnNameClone);
                                try {
                                    // It runs against the scope field as it stands when the intent
                                    // arrives, which is the scope of the most recent execution.
                                    fnRetVal = fnCB.call(cx, scope, scope, receivedIntentparams);
                                } catch (Throwable e) {
                                    Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand:onReceive - uncaught exception in the callback function");
                                    Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand:onReceive - printing stacktrace");
                                    e.printStackTrace();
                                    Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand:onReceive - posting the error details to the server");
                                    boolean result = postErrorDetailToServer(e, jsFnNameClone);
                                    Logger.debug(TAG, "@registerIntentReceiverBasedOnDemand:onReceive - result of posting the error detail to server : " + result);
                                    PolicyScriptHandler.internalStop(execContext, adminID, id, jsFnNameClone);
                                    fnRetVal = null;
                                }

                                String resultString = null;

                                if (fnRetVal != null) {
                                    resultString = Context.toString(fnRetVal);
                                } else {
                                    resultString = "";
                                }

                                Logger.debug(TAG, "CALLBACK RESULT : " + resultString);
                                jsEngineTearDown();
                                // internalStop runs after every delivery, whether the callback
                                // succeeded or failed, and is given this callback's name.
                                PolicyScriptHandler.internalStop(execContext, adminID, id, jsFnNameClone);
                            }
                        });
                        Logger.debug(TAG, "Posting callback job success!");
                    } catch (Throwable e) {
                        Logger.debug(TAG, "Uncaught exception @registerIntentReceiverBasedOnDemand, printing stacktrace:");
                        e.printStackTrace();
                    }
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        for (String intentName : intentNames) {
            filter.addAction(intentName);
        }

        if(jsFnName!=null) {
            // registerReceiver returns the current sticky intent that matches the filter, or null
            // if there is none. The receiver stays registered until removeReceiver unregisters it.
            stickyIntent = execContext.registerReceiver(br, filter);
            addToReceiverList(jsFnName, br, filter);
        }
        else {
            Logger.debug(TAG, "functionName is null, returning sticky intent if there exist one.");
            // With a null receiver nothing is registered or recorded. The call only returns a
            // matching sticky intent.
            stickyIntent = execContext.registerReceiver(null, filter);
        }

        return stickyIntent;
    }

    /**
     * Obtains the function based on the function name from a Javascript code
     * @param jsFnName a function name
     * @return the function based on the function name
     */
    private boolean extractCBFromJS(String jsFnName)
    {
        Logger.debug(TAG, "@extractCBFromJS");
        // This reads the scope field built by the last executeScript or executePersistentFunction.
        // It must not be called before one of them has run, because scope is null until then.
        Object fnObj = scope.get(jsFnName, scope);
        if (fnObj instanceof Function) {
            addJSCallbackList(jsFnName, (Function) fnObj);
            return true;
        }
        Logger.debug(TAG, "@extractCBFromJS - (" + jsFnName + ") is not a function");
        return false;
    }

    /**
     * Obtains the string (JS function code) from a function name
     * @param jsFnName a function name
     * @return a string containing the function code
     */
    public String extractCBStringFromJS(String jsFnName)
    {
        Logger.debug(TAG, "@extractCBStringFromJS");
        Object fnObj = scope.get(jsFnName, scope);
        String fnString = null;
        if (fnObj instanceof Function) {
            Function fn = (Function) fnObj;
            // The indent argument 1 sets the indentation of the regenerated source. A non-function
            // name yields null.
            fnString = cx.decompileFunction(fn, 1);
        } else {
            Logger.debug(TAG, "@extractCBStringFromJS - (" + jsFnName + ") is not a function");
        }
        return fnString;
    }

    /**
     * Removes registered receivers
     *
     * @param functionName callback function name associated to listeners
     * @return boolean whether it is success or not
     */
    public boolean removeReceiver(String functionName) {
        boolean result = true;
        // Every receiver in the group is unregistered. Android's unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered with this context.
        ArrayList<Receiver> receiverGroup = thisGlobalContainerElement.globalListeners.get(functionName);
        //Removes all broadcast receiver in the group if there exists.
        if(receiverGroup != null && receiverGroup.size() != 0) {
            for (Receiver r: receiverGroup) {
                //Unregister this group of receiver from activity context
                execContext.unregisterReceiver(r.getBroadcastReceiver());
            }
            Logger.debug(TAG, "@removeReceiver - Unregister listener finished");
        }else {
            Logger.debug(TAG, "Unregister listener failed - cannot find in listeners map");
            result = false;
        }
        // Both mappings are removed even when no receivers were found. The method returns false if
        // the group was missing or empty, or if either map had no entry for the name.
        ArrayList<Receiver> removeReceiver = thisGlobalContainerElement.globalListeners.remove(functionName);
        Function removeFunction = thisGlobalContainerElement.globalCallbacksFromJS.remove(functionName);
        if(removeReceiver == null || removeFunction == null) {
            Logger.debug(TAG, "The function name ("+functionName+") has not been removed from the mappings successfully - no such mapping");
            return  false;
        }

        Logger.debug(TAG, "The function name ("+functionName+") has been removed from the mappings successfully");

        return result;
    }

    /**
     * Removes registered receivers
     *
     * @param id policy ID associated to listeners
     * @param functionName callback function name associated to listeners
     * @return boolean boolean whether it is success or not
     */
    public boolean removeReceiver(String id, String functionName) {
        boolean result = true;
        // This overload edits the listener maps of any instance by id. It still unregisters
        // through this engine's execContext.
        GlobalContainerElement globalContainerElement = theGlobalContainer.getElement(id);
        if(globalContainerElement == null) {
            Logger.debug(TAG, "@removeReceiver with id - there is no entry for id :"+id);
            return false;
        }

        ArrayList<Receiver> receiverGroup = globalContainerElement.globalListeners.get(functionName);
        //Removes all broadcast receiver in the group if there exists.
        if(receiverGroup != null && receiverGroup.size() != 0) {
            for (Receiver r: receiverGroup) {
                //Unregister this group of receiver from activity context
                execContext.unregisterReceiver(r.getBroadcastReceiver());
            }
            Logger.debug(TAG, "@removeReceiver - Unregister listener finished");
        }else {
            Logger.debug(TAG, "Unregister listener failed - cannot find in listeners map");
            result = false;
        }
        ArrayList<Receiver> removeReceiver = globalContainerElement.globalListeners.remove(functionName);
        Function removeFunction = globalContainerElement.globalCallbacksFromJS.remove(functionName);
        if(removeReceiver == null || removeFunction == null) {
            Logger.debug(TAG, "The function name ("+functionName+") has not been removed from the mappings successfully - no such mapping");
            return  false;
        }

        Logger.debug(TAG, "The function name ("+functionName+") has been removed from the mappings successfully");

        return result;
    }

    /**
     * Obtains receiver mappings (id, function name,and intent name)
     * The format is '[id]functionName[is listening to]intentName'
     * @return String array of the dump
     */
    public String[] getReceiverMappings()
    {
        String[] dump = null;
        Logger.debug(TAG, "@getReceiverMappings");
        HashMap<String, GlobalContainerElement> readOnlyMap = theGlobalContainer.getElements();
        // This returns null when the container has no map, and an empty array when no listeners
        // exist.
        if(readOnlyMap != null) {
            ArrayList<String> resultList = new ArrayList<String>();
            for(Map.Entry<String, GlobalContainerElement> element : readOnlyMap.entrySet()) {
                String id = element.getKey();
                for(Map.Entry<String, ArrayList<Receiver>> entry : element.getValue().globalListeners.entrySet()) {
                    String functionName = entry.getKey();
                    for(Receiver r: entry.getValue()) {
                        ArrayList<String> intentNames = r.getFilteredIntents();
                        for(String intentName: intentNames) {
                            // For example, id "p1" with callback "onBoot" listening to two actions
                            // yields two lines of the form "[p1]onBoot[is listening to]<action>".
                            resultList.add("["+id+"]"+functionName+"[is listening to]"+intentName);
                        }
                    }
                }
            }
            dump = new String[resultList.size()];
            dump = resultList.toArray(dump);
        }
        return dump;
    }

    /**
     * Maps the JS callback function name to the registered (receiver, filter) pair
     * @param jsFnName JS function for the callback
     * @param br a receiver
     * @param filter an intent filter
     */
    private void addToReceiverList(String jsFnName, BroadcastReceiver br, IntentFilter filter)
    {
        // The receiver list for a callback is created on first use and appended to after that.
        if (thisGlobalContainerElement.globalListeners.get(jsFnName) == null) {
            thisGlobalContainerElement.globalListeners.put(jsFnName, new ArrayList<Receiver>());
        }
        thisGlobalContainerElement.globalListeners.get(jsFnName).add(new Receiver(br, filter));
    }

    /**
     * Adds Javascript callback function into the js callback list
     * @param jsFnName callback function name
     * @param cb callback from the js code
     */
    private void addJSCallbackList(String jsFnName, Function cb)
    {
        thisGlobalContainerElement.globalCallbacksFromJS.put(jsFnName, cb);
    }

    /**
     * Sets up the Javascript Engine - one-time job here
     */
    public static void jsEngineOneTimeSetup()
    {
        Logger.debug(TAG, "#### @jsEngineOneTimeSetup ####");
        // Rhino allows the global factory to be set only once, and a second call throws
        // IllegalStateException. This must run before the first jsEngineSetup so contexts come
        // from CustomContextFactory.
        ContextFactory.initGlobal(new CustomContextFactory());
    }

    /**
     * Sets up the javascript engine
     */
    final void jsEngineSetup()
    {
        Logger.debug(TAG, "jsEngineSetup - START");
        // enterContext binds the Context to the calling thread and counts nested entries. Each
        // call needs a matching Context.exit on the same thread.
        cx = ContextFactory.getGlobal().enterContext();
        Logger.debug(TAG, "jsEngineSetup - END");
    }

    /**
     * Tears down the Javascript Engine
     */
    public void jsEngineTearDown()
    {
        Logger.debug(TAG, "jsEngineTearDown - START");
        // Context.exit undoes one enterContext on this thread. Calling it without a matching enter
        // throws IllegalStateException.
        Context.exit();
        Logger.debug(TAG, "JS engine context association has been removed successfully");
        Logger.debug(TAG, "jsEngineTearDown - END");
    }

    /**
     * Gets the message poster of this engine
     * @return a JSScriptMessagePoster Object
     */
    public JSScriptMessagePoster getTheMessagePosterForThisEngine()
    {
        return this.messagePoster;
    }

    /**
     * Gets the MDM server url
     * @return a String as a URL
     */
    public String getMdmUrl()
    {
        return mdmurl;
    }

    /**
     * Posts the error detail to the server
     * @param e throwable
     * @param fnName function name
     * @return true or false
     */
    public boolean postErrorDetailToServer(Throwable e, String fnName)
    {
        // A LinkedHashMap keeps the keys in TITLE, CAUSE, MESSAGE order for formErrorMessage.
        LinkedHashMap<String,String> map = new LinkedHashMap<String,String>();
        // A null fnName means the failure came from the top-level script, which is reported as
        // MAIN.
        if (fnName == null) {
            map.put("[TITLE]", "Error in applying the Script. Uncaught exception at (MAIN):");
        } else {
            map.put("[TITLE]", "Error in applying the Script. Uncaught exception at (" + fnName + "):");
        }
        // CAUSE is stored as null when the throwable has no cause. The message may also be null.
        map.put("[CAUSE]", e.getCause() == null ? null : e.getCause().toString());
        map.put("[MESSAGE]", e.getMessage());
        String fullMsgInString = getTheMessagePosterForThisEngine().formErrorMessage(map);
        boolean postResult = getTheMessagePosterForThisEngine().postScriptMessage(fullMsgInString, getTheMessagePosterForThisEngine());
        return postResult;
    }

    @Override
    public String toString() {
        return "[[[[[[[[ JS ENGINE "+id+" ]]]]]]]]";
    }
}
