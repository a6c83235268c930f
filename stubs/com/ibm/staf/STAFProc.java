/*
 * Keeps every piece of state in static maps shared by start, submit and stop, so start must run
 * before any submit. Each start clears vars, resource types and monitors, but not the services of
 * an earlier start, which only stop unloads.
 */
package com.ibm.staf;

import com.ibm.staf.service.STAFCommandParseResult;
import com.ibm.staf.service.STAFCommandParser;
import com.ibm.staf.service.STAFServiceInterfaceLevel30;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for STAFProc, STAF's daemon, which is not rebuilt here: one host in this process, and every
 * machine name is this machine. It serves just the requests that the TEE adapter sends: VAR, FS, SERVICE,
 * PROCESS, LOG, the TMC resource manager (the service named by the shared var STAF/TMC/ResMgr), the monitor
 * services added with ADD SERVICE ... LIBRARY STAFMon, and the Java services of a STAF.cfg-style config.
 * main(config, dataDir) loads the config, then takes "machine service request" lines from standard input.
 */
public class STAFProc
{
	public static Map<String, String> sharedVars = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	public static Map<String, String> resourceTypes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private static Map<String, STAFServiceInterfaceLevel30> services = new TreeMap<String, STAFServiceInterfaceLevel30>(String.CASE_INSENSITIVE_ORDER);
	private static Set<String> monitors = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
	private static Map<String, STAFCommandParser> parsers = new TreeMap<String, STAFCommandParser>(String.CASE_INSENSITIVE_ORDER);
	private static STAFCommandParser configParser = parser("SERVICE LIBRARY EXECUTE PARMS", "");
	private static Pattern varReference = Pattern.compile("\\{([^{}]+)\\}");
	private static File dataDir;
	private static int requestNumber;

	static
	{
		parsers.put("VAR", parser("REQUEST STRING VAR", "RESOLVE GET SET SHARED LIST"));
		parsers.put("FS", parser("FILE TOFILE TOMACHINE", "COPY"));
		parsers.put("SERVICE", parser("SERVICE LIBRARY", "QUERY ADD"));
		parsers.put("PROCESS", parser("COMMAND PARMS WORKDIR", "START SHELL WAIT RETURNSTDOUT STDERRTOSTDOUT"));
		parsers.put("LOG", parser("LOGNAME LEVEL MESSAGE", "LOG MACHINE"));
		parsers.put("TMC resource manager", parser("TYPE NAME CAPABILITIES DESCRIPTION", "ADD DELETE CONFIRM"));
		parsers.put("STAFMon library", parser("MACHINE NAME", "DELETE CONFIRM"));
	}

	private static STAFCommandParser parser(String valueOptions, String flagOptions)
	{
		STAFCommandParser parser = new STAFCommandParser(0, false);
		for (String option : valueOptions.split(" "))
			parser.addOption(option, 1, STAFCommandParser.VALUEREQUIRED);
		for (String option : flagOptions.split(" "))
			parser.addOption(option, 1, STAFCommandParser.VALUENOTALLOWED);
		return parser;
	}

	/** Loads the config: its shared vars, then its Java services; returns the first failing init's result. */
	public static STAFResult start(File config, File dataDir) throws Exception
	{
		STAFProc.dataDir = dataDir;
		sharedVars.clear();
		resourceTypes.clear();
		monitors.clear();
		sharedVars.put("STAF/Config/Machine", InetAddress.getLocalHost().getHostName());
		sharedVars.put("STAF/Config/Sep/Line", System.lineSeparator());
		for (String line : Files.readAllLines(config.toPath()))
		{
			String keyword = line.trim().split("\\s+")[0].toUpperCase();
			if (keyword.equals("SET"))
				submit("STAF/Config", "VAR", line);
			else if (keyword.equals("SERVICE"))
			{
				STAFCommandParseResult service = configParser.parse(line);
				if (service.rc != 0)
					return new STAFResult(STAFResult.InvalidRequestString, service.errorBuffer);
				String name = service.optionValue("SERVICE");
				STAFServiceInterfaceLevel30 javaService = (STAFServiceInterfaceLevel30) Class.forName(service.optionValue("EXECUTE"))
						.getDeclaredConstructor().newInstance();
				STAFResult initResult = javaService.init(new STAFServiceInterfaceLevel30.InitInfo(name, service.optionValue("PARMS"),
						null, STAFServiceInterfaceLevel30.serviceTypeService, new File(dataDir, "service/" + name.toLowerCase()).getAbsolutePath()));
				if (initResult.rc != 0)
					return initResult;
				services.put(name, javaService);
			}
		}
		return new STAFResult(STAFResult.Ok);
	}

	/** Calls term on each Java service and unloads it. */
	public static void stop()
	{
		for (STAFServiceInterfaceLevel30 javaService : services.values())
			javaService.term();
		services.clear();
	}

	/** Handles one request; the result is unmarshalled as JSTAF's submit2 does. */
	public static STAFResult submit(String handleName, String service, String request)
	{
		STAFResult result;
		try
		{
			result = dispatch(handleName, service, request);
		}
		catch (NoSuchFileException e)
		{
			result = new STAFResult(STAFResult.DoesNotExist, e.getMessage());
		}
		catch (Exception e)
		{
			result = new STAFResult(STAFResult.BaseOSError, e.toString());
		}
		return new STAFResult(result.rc, result.result, true);
	}

	private static String parserName(String service)
	{
		if (monitors.contains(service))
			return "STAFMon library";
		if (service.equalsIgnoreCase(sharedVars.get("STAF/TMC/ResMgr")))
			return "TMC resource manager";
		return service.toUpperCase();
	}

