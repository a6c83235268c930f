package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;

import java.io.File;
import java.util.Hashtable;

/** The no-transform type: test data and results are used as they are. */
public class ResourceInfo
{
	protected String tempDataDir;
	protected File requestTxFile;
	protected File resultTxFile;
	protected STAFHandle teeHandle;

	public ResourceInfo(Hashtable<String, Object> resourceInfo)
	{
		tempDataDir = (String) resourceInfo.get("tempDataDir");
		requestTxFile = (File) resourceInfo.get("requestTxFile");
		resultTxFile = (File) resourceInfo.get("resultTxFile");
		teeHandle = (STAFHandle) resourceInfo.get("teeHandle");
	}

	public File transformTestDataFile(File testDataFile) throws Exception
	{
		return transform(requestTxFile, testDataFile);
	}

	public File transformResultFile(File resultFile) throws Exception
	{
		return transform(resultTxFile, resultFile);
	}

	/** Applies the tx file to the input; this type leaves the input as it is. */
	protected File transform(File txFile, File inFile) throws Exception
	{
		return inFile;
	}

	protected File getOutFile(File inFile)
	{
		return new File(tempDataDir + "/tx_" + inFile.getName());
	}
}
