/*
 * Decides which Java classes scripts may see: the ClassShutter set up by CustomContextFactory
 * passes each full class name to checkClassPermission on the shared instance. A name is allowed
 * when the app runs in isMyKnox mode, when it is one of the exact names the constructor loads into
 * allowedClass, or when it starts with one of four package prefixes. Anything else is hidden from
 * scripts. The lists are fixed after construction, so changing what scripts can reach means
 * editing the constructor or the prefix checks.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.HashSet;

/**
 * This class handles whether certain classes are allowed to be used in JS
 * */
public class JSClassFilter {

    private static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:JSClassFilter";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static JSClassFilter singletonInstance = null;

    // the allowed classes
    private HashSet<String> allowedClass = null;

    public JSClassFilter(){
        Logger.debug(TAG,"Initializing JSClassFilter");

        // Entries are compared by exact string equality, with no wildcard or subclass matching. A
        // name must appear here character for character to pass this step.
        allowedClass = new HashSet<String>();

        allowedClass.add("adapter");

        //basic object wrapper class
        allowedClass.add("java.lang.String");
        allowedClass.add("java.lang.Integer");
        allowedClass.add("java.lang.Boolean");
        allowedClass.add("java.lang.Byte");
        allowedClass.add("java.lang.Character");
        allowedClass.add("java.lang.Double");
        allowedClass.add("java.lang.Float");
        allowedClass.add("java.lang.Long");
        allowedClass.add("java.lang.Short");

        allowedClass.add("java.lang.Throwable");
        allowedClass.add("android.os.ParcelFileDescriptor");
        allowedClass.add("android.app.enterprise.UsbDeviceConfig");
        allowedClass.add("android.content.ComponentName");
        allowedClass.add("java.security.cert.Certificate");
        allowedClass.add("android.os.Parcel");
        allowedClass.add("android.net.Uri");
        allowedClass.add("android.graphics.Bitmap");
        allowedClass.add("org.json.JSONArray");
        allowedClass.add("android.widget.ImageView.ScaleType");

        allowedClass.add("android.view.KeyEvent");
        allowedClass.add("android.view.MotionEvent");

        allowedClass.add("java.lang.Object");
        allowedClass.add("java.util.ArrayList");
        allowedClass.add("java.util.List");

        allowedClass.add("java.util.HashMap");
        allowedClass.add("java.util.HashSet");
        allowedClass.add("java.util.Hashtable");

        allowedClass.add("javax.security.cert.X509Certificate");

        allowedClass.add("android.content.Intent");
        allowedClass.add("android.os.Bundle");
        allowedClass.add("java.lang.Enum");
        allowedClass.add("android.content.BroadcastReceiver");
        allowedClass.add("android.content.pm.Signature");
        allowedClass.add("java.util.Date");

        allowedClass.add("android.net.Uri");
        allowedClass.add("android.net.Uri$StringUri");
        allowedClass.add("android.graphics.BitmapFactory");
        allowedClass.add("java.io.File");

        allowedClass.add("android.net.wifi.WifiConfiguration");

        allowedClass.add("android.app.admin.DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC");

        allowedClass.add("android.content.IntentFilter");

        allowedClass.add("android.location.LocationListener");
        allowedClass.add("android.location.LocationManager");
        allowedClass.add("android.location.Location");

        // generated proxy class names
        allowedClass.add("$Proxy2");
        allowedClass.add("$Proxy3");

        allowedClass.add("android.app.ApplicationPackageManager");
        allowedClass.add("android.content.pm.PackageInfo");
        allowedClass.add("android.content.pm.ApplicationInfo");
        allowedClass.add("android.content.pm.ResolveInfo");
        allowedClass.add("android.content.pm.ActivityInfo");
        allowedClass.add("android.graphics.drawable.BitmapDrawable");
    }

    /**
     * Lazily builds one shared instance. The constructor is public, so other code can still build
     * separate filters with the same list.
     */
    public static JSClassFilter getInstance(){
        if (singletonInstance == null){
            singletonInstance = new JSClassFilter();
        }

        return singletonInstance;
    }

    /*
     * parameter : String fullClassName : The actual full class name that is intended to be used
     * */
    public boolean checkClassPermission(String fullClassName){

        // Starts as denied, so a name that matches neither the set nor any prefix falls through to
        // false.
        boolean allowed = false;

        // in the MyKnox case everything is allowed,
        // otherwise, check the whitelist and the packages
        if(UMCJSAgentApp.isMyKnox){
            allowed = true;
        } else {

            //see if it is there
            if (allowedClass.contains(fullClassName)) {
                allowed = true;

            } else {
                //if not found in the whitelisted, check whether they are from certain package
                if (fullClassName.startsWith("android.app.enterprise")) {
                    allowed = true;
                }

                if (fullClassName.startsWith("com.sec.enterprise.knox")) {
                    allowed = true;
                }
                if (fullClassName.startsWith("com.sec.enterprise.identity")) {
                    allowed = true;
                }
                if (fullClassName.startsWith("com.android.org.conscrypt")) {
                    allowed = true;
                }
            }
        }

        return allowed;
    }

}
