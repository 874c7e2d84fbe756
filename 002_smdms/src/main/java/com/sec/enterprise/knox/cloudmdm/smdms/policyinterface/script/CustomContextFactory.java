/*
 * Builds each Rhino Context for the agent's scripts as a CustomContext with a 20-second limit, a
 * CustomWrapFactory, interpreted mode and a ClassShutter backed by JSClassFilter. Rhino later
 * calls observeInstructionCount on this factory whenever the context's instruction threshold is
 * reached. That callback asks the context whether its limit has passed and throws to stop the
 * script if so.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script;

import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

public class CustomContextFactory extends ContextFactory{

    protected static final String TAG = "[" + UserHandle.myUserId() + "][" + UMCJSAgentApp.getProcessSuffix() + "]UMCJSAgent:CustomContextFactory";


    @Override
    protected Context makeContext() {
        Logger.debug(TAG, "CustomContextFactory:@makeContext start");
        CustomContext context = new CustomContext();

        context.setTimeout(20);
        // The clock starts when the context is created, so any time between creation and the
        // actual script run counts toward the 20 seconds.
        context.setStartTime(System.currentTimeMillis());
        context.setWrapFactory(new CustomWrapFactory());

        // this is when using interpreter mode, means no optimization is done
        context.setOptimizationLevel(-1);

        // restrict which java classes scripts are allowed to access
        Logger.debug(TAG, "###### SETTING CLASS SHUTTER ######");
        context.setClassShutter(new ClassShutter() {
            @Override
            public boolean visibleToScripts(String fullClassName) {
                return JSClassFilter.getInstance().checkClassPermission(
                        fullClassName);
            }
        });

        Logger.debug(TAG, "CustomContextFactory:@makeContext setting instruction threshold = 888888");
        // The time check runs only at these observer callbacks, so a script is stopped at the
        // first callback after the limit, not at exactly 20 seconds.
        context.setInstructionObserverThreshold(888888);

        Logger.debug(TAG, "CustomContextFactory:@makeContext done");

        return context;
    }
    @Override
    protected void observeInstructionCount(Context cx, int instructionCount) {

        // The cast holds for contexts made by makeContext above, since it builds only
        // CustomContext instances. The thrown Error unwinds the running script evaluation.
        if (((CustomContext)cx).isRunningOvertime()){
            Logger.debug(TAG,"@observeInstructionCount - JS execution timed out. Stopping execution");
            throw new Error("JS execution timed out");
        }else{
            Logger.debug(TAG,"@observeInstructionCount - JS execution not yet timed out. Done nothing.");
        }

    }
}
