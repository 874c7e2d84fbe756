package com.sec.enterprise.knox.cloudmdm.smdms.server;

/**
 * Content transfer job info
 */
class ContentTransferJob {
    /**
     * Both fields are final and set once, so this class only holds the id and listener.
     */
    private final long jobId;
    private final ContentTransferListener listener; 

    /**
     * Creates the new instance of ContentTransferJob.
     *
     * @param jobId              the job id
     * @param contentTransferListener the content transfer listener
     */
    ContentTransferJob(long jobId, ContentTransferListener contentTransferListener) {
        this.listener = contentTransferListener;
        this.jobId = jobId;
    }
}
