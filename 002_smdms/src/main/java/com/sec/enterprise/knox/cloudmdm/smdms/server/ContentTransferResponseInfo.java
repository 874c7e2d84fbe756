package com.sec.enterprise.knox.cloudmdm.smdms.server;

import android.os.Bundle;
import android.os.UserHandle;

import com.sec.enterprise.knox.cloudmdm.smdms.util.Logger;

/**
 * Sends information regarding content transfer closure
 */
 public class ContentTransferResponseInfo {
        /**
         * These fields are public and writable, so the setter is not the only way to change them.
         */
        public long jobId; // job ID
        public int status;  // status 
        public Bundle responseBundle; // bundle of response objects

        private static String NAME_TAG = "["
                        + UserHandle.myUserId()
                        + "]UMCJSAgent:ContentTransferManagerResponseInfo";

        /**
         * Constructor
         *
         * @param jobIdRef Job ID whose onTransferClosure info is sent
         * @param status  status of the job ID
         */
        public ContentTransferResponseInfo(long jobIdRef, int status) {
                jobId = jobIdRef;
                this.status = status;
                // The bundle starts null and stays null until setResponseBundle is called.
                responseBundle = null;
        }

        /**
         * Set Response Bundle object
         *
         * @param bundle Bundle object
         */
        public void setResponseBundle(Bundle bundle) {
                responseBundle = bundle;
        }

        /**
         * Get Response Bundle object
         *
         * @return Bundle object
         */
        public Bundle getResponseBundle() {
                return responseBundle;
        }

        /**
         * Print OnTransferClosure information
         */
        public void print() {
                // Logs only jobId and status. Bundle contents are not printed.
                Logger.debug(NAME_TAG, "jobIdRef: " +  jobId + " status: " + status);
        }
}
