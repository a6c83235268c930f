package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;
import com.ibm.staf.STAFUtil;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/** Transforms the test data and the results by running the request and result scripts through STAF PROCESS. */
public class ScriptResourceInfo extends ResourceInfo
{
	public ScriptResourceInfo(Hashtable<String, Object> resourceInfo)
	{
		super(resourceInfo);
	}

	protected File transform(File txFile, File inFile) throws Exception
	{
		File outFile = getOutFile(inFile);
		txFile.setExecutable(true);
		runCommand(teeHandle, "\"" + txFile.getAbsolutePath() + "\" \"" + inFile.getAbsolutePath() + "\" \"" + outFile.getAbsolutePath() + "\"", null);
		return outFile;
	}

	/** Runs a shell command through STAF PROCESS and returns its output; a failing command throws. */
	@SuppressWarnings("rawtypes")
	static String runCommand(STAFHandle handle, String command, String workDir) throws Exception
	{
		STAFResult res = handle.submit2("LOCAL", "PROCESS", "START SHELL COMMAND " + STAFUtil.wrapData(command) +
				(workDir == null ? "" : " WORKDIR " + STAFUtil.wrapData(workDir)) + " WAIT RETURNSTDOUT STDERRTOSTDOUT");
		if (res.rc != 0)
			throw new Exception("Unable to run " + command + ": rc=" + res.rc + " " + res.result);

		Map processMap = (Map) res.resultObj;
		String output = (String) ((Map) ((List) processMap.get("fileList")).get(0)).get("data");
		if (!"0".equals(processMap.get("rc")))
			throw new Exception(command + " failed: rc=" + processMap.get("rc") + " " + output);
		return output;
	}
}