	private static STAFResult dispatch(String handleName, String service, String request) throws Exception
	{
		STAFServiceInterfaceLevel30 javaService = services.get(service);
		if (javaService != null)
			return javaService.acceptRequest(new STAFServiceInterfaceLevel30.RequestInfo("STAFProc", "local", "local", handleName, 1, 5, true,
					0, request, ++requestNumber, "none://anonymous", "local://local", "local"));

		String parserName = parserName(service);
		STAFCommandParser parser = parsers.get(parserName);
		if (parser == null)
			return new STAFResult(STAFResult.UnknownService, service);
		STAFCommandParseResult p = parser.parse(request);
		if (p.rc != 0)
			return new STAFResult(STAFResult.InvalidRequestString, p.errorBuffer);

		if (parserName.equals("VAR"))
			return var(p);
		if (parserName.equals("FS"))
		{
			// Copies on this machine with Files.copy and ignores TOMACHINE, unlike the real FS
			// service, which copies to the machine that TOMACHINE names.
			Files.copy(Paths.get(p.optionValue("FILE")), Paths.get(p.optionValue("TOFILE")), StandardCopyOption.REPLACE_EXISTING);
			return new STAFResult(STAFResult.Ok);
		}
		if (parserName.equals("SERVICE"))
			return service(p);
		if (parserName.equals("PROCESS"))
			return process(p);
		if (parserName.equals("LOG"))
		{
			File logFile = new File(dataDir, "log/" + p.optionValue("LOGNAME") + ".log");
			logFile.getParentFile().mkdirs();
			Files.writeString(logFile.toPath(), new Date() + " " + p.optionValue("LEVEL") + " " + p.optionValue("MESSAGE") + "\n",
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return new STAFResult(STAFResult.Ok);
		}
		if (parserName.equals("TMC resource manager"))
		{
			String type = p.optionValue("TYPE") + " " + p.optionValue("NAME");
			if (p.optionTimes("ADD") != 0)
				resourceTypes.put(type, p.optionValue("CAPABILITIES"));
			else if (resourceTypes.remove(type) == null)
				return new STAFResult(STAFResult.DoesNotExist, type);
		}
		return new STAFResult(STAFResult.Ok);
	}

	private static STAFResult var(STAFCommandParseResult p)
	{
		if (p.optionTimes("RESOLVE") != 0)
		{
			String value = p.optionValue("STRING");
			for (Matcher m = varReference.matcher(value); m.find(); m = varReference.matcher(value))
			{
				String varValue = sharedVars.get(m.group(1));
				if (varValue == null)
					return new STAFResult(STAFResult.VariableDoesNotExist, m.group(1));
				value = value.substring(0, m.start()) + varValue + value.substring(m.end());
			}
			return new STAFResult(STAFResult.Ok, value);
		}
		if (p.optionTimes("LIST") != 0)
			return new STAFResult(STAFResult.Ok, new STAFMarshallingContext(sharedVars).marshall());

		String name = p.optionValue("VAR");
		if (p.optionTimes("SET") != 0)
		{
			sharedVars.put(name.substring(0, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
			return new STAFResult(STAFResult.Ok);
		}
		String value = sharedVars.get(name);
		return value == null ? new STAFResult(STAFResult.VariableDoesNotExist, name) : new STAFResult(STAFResult.Ok, value);
	}

	private static STAFResult service(STAFCommandParseResult p)
	{
		String name = p.optionValue("SERVICE");
		if (p.optionTimes("ADD") != 0)
		{
			if (!"STAFMon".equalsIgnoreCase(p.optionValue("LIBRARY")))
				return new STAFResult(STAFResult.ServiceConfigurationError, "Only STAFMon can be added here");
			monitors.add(name);
			return new STAFResult(STAFResult.Ok);
		}
		if (services.containsKey(name) || parsers.containsKey(parserName(name)))
			return new STAFResult(STAFResult.Ok, name);
		return new STAFResult(STAFResult.DoesNotExist, name);
	}

	private static STAFResult process(STAFCommandParseResult p) throws Exception
	{
		String command = p.optionValue("COMMAND") + (p.optionTimes("PARMS") != 0 ? " " + p.optionValue("PARMS") : "");
		List<String> commandLine = p.optionTimes("SHELL") != 0 ? Arrays.asList("sh", "-c", command) : Arrays.asList(command.trim().split("\\s+"));
		ProcessBuilder builder = new ProcessBuilder(commandLine).redirectError(Redirect.INHERIT);
		builder.redirectErrorStream(p.optionTimes("STDERRTOSTDOUT") != 0);
		if (p.optionTimes("WORKDIR") != 0)
			builder.directory(new File(p.optionValue("WORKDIR")));
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		List<Object> fileList = p.optionTimes("RETURNSTDOUT") != 0 ? List.of(Map.of("rc", "0", "data", output)) : List.of();
		Map<String, Object> completion = Map.of("rc", String.valueOf(process.waitFor()), "key", "", "fileList", fileList);
		return new STAFResult(STAFResult.Ok, new STAFMarshallingContext(completion).marshall());
	}

	public static void main(String[] args) throws Exception
	{
		STAFResult result = start(new File(args[0]), new File(args[1]));
		if (result.rc != 0)
		{
			System.out.println("Error loading " + args[0] + ", RC: " + result.rc + ", Result: " + result.result);
			System.exit(1);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine())
		{
			String[] words = line.trim().split("\\s+", 3);
			if (words.length < 3)
				continue;
			result = submit("STAF/Client", words[1], words[2]);
			System.out.println("> " + line.trim() + System.lineSeparator() + "RC: " + result.rc);
			System.out.println(result.resultContext);
		}
		stop();
	}
}
