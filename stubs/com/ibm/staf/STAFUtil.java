package com.ibm.staf;

import com.ibm.staf.service.STAFServiceInterfaceLevel30;

/**
 * Stand-in for JSTAF's STAFUtil, whose static initialiser loads STAF's native library:
 * only the members that the adapter calls, resolving variables through the VAR service.
 */
public class STAFUtil
{
	public static String wrapData(String data)
	{
		return ":" + data.length() + ":" + data;
	}

	public static STAFResult resolveInitVar(String value, STAFHandle handle)
	{
		return handle.submit2("local", "VAR", "RESOLVE STRING " + wrapData(value));
	}

	public static STAFResult resolveRequestVar(String value, STAFHandle handle, int requestNumber)
	{
		return handle.submit2("local", "VAR", "RESOLVE REQUEST " + requestNumber + " STRING " + wrapData(value));
	}

	public static STAFResult validateTrust(int requiredLevel, String service, String request, String localMachine,
			STAFServiceInterfaceLevel30.RequestInfo info)
	{
		if (info.trustLevel >= requiredLevel)
			return new STAFResult(STAFResult.Ok);
		return new STAFResult(STAFResult.AccessDenied, "Trust level " + requiredLevel + " required for the " + service + " service's " +
				request + " request on " + localMachine + "; the requester has trust level " + info.trustLevel);
	}
}
