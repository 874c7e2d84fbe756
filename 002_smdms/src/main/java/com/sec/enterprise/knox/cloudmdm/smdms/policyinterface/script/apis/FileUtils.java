package com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.apis;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.agent.UMCJSAgentApp;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.Utils;
import com.sec.enterprise.knox.cloudmdm.smdms.policyinterface.script.JSScriptEngine;
import com.sec.enterprise.knox.cloudmdm.smdms.security.CertificateValidator;
import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * This class will contain utilities specific to file operations
 *
 *
 */
public class FileUtils {
	private static final String TAG = "["+UserHandle.myUserId()+
			"]["+UMCJSAgentApp.getProcessSuffix()+
			"]UMCJSAgent:FileUtils";
	private Context mContext;
	private JSScriptEngine theEngine;

	/**
	 * Constructer for this class
	 * @param ctx
	 * @param engine
	 */
	public FileUtils(Context ctx, JSScriptEngine engine) {
		mContext = ctx;
		theEngine = engine;
	}
	
	/**
	 * This function reads the file into bytes
	 * @param filename
	 * @return the file bytes
	 */
	public byte[] readFileToBytes(String filename) {
		try {
			Logger.debug(TAG, "@readFileToBytes");
			return Utils.getTheByteArrayFromFile(filename);
		} catch (Exception e) {
			Logger.debug(TAG, "Exception caught in FileUtils.readFileToBytes; Printing stacktrace :");
			e.printStackTrace();
			// return null if exception is caught
			return null;
		}


	}

	/**
	 * This function returns the X509 certificate object provided the pem file path
	 * @param path - This is the pem file path
	 * @return X509Certificate java object
	 */
	public X509Certificate pemFileToX509 (String path) {
		// Returned X509 Certificate object
		X509Certificate x509 = null;
		try {
			Logger.debug(TAG, "@pemFileToX509, path : " +path);
			// Check to see if its a .pem file
			if ( path.endsWith(".pem") == false ) {
				Logger.debug(TAG, "@pemFileToX509 error : file name does not end with \".pem\"");
			} else {
				String content = Utils.readFile(path);
				x509 = CertificateValidator.parsePemCertificate(content);
				Logger.debug(TAG, "classname : " +x509.getClass().getName());	
			}
		} catch (Exception e) {
			Logger.debug(TAG, "Exception caught in FileUtils.pemFileToX509; Printing stacktrace :");
			e.printStackTrace();
		}
		return x509;

	}
	
	/**
	 * Downloads a file from an url
	 * @param destination - This is where downloaded file is stored at
	 * @param urlLocation - The location of the file to download
	 * @return a boolean indicating if a file has been successfully downloaded
	 */
	public boolean downloadFromUrl(String destination, String urlLocation)
	{	// Set initial result as false
		boolean result = false;
		Logger.debug(TAG, "@downloadFromUrl");
		// get the file based on destination
		File fileDestination = new File(destination);
		// Build the client
		OkHttpClient client = new OkHttpClient();
		
		// Build the request
		Request request = new Request.Builder()
		.url(urlLocation)
		.build();
		Logger.debug(TAG, "@downloadFromUrl - request built!");
		
		// Try downloading the file to destination, but if exception etc, then return false directly
		
		try {
			Logger.debug(TAG, "@downloadFromUrl - calling the server");
			Response response = client.newCall(request).execute();
			if ( response != null ) {
			Logger.debug(TAG, "@downloadFromUrl - Got response from server!");
				// Print response stuff
				int statusCode = response.code();
				boolean isSuccess = response.isSuccessful();
				Logger.debug(TAG, "@downloadFromUrl - code : " +statusCode);
				Logger.debug(TAG, "@downloadFromUrl - successful? : " +isSuccess);
				
				if ( isSuccess == true ) {
					Logger.debug(TAG, "@downloadFromUrl - Success case");
					// Write to file
					InputStream is = null;
					byte[] buff = new byte[1024 * 4];
					long downloaded = 0;
					long target = 0;
					FileOutputStream fos = null;
				    try {
				    	Logger.debug(TAG, "@downloadFromUrl - Success case, writing response to destination");
				        is = response.body().byteStream();
				        fos = new FileOutputStream(fileDestination);
				        target = response.body().contentLength();
				        
				        while (true) {
				            int readed = is.read(buff);
				            if (readed == -1) {
				                break;
				            }
				            // write buff
				            downloaded += readed;
				            fos.write(buff, 0, readed);
				            fos.flush();
				        }
				        
				        fos.close();

				        // At this point, download success
				        result = true;
				        
				    } catch (Throwable t) {
				    	// Print caught exceptions
				    	Logger.debug(TAG, "@downloadFromUrl - Success case, exception when writing response to destination : "+t.getMessage());
				    	t.printStackTrace();
				    	// ensure result is false
				    	result = false;
				    	// Delete file if it exists
				    	if ( fileDestination != null && fileDestination.exists() ) {
				    		fileDestination.delete();
				    	}
				    	
				    }
				    finally {
				        if (is != null) {
				            is.close();
				        }
				        if (fos != null) {
				            fos.close();
				        }
				    }
				    Logger.debug(TAG, "@downloadFromUrl - Success case - done writing to file!");
					
				} else {
					Logger.debug(TAG, "@downloadFromUrl - Fail response!");
					response.body().close();
				}
	

			} else {
				Logger.debug(TAG, "@downloadFromUrl - NULL RESPONSE!");
			}
		} catch (Throwable e) {
			Logger.debug(TAG, "@downloadFromUrl - exception caught : "+ e.getMessage());
			// print stuff
			e.printStackTrace();
			// ensure result is false
			result = false;
			
		}
		
		return result;
	}
}
