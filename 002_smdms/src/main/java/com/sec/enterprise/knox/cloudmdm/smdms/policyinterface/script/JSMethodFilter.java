package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Decides per class and method name whether a script may call a method. The blacklist is checked
 * first, then the whitelist, and a class in neither map allows every method.
 */
public class JSMethodFilter {

    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:JSMethodFilter";
    private static JSMethodFilter singletonInstance = null;

    // the whitelisted methods, this include the methods that we allowed to be accessed on the class
    /*
    * Reminder, this is the whitelisted methods that can only be accessed if they are instantiated from the
    * list of whitelisted classes
    * */
    private HashMap<String,HashSet<String>> whitelistedMethods = null;

    // this is the blacklisted methods, these are the methods that we don't want to be accessed even if the
    // class is trusted. for example, CreationParams.setAdminPackageName
    /*
     * Reminder, this is the blacklisted methods that will prevent certain methods on certain class
     * from being accessed. this is the opposite of whitelisted methods thing
     * */
    private HashMap<String,HashSet<String>> blacklistedMethods = null;

    /*
     * Class name of the agent's application context object
     * */
    private static final String CONTEXT_OBJECT_NAME = "com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp";

    /**
     * Both maps are filled once here and this class never changes them afterwards.
     */
    public JSMethodFilter(){
        Logger.debug(TAG,"Initializing JSMethodFilter");

        whitelistedMethods = new HashMap<String, HashSet<String>>();
        blacklistedMethods = new HashMap<String, HashSet<String>>();

        /*
         * -----------------------------------------------------------------------
         * Whitelisted methods starts here
         * */
        HashSet<String> whitelist = null;

        // the whitelisted methods are keyed by full class name,
        // so the method can only work under those specific classes
        /*
         * For example :
         * className = "android.app.ApplicationPackageManager";
         * methodsName.add("methodName1).. and other whitelisted methods
         * */

        //-----------------------------------------------------------
        whitelist = new HashSet<String>();
        whitelist.add("getPackageManager");
        whitelist.add("getSystemService");

        // Keyed by exact class name, so only an object whose class is exactly UMCJSAgentApp is
        // limited to these two methods.
        whitelistedMethods.put(CONTEXT_OBJECT_NAME, whitelist);

        //-----------------------------------------------------------
        whitelist = new HashSet<String>();
        whitelist.add("queryIntentActivities");
        whitelist.add("getInstalledPackages");

        whitelist.add("getApplicationLabel");
        whitelist.add("getApplicationIcon");

        // Once a class has a whitelist, every method not in it is refused for that class.
        whitelistedMethods.put("android.app.ApplicationPackageManager", whitelist);

        /*
         * -----------------------------------------------------------------------
         * Blacklisted methods starts here
         * */
        HashSet<String> blacklist = null;

        //-----------------------------------------------------------
        //for creationParams.setAdminPackageName
        blacklist = new HashSet<String>();
        blacklist.add("setAdminPackageName");

        // Only the listed methods are refused on this class; all its other methods stay callable.
        blacklistedMethods.put("com.sec.enterprise.knox.container.CreationParams",blacklist);

        //-----------------------------------------------------------
        //knoxcontainerManager.doSelfUninstall
        blacklist = new HashSet<String>();
        blacklist.add("doSelfUninstall");

        blacklistedMethods.put("com.sec.enterprise.knox.container.KnoxContainerManager",blacklist);
    }


    public static JSMethodFilter getInstance(){
        if (singletonInstance == null){
            singletonInstance = new JSMethodFilter();
        }

        return singletonInstance;
    }


    /*
     * parameter : String className : the method's calling instance name
     * parameter : String methodName : the methods name
     * */
    public boolean isMethodAllowedForClass(String className, String methodName){
        // className is matched exactly as a map key, so subclasses and interfaces of a listed
        // class don't match. A null className is in neither map and is allowed.
        boolean allowed = true;

        // in the MyKnox case, don't check the lists
        if (UMCJSAgentApp.isMyKnox){
            allowed = true;

        } else {
            // if the object is in the blacklisted, need to check for blacklist first
            if (blacklistedMethods.containsKey(className)) {

                // use the blacklisted hashset to test
                HashSet<String> set = blacklistedMethods.get(className);

                // A class found in the blacklist map never reaches the whitelist check, so if it
                // were in both maps its whitelist would be ignored.
                if (set.contains(methodName)) {
                    // once it is found in the blacklisted, instantly deny access,
                    Logger.debug(TAG, "@isMethodAllowedForClass - className[" +
                            className + "],methodName[" + methodName + "]");
                    Logger.debug(TAG, "@isMethodAllowedForClass - method NOT allowed!");
                    allowed = false;
                } else {
                    // this class is being blacklisted, but the method is not,
                    // this mean that we should grant the permission
                    // allowed should be True here, this is just to make it explicit
                    allowed = true;
                }
            } else {
                // other than in blacklisted, whitelist method will be used since whitelisted methods
                // will restrict access to the method to that class only

                if (whitelistedMethods.containsKey(className)) {
                    // if the class is in the whitelisted, need to check the method
                    // this mean, the access will only be allowed for the specific class only, other classes
                    // with the same method is going to be restricted

                    // use the hashset to find the whitelisted method
                    HashSet<String> set = whitelistedMethods.get(className);

                    // Matching is by name only, so every overload of a listed method is allowed.
                    if (set.contains(methodName)) {
                        allowed = true;
                    } else {
                        // it is not in whitelisted methods, reject it
                        Logger.debug(TAG, "@isMethodAllowedForClass - className[" +
                                className + "],methodName[" + methodName + "]");
                        Logger.debug(TAG, "@isMethodAllowedForClass - method NOT allowed!");
                        allowed = false;
                    }
                } else {
                    // String is not anywhere, Allow access to it

                    // allowed should be True here, this is just to make it explicit
                    allowed = true;
                }
            }
        }

        return allowed;

    }
}
