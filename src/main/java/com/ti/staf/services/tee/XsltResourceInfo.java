package com.ti.staf.services.tee;

import java.io.File;
import java.util.Hashtable;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/** Transforms the test data and the results with the request and result XSLT stylesheets. */
public class XsltResourceInfo extends ResourceInfo
{
	public XsltResourceInfo(Hashtable<String, Object> resourceInfo)
	{
		super(resourceInfo);
	}

	protected File transform(File txFile, File inFile) throws Exception
	{
		File outFile = getOutFile(inFile);
		TransformerFactory.newInstance().newTransformer(new StreamSource(txFile)).transform(new StreamSource(inFile), new StreamResult(outFile));
		return outFile;
	}
}
