package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * A class that wraps a Java object as a scriptable for access using JavaScript
 */
class SandboxedNativeJavaObject extends NativeJavaObject {

	private String javaObjectClassName = null;
	/**
	 * Wraps the given Java object and records its class name for method filtering.
	 */
	public SandboxedNativeJavaObject(Scriptable scriptable, Object o1, Class class1){
		super(scriptable, o1, class1);
		javaObjectClassName = o1.getClass().getName();
	}
	
	
	/**
	 * The purpose of this method is to prevent invalid access of methods
	 * or accessing the JavaClass, which may can result in access of any
	 * method within the Java side of the JavaScript
	 * @param paramString the name of the property (or method name to be accessed).
	 */
	public Object get(String paramString, Scriptable paramScriptable) {
        // If it is not allowed by the method filter
		if (!JSMethodFilter.getInstance().isMethodAllowedForClass(javaObjectClassName,paramString))
		{
			Logger.debug(TAG, "@SandboxedNativeJavaObject - METHOD CALL RESTRICTED");
			return NOT_FOUND;

		}
		/*
		 * If something tries to access class of something like this:
		 * var a = (is a java object)
		 * var b = a.getClass();
		 * 
		 * Then that is bad, so don't allow
		 */
		else if (paramString.equals("getClass"))
		{
			return NOT_FOUND;
		}
		// All other cases will be ok
		else {
			return super.get(paramString, paramScriptable);
		}
	}
	
	protected static final String TAG = "["+UserHandle.myUserId()+
			"]["+UMCJSAgentApp.getProcessSuffix()+
			"]UMCJSAgent:SandboxedNativeJavaObject";

}
