package com.sec.enterprise.knox.cloudmdm.smdms.server;

/**
 * Callbacks for one transfer job. Progress reports jobStep as an int against a long total.
 */
public interface ContentTransferListener {
/**
 * Content Transfer closure callback
 *
 * @param contentTransferInfo info regarding transfer closure
 */
void onTransferSuccess(ContentTransferResponseInfo contentTransferInfo);

/**
 * @param contentTransferInfo info regarding transfer closure status
 */
void onTransferFailure(ContentTransferResponseInfo contentTransferInfo);

/**
 * @param jobId  job id
 * @param jobStep  amount of data transferred
 * @param totalSteps total data
 */
void onTransferProgress(long jobId, int jobStep, long totalSteps);

}
