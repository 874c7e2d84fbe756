/*
 * Helper calls for scripts run by a JSScriptEngine: encoding a bitmap drawable as Base64 text,
 * logging under a tag the caller chooses, showing a toast and listing the engine's receiver
 * mappings. The context is used only for toasts and the engine only for the receiver list. Each
 * method catches every Exception, logs it and returns a default value instead of throwing.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.util.Base64;
import android.widget.Toast;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;

import java.io.ByteArrayOutputStream;

public class InternalUtils {
    // Debug tag
    private static final String TAG = "[" + UserHandle.myUserId() + "]["+ UMCJSAgentApp.getProcessSuffix()
            +  "]UMCJSAgent:InternalUtils";
    
    /**
     * Context used to create toasts.
     */
    private Context mContext = null;  
    /**
     * Engine queried for its current receiver mappings.
     */
    private JSScriptEngine theEngine = null;
    
    public InternalUtils(Context c, JSScriptEngine e){
        mContext = c;
        theEngine = e;
    }
    
    /***
     * Function called from the script to convert Drawable (e.g. the app icon) to Base64 string
     * Only applicable to {@link BitmapDrawable}
     */
    public String drawableToString(Drawable d){
        // Stays null for any input that is not a BitmapDrawable and for any failure while
        // encoding.
        String bStr = null;
        
        try{
            // [CHECK] If obj instanceof BitmapDrawable
            if(d instanceof BitmapDrawable){
                BitmapDrawable bitDw = ((BitmapDrawable) d);
                Bitmap bitmap = bitDw.getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 100; JPEG has no alpha channel, so transparent areas are not
                // kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] image = stream.toByteArray();
                // NO_WRAP keeps the Base64 text on one line with no line breaks.
                bStr = Base64.encodeToString(image, Base64.NO_WRAP);
            } else {
                throw new Exception("input is not an instance of BitmapDrawable");
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Exception caught in InternalUtils.drawableToString; Printing stacktrace :");
            e.printStackTrace();
        }
        
        return bStr;
    }
    
    /**
     * The script chooses the log tag, so these lines do not carry this class's TAG.
     */
    public void androidlog(String tag, String message){
        try{
            Logger.debug(tag, message);
        } catch (Exception e){
            Logger.debug(TAG, "Exception caught in InternalUtils.androidlog; Printing stacktrace :");
            e.printStackTrace();
        }
    }
    
    public void showToastText(String message){
        try{
            // The length picks the duration: a 15-character message gets LENGTH_SHORT and a
            // 16-character one gets LENGTH_LONG; a null message throws here and is only logged.
            if(message.length() > 15){
                Toast.makeText(this.mContext, message, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in InternalUtils.showToastText; Printing stacktrace :");
            e.printStackTrace();
        }
    }
    
    public String[] getRegisteredReceivers(){
        // Starts as an empty array so that a failure returns an empty array rather than null; a
        // null from the engine is still passed through unchanged.
        String[] receivers = {};
        try{
            Logger.debug(TAG, "@getRegisteredReceivers");
            receivers = this.theEngine.getReceiverMappings();
        } catch(Exception e){
            Logger.debug(TAG, "Exception caught in InternalUtils.getRegisteredReceivers; Printing stacktrace :");
            e.printStackTrace();    
        }
        
        return receivers;
    }
}
