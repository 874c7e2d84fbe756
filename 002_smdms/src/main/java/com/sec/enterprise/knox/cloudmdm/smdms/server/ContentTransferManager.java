package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.content.Context;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ContentTransfer Manager class
 */
public class ContentTransferManager {

	private static String TAG = "[" + UserHandle.myUserId()
	+ "]UMCJSAgent:ContentTransferManager";
	private Context mContext;
	private ContentTransferJob jobHandle;
	private ContentTransferListener listener;
	private ContentTransferTask transferTask;
	private Map<String, Object> metadata = new HashMap<String, Object>();
    private Map<String, String> stringMetadata = new HashMap<String, String>();
    @SuppressWarnings("unused")
	private List<String> fileNames = null;
	private String filesDirPath;

	/**
	 * Creates the new instance of ContentTransferManager.
	 *
	 * @param context            the context
	 * @param jobId              the job id
	 * @param contentTransferListener the content transfer listener
	 */
	public ContentTransferManager(Context context , long jobId, ContentTransferListener contentTransferListener) {
		listener = contentTransferListener;
		transferTask = new ContentTransferTask(context, jobId, listener);
		jobHandle = new ContentTransferJob(jobId, contentTransferListener);
		
		// A null context or listener throws a RuntimeException with no message.
		if( (context == null) || (contentTransferListener == null) ) {
			Logger.debug(TAG, "ContentTransferManager: Invalid Input");
			throw new RuntimeException();
		}
		
		// A negative job id is logged but still accepted.
		if(jobId < 0) {
			Logger.debug(TAG, "job id cannot be less than 0");
		}
		
		mContext = context;
		 // The trailing slash lets file names be appended directly, as in "<files dir>/name".
		 filesDirPath = mContext.getFilesDir().getPath() + "/";
	}


    /**
     * Requests the transfer of the resource identified by the given tag
     *
     * @param tag to identify the requested resource on the server
     */
    public void requestTransfer(String tag) {
        // Tags go straight to the task, with no check here for null or repeats.
        transferTask.addTag(tag);
    }

    /**
     * Used to download files
     *
     * @param url remote resource url
     * @param destinationPath folder where the downloaded contents are to be saved
     */
    public void requestTransferTo(String url, String destinationPath) {
        transferTask.download(url, destinationPath);
    }
}
