package com.sec.enterprise.knox.cloudmdm.smdms.agent.migration;

import java.util.List;

/**
 * Body of the migration account request. meiNumbers holds IMEIs then MEIDs, and program is
 * "MY_KNOX".
 */
public class MigrationAccountRequestObject {

	// IMEI/MEID numbers
	public List<String> meiNumbers;

	// Device serial number
	public String serialNumber;

	// Enrollment program
	public String program;

	// Exchange server URL
	public String exchangeServerUrl;

	/*
	 * Constructor
	 *
	 */
	public MigrationAccountRequestObject(List<String> meiNumbers, String serialNumber, String program, String exchangeServerUrl){
		//instantiate all these
		this.meiNumbers = meiNumbers;
		this.serialNumber = serialNumber;
		this.program = program;
		this.exchangeServerUrl = exchangeServerUrl;
	}
}
