package com.ibm.staf;

/**
 * Stand-in for JSTAF's STAFHandle, which needs STAF's native library and a running STAFProc:
 * it hands each request to the STAFProc stand-in of this process.
 */
public class STAFHandle
{
	private String handleName;

	public STAFHandle(String handleName)
	{
		this.handleName = handleName;
	}

	public STAFResult submit2(String machine, String service, String request)
	{
		return STAFProc.submit(handleName, service, request);
	}
}
