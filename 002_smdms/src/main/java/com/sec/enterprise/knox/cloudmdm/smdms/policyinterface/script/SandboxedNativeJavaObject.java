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
	public SandboxedNativeJavaObject(Scriptable scope, Object javaObject, Class staticType){
		super(scope, javaObject, staticType);
		javaObjectClassName = javaObject.getClass().getName();
	}
	
	
	/**
	 * The purpose of this method is to prevent invalid access of methods
	 * or accessing the JavaClass, which may can result in access of any
	 * method within the Java side of the JavaScript
	 * @param name the name of the property (or method name to be accessed).
	 */
	public Object get(String name, Scriptable start) {
        // If it is not allowed by the method filter
		if (!JSMethodFilter.getInstance().isMethodAllowedForClass(javaObjectClassName,name))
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
		else if (name.equals("getClass"))
		{
			return NOT_FOUND;
		}
		// All other cases will be ok
		else {
			return super.get(name, start);
		}
	}
	
	protected static final String TAG = "["+UserHandle.myUserId()+
			"]["+UMCJSAgentApp.getProcessSuffix()+
			"]UMCJSAgent:SandboxedNativeJavaObject";

}
