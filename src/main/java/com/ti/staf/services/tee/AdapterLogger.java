/*
 * Offers INFO and ERROR entries as single calls. Both go through one LOG request that is built
 * from the handle and log name given at construction.
 */
package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFUtil;

/** Writes the adapter's log through STAF's LOG service on the local machine. */
public class AdapterLogger
{
	private STAFHandle logHandle;
	private String logName;

	public AdapterLogger(STAFHandle logHandle, String logName)
	{
		this.logHandle = logHandle;
		this.logName = logName;
	}

	public void logInfo(String message)
	{
		log("INFO", message);
	}

	public void logError(String message)
	{
		log("ERROR", message);
	}

	private void log(String level, String message)
	{
		// wrapData length-prefixes the log name and the message, so any spaces or option keywords
		// inside them stay one value. MACHINE selects the machine-wide log of that name.
		logHandle.submit2("LOCAL", "LOG", "LOG MACHINE LOGNAME " + STAFUtil.wrapData(logName) + " LEVEL " + level +
				" MESSAGE " + STAFUtil.wrapData(message));
	}
}
