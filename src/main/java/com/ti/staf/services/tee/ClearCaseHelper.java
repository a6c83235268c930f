/*
 * Points a ClearCase view at one label and returns the view's directory under the test scripts
 * root. The view is created only when cleartool lsview fails. The view is always started, and its
 * config spec is rewritten on every call, through a file in the temp data directory.
 */
package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;

import java.io.File;
import java.io.FileWriter;

/** Makes or reuses a ClearCase view whose config spec selects the label, with cleartool. */
public class ClearCaseHelper implements TestScriptHelper
{
	private STAFHandle ctHandle;
	private String viewTag;
	private String tempDataDir;
	private String testRootDir;
	private AdapterLogger adLogger;

	public ClearCaseHelper(STAFHandle ctHandle, String viewTag, String tempDataDir, String testRootDir, AdapterLogger adLogger)
	{
		this.ctHandle = ctHandle;
		this.viewTag = viewTag;
		this.tempDataDir = tempDataDir;
		this.testRootDir = testRootDir;
		this.adLogger = adLogger;
	}

	public String setTestDir(String label) throws Exception
	{
		// cleartool runs in the test scripts root, where the views' directories stand
		new File(testRootDir).mkdirs();
		try
		{
			// runCommand throws when cleartool exits non-zero, so any failure of lsview, not only
			// a missing view, leads to mkview.
			ScriptResourceInfo.runCommand(ctHandle, "cleartool lsview " + viewTag, testRootDir);
		}
		catch(Exception e)
		{
			adLogger.logInfo("Creating view " + viewTag);
			ScriptResourceInfo.runCommand(ctHandle, "cleartool mkview -tag " + viewTag + " -stgloc -auto", testRootDir);
		}
		// The view must be started before setcs and before its directory under the root can be
		// read.
		ScriptResourceInfo.runCommand(ctHandle, "cleartool startview " + viewTag, testRootDir);

		String configSpec = tempDataDir + "/" + viewTag + "_cs.txt";
		FileWriter csWriter = new FileWriter(configSpec);
		// Config spec rules are matched in order, so a checked-out version wins over the labelled
		// one. Any other element that has no such label matches no rule.
		csWriter.write("element * CHECKEDOUT\nelement * " + label + "\n");
		csWriter.close();

		adLogger.logInfo("Setting the config spec of " + viewTag + " to label " + label);
		ScriptResourceInfo.runCommand(ctHandle, "cleartool setcs -tag " + viewTag + " \"" + configSpec + "\"", testRootDir);
		// Avoids a doubled slash: root "/s" or "/s/" with tag V both give "/s/V".
		return testRootDir + (testRootDir.endsWith("/") ? "" : "/") + viewTag;
	}
}
