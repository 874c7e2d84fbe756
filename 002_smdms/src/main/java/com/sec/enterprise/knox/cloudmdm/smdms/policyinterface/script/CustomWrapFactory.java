/*
 * Makes Rhino wrap the Java objects it passes to wrapAsJavaObject as SandboxedNativeJavaObject
 * instances, built from the scope, the object and its static type. CustomContextFactory installs
 * this factory on every context it creates.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

class CustomWrapFactory extends WrapFactory{

    protected static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:CustomWrapFactory";

    @Override
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope,
            Object javaObject, Class staticType) {
        return new SandboxedNativeJavaObject(scope,javaObject,staticType);
    }
}
