package com.ti.staf.services.tee;

/** Makes the test scripts of a label available on this machine. */
public interface TestScriptHelper
{
	/** Returns the local directory that holds the test scripts of the label. */
	String setTestDir(String label) throws Exception;
}
