/*
 * Runs a STAF service that, once registered, answers SET, RUN, HELP and PING requests for one test
 * machine. init resolves configuration variables, creates a temporary data directory, registers
 * this machine with the TMC resource manager, copies the request and result tx files locally, may
 * add the monitor service, and builds the command parsers the handlers need. A RUN copies test
 * data from the TMC machine, transforms it with a ResourceInfo chosen by txType, points asset
 * variables at local copies, may prepare a test script directory, runs the tests, then transforms
 * and returns the results file. The fields written by init and SET are the state every later RUN
 * reads, and term removes the registration.
 */
package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFMapClassDefinition;
import com.ibm.staf.STAFMarshallingContext;
import com.ibm.staf.STAFResult;
import com.ibm.staf.STAFUtil;
import com.ibm.staf.service.STAFCommandParseResult;
import com.ibm.staf.service.STAFCommandParser;
import com.ibm.staf.service.STAFServiceInterfaceLevel30;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Adapter implements STAFServiceInterfaceLevel30
{
	/**
	 * Name STAF registered the service under; it prefixes shared variable names and temp file
	 * names, and is the TYPE in the resource manager registration.
	 */
	private String teeServiceName;
	/**
	 * Handle named "STAF/Service/<name>"; every request this class submits goes through it.
	 */
	private STAFHandle teeServiceHandle;
	/**
	 * Resolved value of {STAF/Config/Machine}; used as NAME in the registration and as the target
	 * machine of the request file copy.
	 */
	private String teeMachine;
	/**
	 * Resolved {STAF/Config/Sep/Line}; read only when building the HELP text.
	 */
	private String lineSeparator; 

	/**
	 * Machine holding the shared variables STAF/TMC/ResMgr and STAF/TMC/Monitor; test data and
	 * assets are copied from it.
	 */
	private String tmcMachine;
	/**
	 * Service name read from the TMC machine; stays null when that variable lookup fails.
	 */
	private String tmcMonitor;
	/**
	 * Resource manager service name; while it is null, term skips the delete, so an init that
	 * fails before reading it unregisters nothing.
	 */
	private String tmcResMgr;
	private String hwAssets;	
	/**
	 * When null, RUN executes each testcase itself and writes its own results file; otherwise RUN
	 * runs one external command and takes this path as its results. SET with "none" sets it back
	 * to null.
	 */
	private String xmlResultsPath;
	/**
	 * writeLocation with backslashes turned into slashes and one trailing slash, e.g.
	 * "C:\staf\data\Tee" becomes "C:/staf/data/Tee/".
	 */
	private String rootDataDir;
	/**
	 * rootDataDir + "tmp" with no trailing slash, so every user appends "/" itself.
	 */
	private String tempDataDir;
	/**
	 * Optional local root for test scripts; when null, RUN fills in a default that depends on the
	 * script scheme.
	 */
	private String testRootDir;
	private AdapterLogger adLogger;
	/**
	 * Local mirror for software assets, rootDataDir + "user/sw_assets/"; RUN maps asset paths
	 * below it.
	 */
	private String cacheRootDir;

	/**
	 * Parsers keyed by lower-case verb; filled at the end of init and looked up by the handlers.
	 */
	private Hashtable<String, STAFCommandParser> cmdParsers =  new Hashtable<String, STAFCommandParser>();
	/**
	 * Static, so it is shared by every instance; each defineRunCmd call replaces it with a class
	 * named after the latest service.
	 */
	private static STAFMapClassDefinition runMapClass;
	/**
	 * "xslt" and "script" (any case) select the matching ResourceInfo subclass in RUN; any other
	 * value selects the base ResourceInfo.
	 */
	private String txType;
	/**
	 * Local copies in tempDataDir of the tx files, not the originals; RUN refreshes them from
	 * reqTxPath and resTxPath.
	 */
	private File teeRequestTxFile;
	private File teeResultTxFile;
	/**
	 * Source paths of the tx files, kept so each RUN can check them for changes.
	 */
	private String reqTxPath;
	private String resTxPath;

	/**
	 * Dispatches on the first whitespace-separated word of the request, lower-cased; each handler
	 * then parses the full original request with its own parser. An empty request makes nextToken
	 * throw, and that, like any exception from a handler, is logged and returned as JavaError with
	 * the stack trace.
	 */
	public STAFResult acceptRequest(STAFServiceInterfaceLevel30.RequestInfo info) {

		try 
		{
			String lowerRequest = info.request.toLowerCase();
			StringTokenizer requestTokenizer = new StringTokenizer(lowerRequest);
			String request = requestTokenizer.nextToken().toLowerCase();

			if (request.equals("set")) {
				return handleSetCmd(info);
			}
			else if (request.equals("run")) {
				return handleRunCmd(info);
			}
			else if (request.equals("help")) {
				return handleHelpCmd(info);
			}
			else if (request.equals("ping")) {
				return handlePingCmd(info);
			}
			else {
				return  new STAFResult(STAFResult.InvalidRequestString, "Invalid request: " + request);
			}
		}
		catch(Exception e)
		{
			// Exception text followed by one stack frame per line, used both for the log and the
			// returned result.
			String eTrace = e.toString() + "\n";
			StackTraceElement[] eStack = e.getStackTrace();
			for (int i=0; i<eStack.length; i++)
			{
				eTrace += eStack[i].toString() + "\n";
			}
			adLogger.logInfo(eTrace);
			return new STAFResult(STAFResult.JavaError, eTrace);

		}
	}

	/**
	 * Each failing STAF lookup returns its own result straight away, while a thrown exception
	 * calls term and returns ServiceConfigurationError. tmcResMgr is read before the registration
	 * so that term can undo it.
	 */
	public STAFResult init(STAFServiceInterfaceLevel30.InitInfo info)
	{
		try
		{		
			teeServiceName = info.name;
			teeServiceHandle = new STAFHandle("STAF/Service/" + info.name);
			adLogger = new AdapterLogger(teeServiceHandle, teeServiceName + "_" + teeServiceHandle.toString()+ "_" + this.toString());
			STAFResult res = STAFUtil.resolveInitVar("{STAF/Config/Machine}", teeServiceHandle);
			if (res.rc != 0)
				return res;  
			teeMachine = res.result;

			// Add a slash only when writeLocation does not already end in one, so rootDataDir
			// never ends in two.
			String endOfPath = "/";
			if (info.writeLocation.endsWith("\\") || info.writeLocation.endsWith("/"))
				endOfPath = "";

			rootDataDir = info.writeLocation.replaceAll("\\\\", "/") + endOfPath; 
			tempDataDir = rootDataDir + "tmp";

			File tmpDir = new File(tempDataDir);

			// A missing directory is created; if creation fails, init aborts.
			if (!tmpDir.exists() && !tmpDir.mkdirs())
				throw new Exception("Unable to create data directory " + tempDataDir);

			res = STAFUtil.resolveInitVar("{STAF/TMC/Machine}", teeServiceHandle);
			if (res.rc != 0)
				return res;
			tmcMachine = res.result;

			// Optional variable; a nonzero rc just leaves testRootDir null.
			res = STAFUtil.resolveInitVar("{" + teeServiceName + "/STAF/TEE/test_scripts_root}", teeServiceHandle);
			if (res.rc == 0)
				testRootDir = res.result;
			else
				testRootDir = null;
			
			res = STAFUtil.resolveInitVar("{STAF/Config/Sep/Line}", teeServiceHandle);
			if (res.rc != 0)
				return res;
			lineSeparator = res.result;

			adLogger.logInfo("Registering with TMC");

			// The resource manager's service name comes from the TMC machine's shared variables
			// and must be known before registering.
			res = teeServiceHandle.submit2(tmcMachine, "VAR", "GET SHARED VAR STAF/TMC/ResMgr");

			if (res.rc != 0)
				return res;

			tmcResMgr = res.result;			

			// Keys come back lower-cased, so "TxType=..." and "txtype=..." both match here.
			Hashtable<String, String> regParams = getParms(info.parms);

			if (!regParams.containsKey("txtype") || !regParams.containsKey("requesttxfile") || !regParams.containsKey("resulttxfile") || !regParams.containsKey("hwassets"))
			{
				throw new Exception("Missing required txType, requesttxfile, resulttxfile or hwassets registration parameter." +
						"Check parms option");
			}

			hwAssets = regParams.get("hwassets");
			String description = "";
			if (regParams.containsKey("description"))
				description = " DESCRIPTION \"" + regParams.get("description") + "\""; 
			// Register this machine under the service's type with hwAssets as its capabilities;
			// the description is added only when given.
			STAFResult resMgrRegRes = submitWithLog(tmcMachine, tmcResMgr, "ADD TYPE \"" + teeServiceName + "\" NAME \"" + teeMachine + "\" " +
					"CAPABILITIES \"" + hwAssets + "\"" + description);			

			if (resMgrRegRes.rc != 0)
				return resMgrRegRes;
			
			txType = regParams.get("txtype").trim();
			
			// The parameter value is itself resolved as a STAF variable reference before being
			// used as a path.
			res = STAFUtil.resolveInitVar(regParams.get("requesttxfile"), teeServiceHandle);
			if (res.rc != 0)
				return res;

			// getTxFile copies the file into tempDataDir and returns null on any failure; the
			// source path is kept so RUN can detect later changes.
			File reqTxFile = getTxFile(new File(res.result));
			if (reqTxFile == null)
				throw new Exception("Unable to access requesttxfile " + regParams.get("requesttxfile"));
			teeRequestTxFile = reqTxFile;
			reqTxPath = res.result;
			
			res = STAFUtil.resolveInitVar(regParams.get("resulttxfile"), teeServiceHandle);
			if (res.rc != 0)
				return res;

			File resTxFile = getTxFile(new File(res.result));
			if (resTxFile == null)
				throw new Exception("Unable to access resulttxfile " + regParams.get("resulttxfile"));
			teeResultTxFile = resTxFile;
			resTxPath = res.result;
			
			// Without resultpath, xmlResultsPath stays null and RUN uses its built-in testcase
			// runner.
			if (regParams.containsKey("resultpath"))
			{
				res = STAFUtil.resolveInitVar(regParams.get("resultpath"), teeServiceHandle);
				if (res.rc != 0)
					return res;
				else
					xmlResultsPath = res.result.replaceAll("\\\\", "/");
			}

			// The monitor is optional; if the variable is missing, tmcMonitor stays null and no
			// service is added.
			res = teeServiceHandle.submit2(tmcMachine, "VAR", "GET SHARED VAR STAF/TMC/Monitor");

			if (res.rc == 0)
			{
				tmcMonitor = res.result;

				// If no local service with the monitor's name exists, set the shared variable
				// auto/Tee/Monitor to its name and then add it from the STAFMon library; either
				// failure ends init.
				STAFResult monitorServiceCheck = teeServiceHandle.submit2("LOCAL", "SERVICE", "QUERY SERVICE " + tmcMonitor);
				if (monitorServiceCheck.rc != 0)
				{

					STAFResult varResult = teeServiceHandle.submit2("LOCAL", "VAR", "SET SHARED VAR \"auto/Tee/Monitor=" + tmcMonitor + "\"");
					if (varResult.rc != 0)
						return varResult;

					STAFResult monRegRes = teeServiceHandle.submit2("LOCAL", "SERVICE", "ADD SERVICE " + tmcMonitor + " LIBRARY STAFMon");
					if (monRegRes.rc != 0)
						return monRegRes;
				}
			}

			// Parsers must exist before any request arrives, because the handlers fetch them with
			// getParser, which returns null for an undefined verb.
			defineSetCmd();
			defineRunCmd();
			definePingCmd();
			defineHelpCmd();
			// rootDataDir already uses forward slashes, so this only appends the cache
			// subdirectory.
			cacheRootDir = rootDataDir.replaceAll("\\\\", "/") + "user/sw_assets/";
		}
		catch(Exception e)
		{
			term();
			return new STAFResult(STAFResult.ServiceConfigurationError, e.toString());            
		}

		return new STAFResult(STAFResult.Ok);

	}

	/**
	 * Removes this machine's entry for the service's type from the resource manager; the delete's
	 * result is ignored and Ok is always returned.
	 */
	public STAFResult term()
	{
		if (tmcResMgr != null)
			teeServiceHandle.submit2(tmcMachine, tmcResMgr, "DELETE  TYPE " + teeServiceName + " NAME " + teeMachine + " CONFIRM");		
		return new STAFResult(STAFResult.Ok);
	}

	/**
	 * A SET request must contain both SET and TEE and at least one of RESULTPATH, HWASSETS and
	 * TXTYPE. TXTYPE needs at least one of RESULTTXPATH and REQUESTTXPATH, and each of those needs
	 * TXTYPE.
	 */
	private void defineSetCmd()
	{
		STAFCommandParser setParser = new STAFCommandParser(0, false);

		setParser.addOption("SET", 1, 1);
		setParser.addOption("TEE", 1, 1);
		setParser.addOption("RESULTPATH", 1, 0);
		setParser.addOption("HWASSETS", 1, 0);
		setParser.addOption("RESULTTXPATH", 1, 0);
		setParser.addOption("REQUESTTXPATH", 1, 0);
		setParser.addOption("TXTYPE", 1, 0);
		
		setParser.addOptionGroup("SET TEE", 2, 2);
		setParser.addOptionGroup("RESULTTXPATH REQUESTTXPATH", 0, 2);
		setParser.addOptionGroup("RESULTPATH HWASSETS TXTYPE", 1, 3);
		setParser.addOptionNeed("RESULTTXPATH REQUESTTXPATH", "TXTYPE");
		setParser.addOptionNeed("TXTYPE", "RESULTTXPATH REQUESTTXPATH");
		setParser.addOptionNeed("RESULTPATH HWASSETS TXTYPE", "SET TEE");
		setParser.addOptionNeed("SET TEE", "RESULTPATH HWASSETS TXTYPE");

		cmdParsers.put("set", setParser);		
	}

	/**
	 * FORCECOPY is accepted only with RUN. The map class has the single key "resultsfile" and
	 * shapes RUN's marshalled reply.
	 */
	private void defineRunCmd()
	{
		STAFCommandParser runParser = new STAFCommandParser(0, false);

		runParser.addOption("RUN", 1, 0);
		runParser.addOption("FORCECOPY", 1, 1);

		runParser.addOptionNeed("FORCECOPY", "RUN");
		runMapClass = new STAFMapClassDefinition("STAF/Service/" + teeServiceName + "/Run");
		runMapClass.addKey("resultsfile", "TEE results File");
		cmdParsers.put("run", runParser);
	}

	private void definePingCmd()
	{
		STAFCommandParser pingParser = new STAFCommandParser(0, false);

		pingParser.addOption("PING", 1, 1);
		cmdParsers.put("ping", pingParser);		
	}

	/**
	 * No options are defined; handleHelpCmd never parses the request, so extra words after HELP
	 * are ignored.
	 */
	private void defineHelpCmd()
	{
		STAFCommandParser helpParser = new STAFCommandParser(0, false);
		cmdParsers.put("help", helpParser);		
	}


	/**
	 * Needs trust level 3. Options are applied in the order RESULTPATH, HWASSETS, TXTYPE, and each
	 * value is resolved as a request variable; if a later option fails, earlier ones have already
	 * taken effect.
	 */
	private STAFResult handleSetCmd(STAFServiceInterfaceLevel30.RequestInfo info)
	{

		STAFResult trustResult = STAFUtil.validateTrust(3, teeServiceName, "SET", teeMachine, info);

		if (trustResult.rc != 0)
		{
			return trustResult;
		}

		STAFCommandParseResult parsedRequest = getParser("set").parse(info.request);
		if (parsedRequest.rc != 0)
			return new STAFResult(STAFResult.InvalidRequestString, parsedRequest.errorBuffer);

		if (parsedRequest.optionTimes("RESULTPATH") != 0)
		{
			STAFResult resPathRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("RESULTPATH"), teeServiceHandle, info.requestNumber);

			if (resPathRes.rc != 0)
				return resPathRes;
			
			// "none", in any case and with surrounding spaces, clears the path; any other value is
			// stored as resolved, without the slash normalisation init applies.
			String resPath = resPathRes.result.trim().toLowerCase();
			if (resPath.equals("none"))
				xmlResultsPath = null;
			else
				xmlResultsPath =  resPathRes.result;
		}

		if (parsedRequest.optionTimes("HWASSETS") != 0)
		{

			STAFResult hwRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("HWASSETS"), teeServiceHandle, info.requestNumber);

			if (hwRes.rc != 0)
				return hwRes;

			String tempHwAssets = hwRes.result;

			// Capabilities change by deleting the registration and adding it again; hwAssets is
			// updated only after the add succeeds.
			STAFResult resMgrDelRes = teeServiceHandle.submit2(tmcMachine, tmcResMgr, "DELETE  TYPE " + teeServiceName + " NAME " + teeMachine + " CONFIRM");
			if (resMgrDelRes.rc != 0)
				return resMgrDelRes;

			STAFResult resMgrAddRes = teeServiceHandle.submit2(tmcMachine, tmcResMgr,  "ADD TYPE " + teeServiceName + " NAME " + teeMachine + " CAPABILITIES \"" + tempHwAssets + "\"");
			if (resMgrAddRes.rc != 0)
			{
				return resMgrAddRes;
			}
			else
			{
				hwAssets = tempHwAssets;
			}
		}

		// txType is stored only after every tx path given in this request has been copied; a
		// failing path returns before txType changes.
		if (parsedRequest.optionTimes("TXTYPE") != 0)
		{
			STAFResult txTypeRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("TXTYPE"), teeServiceHandle, info.requestNumber);

				if (txTypeRes.rc != 0)
					return txTypeRes;

				if (parsedRequest.optionTimes("RESULTTXPATH") != 0)
				{
					STAFResult resTxPathRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("RESULTTXPATH"), teeServiceHandle, info.requestNumber);

					if (resTxPathRes.rc != 0)
						return resTxPathRes;
					
					// Same local copy as in init; the new source path is remembered for RUN's
					// change check.
					File resTxFile = getTxFile(new File(resTxPathRes.result));
					if (resTxFile == null)
						return new STAFResult(STAFResult.DoesNotExist, "Unable to load resulttxpath " + resTxPathRes.result);
					teeResultTxFile = resTxFile;
					this.resTxPath = resTxPathRes.result;
				}

				if (parsedRequest.optionTimes("REQUESTTXPATH") != 0)
				{
					STAFResult reqTxPathRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("REQUESTTXPATH"), teeServiceHandle, info.requestNumber);

					if (reqTxPathRes.rc != 0)
						return reqTxPathRes;
					
					File reqTxFile = getTxFile(new File(reqTxPathRes.result));
					if (reqTxFile == null)
						return new STAFResult(STAFResult.DoesNotExist, "Unable to load requesttxpath " + reqTxPathRes.result);
					teeRequestTxFile = reqTxFile;
					this.reqTxPath = reqTxPathRes.result;
				}
				txType = txTypeRes.result;
		}
		
		return new STAFResult(STAFResult.Ok);
	}

	/**
	 * Needs trust level 3. The steps are: copy and transform the test data, localise assets, set
	 * up the test script root, run the tests, then transform the results. Every failing step
	 * returns its own result straight away.
	 */
	private STAFResult handleRunCmd(STAFServiceInterfaceLevel30.RequestInfo info)
	{
		STAFResult trustResult = STAFUtil.validateTrust(3, teeServiceName, "Run", teeMachine, info);   
		if (trustResult.rc != 0)
		{
			return trustResult;
		}

		STAFCommandParseResult parsedRequest = getParser("run").parse(info.request);   
		if (parsedRequest.rc != 0)
			return new STAFResult(STAFResult.InvalidRequestString, parsedRequest.errorBuffer);

		// RUN's value is the test data path on the TMC machine, resolved as a request variable.
		STAFResult reqFileRes = STAFUtil.resolveRequestVar(parsedRequest.optionValue("run"), teeServiceHandle, info.requestNumber);
		if (reqFileRes.rc != 0)
			return reqFileRes;
		String teeReqFile = reqFileRes.result;
		// A millisecond timestamp makes the local name unique per run, e.g. tempDataDir +
		// "/<service>_req_<millis>.xml".
		String localTestRequest =  tempDataDir + "/" + teeServiceName + "_req_" +  new Date().getTime() + ".xml"; 
		STAFResult copyReqResult = submitWithLog(tmcMachine, "FS", "COPY FILE \"" + teeReqFile + "\" TOFILE " + 
				"\"" + localTestRequest +  "\" TOMACHINE " + teeMachine);

		if (copyReqResult.rc != 0)
			return copyReqResult;

		// Refresh the local tx copies if a source file's length or modification time differs from
		// its copy.
		teeRequestTxFile = getLatestTxFile(new File(reqTxPath), teeRequestTxFile);
		teeResultTxFile = getLatestTxFile(new File(resTxPath), teeResultTxFile);
		// The transformer constructors take their settings from these keys.
		Hashtable<String, Object> resourceInfo = new Hashtable<String, Object>();
		
		resourceInfo.put("resourceName", teeServiceName);
		resourceInfo.put("tempDataDir", tempDataDir.replaceAll("\\\\", "/"));
		resourceInfo.put("requestTxFile", teeRequestTxFile);
		resourceInfo.put("resultTxFile", teeResultTxFile);
		resourceInfo.put("teeHandle", teeServiceHandle);
		
		ResourceInfo testDataTransformer;
		
		File testTxFile;
		
		try
		{
						
			if (txType.equalsIgnoreCase("xslt"))
				testDataTransformer = new XsltResourceInfo(resourceInfo);
			else if (txType.equalsIgnoreCase("script"))
				testDataTransformer = new ScriptResourceInfo(resourceInfo);
			else
				testDataTransformer = new ResourceInfo(resourceInfo);
			
			// The transformed file is parsed below to find the commands, and its path is published
			// as "<service>/STAF/TEE/inFile".
			testTxFile = testDataTransformer.transformTestDataFile(new File(localTestRequest));
			
			STAFResult setInFileRes = submitWithLog("LOCAL", "VAR", "SET SHARED VAR " + "\"" + teeServiceName +  "/STAF/TEE/inFile=" +
					testTxFile.getAbsolutePath().replaceAll("\\\\", "/") + "\"");
				
			if (setInFileRes.rc != 0)
				return setInFileRes;
		}
		catch(Exception e)
		{
			String eTrace = e.toString() + "\n";
			StackTraceElement[] eStack = e.getStackTrace();
			for (int i=0; i<eStack.length; i++)
			{
				eTrace += eStack[i].toString() + "\n";
			}
			adLogger.logInfo(eTrace);
			return new STAFResult(STAFResult.JavaError, eTrace);

		}
		
		STAFResult varResult = teeServiceHandle.submit2("local", "var", "list shared");

		if (varResult.rc != 0)
			return varResult;

		// "list shared" returns a map from variable name to value in resultObj.
		@SuppressWarnings("rawtypes")
		Map varMap= (Map)varResult.resultObj;
		Set mapKeys = varMap.keySet();
		Iterator<String> resIter = mapKeys.iterator();

		while (resIter.hasNext())
		{
			String currentKey = resIter.next();

			// Case-insensitive match on "<service>/auto/sw_assets/"; each matching variable holds
			// an asset path on the TMC machine.
			if (currentKey.trim().toLowerCase().startsWith((teeServiceName + "/auto/" + "sw_assets/").toLowerCase()))
			{
				String currentAssetLocation = (String) varMap.get(currentKey) ;

				// Example: "/shares/sw_assets/app/v1/a.zip" loses its leading slash; "sw_assets"
				// is found at index 7, substring(16) gives "/app/v1/a.zip", and after its slash is
				// removed localAsset is cacheRootDir + "app/v1/a.zip". A path without "sw_assets"
				// is appended whole.
				if (currentAssetLocation.startsWith("/"))
					currentAssetLocation = currentAssetLocation.replaceFirst("/", "");

				int baseDirindex = currentAssetLocation.toLowerCase().indexOf("sw_assets");

				String localAsset = cacheRootDir;
				if (baseDirindex > -1)
				{
					String assetLocSubString = currentAssetLocation.substring(baseDirindex+9);
					if (assetLocSubString.startsWith("/"))
						assetLocSubString = assetLocSubString.replaceFirst("/", "");
					localAsset += assetLocSubString;
				}
				else
					localAsset += currentAssetLocation;

				File localFile = new File(localAsset);
				// Copy only when the cached file is missing or FORCECOPY was given; the parent
				// directories are created first.
				if (!localFile.exists() || parsedRequest.optionTimes("FORCECOPY") != 0)
				{

					localFile.getParentFile().mkdirs();

					STAFResult copySoftwareRes = teeServiceHandle.submit2(tmcMachine, "FS", "COPY FILE \"" + currentAssetLocation +
							"\" TOFILE \"" + localAsset + "\"");

					if (copySoftwareRes.rc != 0)
						return copySoftwareRes;
				}


				// Point the variable at the local copy so the test commands see a local path; the
				// checked set below repeats it, and its failure ends the RUN.
				submitWithLog("LOCAL", "VAR", "SET SHARED VAR \"" + currentKey + "=" + localAsset + "\"");

				STAFResult varSetRes = teeServiceHandle.submit2("LOCAL", "VAR", "SET SHARED VAR \"" + currentKey + "=" + localAsset + "\"");  
				if (varSetRes.rc != 0)
					return varSetRes;

			}				

		}


		// The value is expected as "<scheme>://<rest>"; without "://" the split has one element
		// and the script root is left alone.
		STAFResult testScriptVarRes = teeServiceHandle.submit2("LOCAL", "VAR", "GET SHARED VAR " + teeServiceName + "/auto/TEE/test_scripts_root");
		
		if (testScriptVarRes.rc == 0)
		{
			String[] testScriptRootInfo = testScriptVarRes.result.trim().split("://"); 

			if (testScriptRootInfo.length > 1)
			{
				String testScriptRootType = testScriptRootInfo[0].trim().toLowerCase();

				String testScriptRepository = null;
				String testScriptLabel = null;
				TestScriptHelper testScriptHelp;
			
				// For the first scheme, the whole rest is the label and the root defaults to
				// "M:/".
				if (testScriptRootType.equals("clearcase"))
				{
					if (testRootDir == null)
						testRootDir = "M:/";
					testScriptLabel = testScriptRootInfo[1].trim();
					testScriptHelp = new ClearCaseHelper(teeServiceHandle, teeServiceName + "_automation_teeadapter_" + teeMachine.replaceAll("\\W", "_"), tempDataDir, testRootDir, adLogger);
				}
				else if (testScriptRootType.equals("git"))
				{
					if (testRootDir == null)
						testRootDir = "C:/";
					
					if (testScriptRootInfo.length == 2)
						testScriptRootInfo = new String[] {testScriptRootType, testScriptRootType, testScriptRootInfo[1]};
					Pattern gitPattern = Pattern.compile("(.*\\.git)/{0,1}([^/]*)$");
					Matcher gitMatcher = gitPattern.matcher(testScriptRootInfo[2].trim());

					if (gitMatcher.find())
					{
						testScriptRepository = testScriptRootInfo[1].trim() + "://" + gitMatcher.group(1);
						testScriptLabel = gitMatcher.group(2);
					}
					else
					{
						// No match, e.g. a path without ".git" or with several segments after it:
						// the whole rest becomes the repository and the label is empty.
						testScriptRepository = testScriptRootInfo[1].trim() + "://" + testScriptRootInfo[2];
						testScriptLabel = ""; 
					}
					testScriptHelp = new GitHelper(teeServiceHandle, testScriptRepository, teeServiceName, testRootDir, adLogger);
				}
				else
				{
					// Unknown scheme: no helper, so the shared variable keeps its value.
					testScriptHelp = null;
				}
								
				String teeScriptDrive = null;
				
				if (testScriptHelp != null)
					{
						try
						{
							// The helper prepares the scripts for the label and returns a local
							// directory; any exception ends the RUN with DoesNotExist.
							teeScriptDrive = testScriptHelp.setTestDir(testScriptLabel);
						}
						catch(Exception e)
						{
							String eTrace = e.toString() + "\n";
							StackTraceElement[] eStack = e.getStackTrace();
							for (int i=0; i<eStack.length; i++)
							{
								eTrace += eStack[i].toString() + "\n";
							}
							adLogger.logInfo(eTrace);
														
							return new STAFResult(STAFResult.DoesNotExist, e.toString());

						}
					}

					// The returned directory must exist; the shared variable then gets this local
					// directory in place of the "<scheme>://" form.
					if (teeScriptDrive != null)
					{
						try
						{
							File teeScriptDirectory = new File(teeScriptDrive);

							if (!teeScriptDirectory.exists())
								throw new Exception("Directory does not exist " + teeScriptDrive);

							submitWithLog("LOCAL", "VAR", "SET SHARED VAR \"" + teeServiceName +  "/auto/TEE/test_scripts_root=" + teeScriptDrive + "\"");
						}					    	 
						catch(Exception e)
						{					    
							adLogger.logInfo("Directory does not exist " + teeScriptDrive);
							return new STAFResult(STAFResult.DoesNotExist, e.toString());
						}
					}

				}
			}
		

				String resultFile = "";

				try
				{

					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					// Do not resolve external entities or DTDs from the test data
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
					// The transformed test data from earlier, not the copied request, drives the
					// run.
					Document xmlDoc = docBuilder.parse(testTxFile);

					Element xmlRoot = xmlDoc.getDocumentElement();

					// Built-in runner: the output is results/testplan_id/testcase, where each
					// testcase is a shallow import (attributes, no children) given timestamp, rc
					// and result children in that order.
					if (xmlResultsPath == null)
					{
						resultFile = tempDataDir + "/" + teeServiceName + "_results.xml";

						Document xmlOutDoc = docBuilder.newDocument();
						Element rootElement = xmlOutDoc.createElement("results");
						xmlOutDoc.appendChild(rootElement);

						Node testPlan = xmlRoot.getElementsByTagName("testplan_id").item(0);
						Node resTestPlan = xmlOutDoc.importNode(testPlan, false);
						rootElement.appendChild(resTestPlan);

						NodeList testCases = xmlRoot.getElementsByTagName("testcase");

						for (int i = 0; i < testCases.getLength(); i++) {

							Element currentTCase = (Element) testCases.item(i);
							Node resTCase = xmlOutDoc.importNode(currentTCase, false);
							resTestPlan.appendChild(resTCase);

							Node resTCaseRC = xmlOutDoc.createElement("rc");
							Node resTCaseRes = xmlOutDoc.createElement("result");
							Node resTCaseTStamp = xmlOutDoc.createElement("timestamp");

							resTCase.appendChild(resTCaseTStamp);
							resTCase.appendChild(resTCaseRC);
							resTCase.appendChild(resTCaseRes);

							int testCaseRC;
							String testCaseRes;

							// Each testcase's command/execute names a local STAF service and
							// params is the request; an exception, such as a missing element, is
							// recorded as JavaError in that testcase's result and the loop goes on
							// to the next.
							try
							{
								Element tCaseCmd = (Element) currentTCase.getElementsByTagName("command").item(0);
								String cmdExec = tCaseCmd.getElementsByTagName("execute").item(0).getTextContent().trim();
								String cmdParams = tCaseCmd.getElementsByTagName("params").item(0).getTextContent().trim();
								STAFResult tCaseResult = teeServiceHandle.submit2("LOCAL", cmdExec, cmdParams);
								testCaseRC = tCaseResult.rc;
								testCaseRes = tCaseResult.result;
							}
							catch(Exception e)
							{
								testCaseRes = e.toString() + "\n";
								StackTraceElement[] eStack = e.getStackTrace();
								for (int k=0; k<eStack.length; k++)
								{
									testCaseRes += eStack[k] + "\n";
								}

								testCaseRC = STAFResult.JavaError;

							}

							SimpleDateFormat tsFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							resTCaseTStamp.setTextContent(tsFormat.format(new Date()));
							resTCaseRC.setTextContent(String.valueOf(testCaseRC));
							resTCaseRes.setTextContent(String.valueOf(testCaseRes));
						}

						// Written with indentation to tempDataDir/<service>_results.xml, replacing
						// the previous run's file.
						Transformer transformer = TransformerFactory.newInstance().newTransformer();
						transformer.setOutputProperty(OutputKeys.INDENT, "yes");
						DOMSource source = new DOMSource(xmlOutDoc);

						StreamResult result = new StreamResult(new File(resultFile)); 
						transformer.transform(source, result);
					}
					else
					{

						// External runner: the old results file is deleted first, so what is read
						// afterwards comes from this run's command.
						adLogger.logInfo("Started running " + testTxFile.getName());
						File resFile = new File(xmlResultsPath);

						if (resFile.exists())
							resFile.delete();

						// Only the first command element in the whole document is run.
						Element command = (Element) xmlRoot.getElementsByTagName("command").item(0);

						String teeExec = command.getElementsByTagName("execute").item(0).getTextContent().trim();
						String teeParams = command.getElementsByTagName("params").item(0).getTextContent().trim();

						STAFResult testsResult = submitWithLog("LOCAL", teeExec, teeParams);
						if (testsResult.rc != 0)
						{
							return testsResult;
						}

						resultFile = xmlResultsPath;
					}

				}
				catch(Exception e)
				{
					String eTrace = e.toString() + "\n";
					StackTraceElement[] eStack = e.getStackTrace();
					for (int i=0; i<eStack.length; i++)
					{
						eTrace += eStack[i].toString() + "\n";
					}
					
					adLogger.logError(eTrace);
					return new STAFResult(STAFResult.JavaError, eTrace);

				}
				
				finally
				{
					
					// Runs on every exit from the try, returns included, removing this machine's
					// "<service>_status" entry from the monitor.
					submitWithLog("LOCAL", tmcMonitor, "DELETE MACHINE " + teeMachine + " NAME " + teeServiceName + "_status" + " CONFIRM");
					
				}
				
				File resultTxFile;
				
				try
				{				
					// The transformed results file is what the caller gets back.
					resultTxFile = testDataTransformer.transformResultFile(new File(resultFile));
				}
				catch(Exception e)
				{
					String eTrace = e.toString() + "\n";
					StackTraceElement[] eStack = e.getStackTrace();
					for (int i=0; i<eStack.length; i++)
					{
						eTrace += eStack[i].toString() + "\n";
					}
					adLogger.logInfo(eTrace);
					return new STAFResult(STAFResult.JavaError, eTrace);
				}
				
				// Reply is a marshalled map of the RUN class with resultsfile set to the absolute
				// path, using forward slashes.
				STAFMarshallingContext runMC = new STAFMarshallingContext();
				runMC.setMapClassDefinition(runMapClass);
				@SuppressWarnings("unchecked")
				Map<String,String> resultMap = runMapClass.createInstance();
				resultMap.put("resultsfile", resultTxFile.getAbsolutePath().replaceAll("\\\\", "/"));
				runMC.setRootObject(resultMap);
				return new STAFResult(STAFResult.Ok, runMC.marshall());
	}

	/**
	 * Needs trust level 1; the text is joined with the line separator resolved in init.
	 */
	private STAFResult handleHelpCmd(STAFServiceInterfaceLevel30.RequestInfo info)
	{
		STAFResult trustResult = STAFUtil.validateTrust(1, teeServiceName, "HELP", teeMachine, info);
		
		if (trustResult.rc != 0)
		{
			return trustResult;
		}

		return new STAFResult(STAFResult.Ok,  "SET \tTEE [RESULTPATH <XML result PATH>]" + lineSeparator +
				"\t[RESULTTXPATH <results tx file PATH>]" + lineSeparator +
				"\t[REQUESTTXPATH <requests tx file PATH>]" + lineSeparator +
				"\t    [HWASSETS <harware assets>]" + lineSeparator + lineSeparator +
				"RUN <XML test data path> [FORCECOPY]" + lineSeparator +
				"PING" + lineSeparator);          
	}

	/**
	 * Needs trust level 1; parsing rejects anything besides the bare PING option.
	 */
	private STAFResult handlePingCmd(STAFServiceInterfaceLevel30.RequestInfo info)
	{
		STAFResult trustResult = STAFUtil.validateTrust(1, teeServiceName, "PING", teeMachine, info);       
		if (trustResult.rc != 0)
		{
			return trustResult;
		}

		STAFCommandParseResult parsedRequest = getParser("ping").parse(info.request);
		if (parsedRequest.rc != 0)
			return new STAFResult(STAFResult.InvalidRequestString, parsedRequest.errorBuffer);

		return new STAFResult(STAFResult.Ok, teeServiceName + " is alive");
	}


	/**
	 * Returns null for a verb no define method registered.
	 */
	private STAFCommandParser getParser(String cmd)
	{
		return cmdParsers.get(cmd);
	}

	/**
	 * Logs the request, rc and result text around an ordinary submit and returns the result
	 * unchanged.
	 */
	private STAFResult submitWithLog(String stafEngine, String stafService, String stafCommand)
	{
		adLogger.logInfo("To " + stafEngine + ":" + stafService + " Req= " + stafCommand);
		STAFResult stafResult = teeServiceHandle.submit2(stafEngine, stafService,  stafCommand);
		adLogger.logInfo("Got rc=" + stafResult.rc);
		adLogger.logInfo("Got res=" + stafResult.result);

		return stafResult;
	}
	
	private File getTxFile(File txFile)
	{
		try
		{
			FileInputStream inFile = new FileInputStream(txFile);
			
			File result = new File(tempDataDir + "/" + teeServiceName + "_" + txFile.getName());
			FileOutputStream outFile = new FileOutputStream(result);
			byte[] inBuffer = new byte[(int)txFile.length()];
			inFile.read(inBuffer);
			outFile.write(inBuffer);
			
			inFile.close();
			outFile.close();
			
			return result;
		}
		catch(Exception e)
		{
			String eTrace = e.toString() + "\n";
			StackTraceElement[] eStack = e.getStackTrace();
			for (int i=0; i<eStack.length; i++)
			{
				eTrace += eStack[i].toString() + "\n";
			}
			
			adLogger.logError(eTrace);
			return null;
		}

	}

	/**
	 * storedTxFile is the source and txFile the local copy. A source that is missing, or is not a
	 * regular file, keeps the existing copy; otherwise a length or modification time mismatch
	 * makes a fresh copy.
	 */
	private File getLatestTxFile(File storedTxFile, File txFile)
	{
		if (storedTxFile.exists() && storedTxFile.isFile())
			if (storedTxFile.length() != txFile.length() || storedTxFile.lastModified() != txFile.lastModified())
				return getTxFile(storedTxFile);

		return txFile;


	}


	/**
	 * Splits "key=value" pairs whose values may contain spaces. In "TxType=xslt RequestTxFile=C:/a
	 * b.xsl HwAssets=x" the "=" pieces are "TxType", "xslt RequestTxFile", "C:/a b.xsl HwAssets"
	 * and "x". Each middle piece gives the previous value plus the next key, so txtype="xslt",
	 * requesttxfile="C:/a b.xsl" and hwassets="x".
	 */
	private Hashtable<String, String> getParms(String parms) throws Exception
	{

		Hashtable<String, String> result = new Hashtable<String, String>();

		String[] sParms = parms.split("=");			
		String currentParam = sParms[0].toLowerCase().trim();
		String lastValue = sParms[sParms.length-1].trim();

		// Group 2 is the last space-led word of letters, digits, "_" or "-", which becomes the
		// next key; group 1 is everything before it, the previous value. A middle piece without
		// such a word is skipped.
		Pattern parmPattern = Pattern.compile("(.*)( [\\w-]+ *)$");

		for (int i=1; i<sParms.length-1; i++)
		{
			Matcher parmMatcher = parmPattern.matcher(sParms[i].trim());

			if (parmMatcher.find())
			{
				result.put(currentParam, parmMatcher.group(1).trim());
				currentParam = parmMatcher.group(2).toLowerCase().trim();
			}

		}

		// The final piece is always the value of the last key; a repeated key keeps its later
		// value.
		result.put(currentParam, lastValue);

		return result;
	}



}
