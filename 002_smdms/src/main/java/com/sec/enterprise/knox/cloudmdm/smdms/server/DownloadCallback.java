/*
 * Receives the OkHttp result of a ContentTransferTask call and turns it into a file plus a
 * listener notification. A successful response body is streamed into the task's destination file
 * in 4096-byte chunks with progress reports; chosen headers are copied into the task's bundle.
 * Transport errors, non-2xx responses and write errors all end in a failure report, and the first
 * and last of these delete any file already at the destination. Every path ends in onFinish, which
 * builds the result from the task's shared fields.
 */
package com.sec.enterprise.knox.cloudmdm.smdms.server;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
 * This class is for Callback of the download.  
 *  
 **/
class DownloadCallback implements Callback {

	/**
	 * The transfer this callback reports to.
	 */
	final ContentTransferTask transfer;

	/**
	 * Constructor.
	 * 
	 * @param transfer the transfer
	 */
	public DownloadCallback(ContentTransferTask transfer) {
		this.transfer = transfer;
	}

	@Override
	public void onFailure(Request request, IOException e) {
		// There is no HTTP code on a transport error, so the unknown-error code stands in as the
		// status.
		transfer.mStatus = NetworkOperation.unknownErrorCode;
		transfer.transferSucceeded = false;
		if(transfer.destFile!=null && transfer.destFile.exists()){
			transfer.destFile.delete();
		}
		onFinish();
	}

	@Override
	public void onResponse(Response response) throws IOException{
		InputStream inputStream = null;
		FileOutputStream fos = null;
		//headers received from the servers
		Headers headers = response.headers();
		// Set before the success check so that failure reports also carry the server's HTTP code.
		transfer.mStatus = response.code();

		if (response.isSuccessful()) {
			try {
				inputStream = response.body().byteStream();
				byte[] buff = new byte[4096];

				

				fos = new FileOutputStream(transfer.getDestFile());
				int bytesRead =0;
				// OkHttp returns -1 here when the length is unknown, and that -1 is passed on as
				// the progress total.
				long lengthTotal =  response.body().contentLength();

				while(true){
					Logger.debug(ContentTransferTask.TAG, "OnResponse"+transfer.destFile.length()+"byteswr"+bytesRead);
					final int i = inputStream.read(buff);
					if(i==-1){
						fos.close();
						break;
					}
					// Cumulative count; if each read fills the buffer, a 10000-byte body reports
					// 4096, 8192, then 10000.
					bytesRead+=i;
					//Progress updates
					if(transfer.listener!=null){
						transfer.listener.onTransferProgress(transfer.requestId, bytesRead, lengthTotal);
					}
					fos.write(buff, 0, i);
					fos.flush();
				}
				transfer.transferSucceeded = true;
				Logger.debug(ContentTransferTask.TAG, "Total bytes written "+bytesRead+lengthTotal);
				logHeaders(headers);
				
				if(transfer.requestedTags==null){
					Logger.debug(ContentTransferTask.TAG, "onSuccess:caller not intersted any tags!");
				} else{
					// Only headers whose names are in requestedTags are put into the bundle.
					for(int loop=0; loop<headers.size(); loop++){
						if(transfer.requestedTags.contains(headers.name(loop)))
							transfer.responseBundle.putString(headers.name(loop), headers.value(loop));
					}
				}
				onFinish();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes the partly written file so a failed download leaves nothing at the
				// destination.
				if(transfer.destFile!=null && transfer.destFile.exists()){
					transfer.destFile.delete();
				}
				transfer.transferSucceeded = false;
				onFinish();
			}
			finally{
				// Closing the stream again after the loop's close is harmless for
				// FileOutputStream.
				if(inputStream!=null)
					inputStream.close();
				if(fos!=null)
					fos.close();
			}
		} else {
			// A non-2xx response body is closed unread and no file is created.
			response.body().close();
			logHeaders(headers);
			transfer.transferSucceeded = false;
			onFinish();
		}
	}

	private void onFinish() {
		Logger.debug(ContentTransferTask.TAG, "OnFinish"+transfer.transferSucceeded);
		// With no listener, the outcome is only logged.
		if(transfer.listener!=null){
			ContentTransferResponseInfo responseInfo = new ContentTransferResponseInfo(transfer.requestId, transfer.mStatus);
			responseInfo.setResponseBundle(transfer.responseBundle);
			if(transfer.transferSucceeded){
				Logger.debug(ContentTransferTask.TAG, "OnFinish"+transfer.destFile.getAbsolutePath()+transfer.destFile.length());


				// The destFile key is put only on success, so failure results never carry a path.
				transfer.responseBundle.putString("destFile", transfer.destFile.getAbsolutePath());
				transfer.listener.onTransferSuccess(responseInfo);
			} else{
				
				transfer.listener.onTransferFailure(responseInfo);
			}
		}
	}

	private void logHeaders(Headers headers) {
		// Skips null or empty header sets.
		if(headers!=null && headers.size()>0){
			for(int loop=0; loop<headers.size(); loop++){
				Logger.debug(ContentTransferTask.TAG, "name: "+headers.name(loop)+" value: "+headers.value(loop));
			}
		}
	}
}
