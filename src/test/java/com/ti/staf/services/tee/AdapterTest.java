/*
 * Drives the TEE adapter end to end. setUp rewrites the stub config so scripts land in the JUnit
 * temporary folder, start loads it into the in-process STAFProc, and each test sends TEE requests.
 * The tests then check results, shared variables, resource registrations and files under the temp
 * folder. tearDown calls STAFProc.stop so each test's adapter gets term before the next start.
 * STAFProc's state is static, so these tests cannot share it if they run in parallel.
 */
package com.ti.staf.services.tee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.staf.STAFProc;
import com.ibm.staf.STAFResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test loads the adapter into the STAFProc stand-in from stubs/STAF.cfg and sends it requests as STAF would. */
public class AdapterTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String config;
	/**
	 * A shared sample with two test cases, read relative to the working directory.
	 */
	private String testData = new File("stubs/testdata.xml").getAbsolutePath();

	@Before
	public void setUp() throws Exception
	{
		// Every test starts from this text. Swapping target/scripts puts clones and views made by
		// one test inside that test's own temp folder.
		config = Files.readString(Paths.get("stubs/STAF.cfg")).replace("target/scripts", tmp.getRoot() + "/scripts");
	}

	@After
	public void tearDown()
	{
		// Without stop, the adapter started by this test would never get term, and STAFProc's
		// static service map would still hold it.
		STAFProc.stop();
	}

	private STAFResult start(String cfg) throws Exception
	{
		// A fresh file per call, so one test can start several configs (the init failure test
		// starts two). All of them share the data dir tmp/staf.
		File cfgFile = tmp.newFile();
		Files.writeString(cfgFile.toPath(), cfg);
		return STAFProc.start(cfgFile, new File(tmp.getRoot(), "staf"));
	}

	private STAFResult tee(String request)
	{
		return STAFProc.submit("test", "TEE", request);
	}

	@SuppressWarnings("rawtypes")
	private String run(String request)
	{
		STAFResult res = tee(request);
		// The result text is the assertion message, so a failed request shows the adapter's error.
		assertEquals(res.result, 0, res.rc);
		// The result is a marshalled map. resultsfile names the results file that the tests read
		// next.
		return (String) ((Map) res.resultObj).get("resultsfile");
	}

	private String registration()
	{
		// The key is type TEE plus the local host name, and the value is the capabilities. This
		// gives the registered hardware assets, or null when nothing is registered.
		return STAFProc.resourceTypes.get("TEE " + STAFProc.sharedVars.get("STAF/Config/Machine"));
	}

	@Test
	public void initRegistersWithTheTmcAndTermUnregisters() throws Exception
	{
		// A good init is expected to register EVM from the config's hwassets, write the result
		// stylesheet into the service's tmp folder, add the TMCMON monitor and log through LOG.
		assertEquals(0, start(config).rc);
		assertEquals("EVM", registration());
		assertTrue(new File(tmp.getRoot(), "staf/service/tee/tmp/TEE_result.xsl").exists());
		assertEquals(0, STAFProc.submit("test", "SERVICE", "QUERY SERVICE TMCMON").rc);
		// The test takes the first file in the log dir, so it relies on the adapter writing a
		// single log.
		File log = new File(tmp.getRoot(), "staf/log").listFiles()[0];
		assertTrue(Files.readString(log.toPath()).contains("INFO Registering with TMC"));

		STAFProc.stop();
		// term must delete the registration, and the stub's DELETE removes it from resourceTypes.
		assertTrue(STAFProc.resourceTypes.isEmpty());
	}

	@Test
	public void initRefusesAMissingParmOrTxFile() throws Exception
	{
		// Dropping the hwassets parm, or naming a result tx file that does not exist, must each
		// make init fail with ServiceConfigurationError, which start passes back.
		assertEquals(STAFResult.ServiceConfigurationError, start(config.replace("hwassets=EVM ", "")).rc);
		assertEquals(STAFResult.ServiceConfigurationError, start(config.replace("stubs/result.xsl", "stubs/none.xsl")).rc);
	}

	@Test
	public void pingHelpAndRefusedRequests() throws Exception
	{
		start(config);
		assertEquals("TEE is alive", tee("PING").result);
		assertTrue(tee("HELP").result.contains("RUN <XML test data path> [FORCECOPY]"));
		// An unknown verb is reported in lower case. RUN and SET TEE without their values fail
		// parsing with InvalidRequestString.
		assertEquals("Invalid request: foo", tee("FOO").result);
		assertEquals(STAFResult.InvalidRequestString, tee("RUN").rc);
		assertEquals(STAFResult.InvalidRequestString, tee("SET TEE").rc);
	}

	@Test
	public void setHwAssetsReregisters() throws Exception
	{
		start(config);
		assertEquals(0, tee("SET TEE HWASSETS EVM2").rc);
		assertEquals("EVM2", registration());
		// Quotes carry a value with a space as one option value, and the registration must follow
		// each change.
		assertEquals(0, tee("SET TEE HWASSETS \"EVM 3\"").rc);
		assertEquals("EVM 3", registration());
	}

	@Test
	public void runReportsEachTestCase() throws Exception
	{
		start(config);
		String results = Files.readString(Paths.get(run("RUN " + testData)));
		// split gives one more piece than there are matches unless a match ends the text. So
		// length - 1 counts the two <rc>0</rc> and the two timestamps.
		assertTrue(results, results.contains("<results testcases=\"2\">"));
		assertEquals(2, results.split("<rc>0</rc>").length - 1);
		assertEquals(2, results.split("<timestamp>20").length - 1);
		assertTrue(results.contains("hello from the TEE"));
		// The tx_ prefix, added by getOutFile, shows that the request went through the XSLT
		// transform before being stored in this shared var.
		assertTrue(STAFProc.sharedVars.get("TEE/STAF/TEE/inFile").contains("/tx_TEE_req_"));
	}

	@Test
	public void resultPathRunsTheFirstCommandAndHandsBackItsFile() throws Exception
	{
		start(config);
		File resultFile = new File(tmp.getRoot(), "out.xml");
		File data = tmp.newFile("data.xml");
		// The only command writes <results/> into resultFile. The < and > are escaped because the
		// command sits inside XML.
		Files.writeString(data.toPath(), "<testdata><testplan_id><command><execute>PROCESS</execute><params>START SHELL COMMAND " +
				"\"echo '&lt;results/&gt;' &gt; " + resultFile + "\" WAIT</params></command></testplan_id></testdata>");
		assertEquals(0, tee("SET TEE RESULTPATH " + resultFile).rc);
		// With RESULTPATH set, the file written by the command is expected to be taken as the
		// results, giving zero test cases.
		assertTrue(Files.readString(Paths.get(run("RUN " + data))).contains("<results testcases=\"0\"/>"));

		assertEquals(0, tee("SET TEE RESULTPATH none").rc);
		// none switches back to the adapter's own results file, run through the XSLT result tx,
		// hence the tx_ name.
		assertTrue(run("RUN " + testData).endsWith("/tx_TEE_results.xml"));
	}

	@Test
	public void scriptAndNoneTxTypes() throws Exception
	{
		start(config);
		// A script path that does not exist is refused with DoesNotExist.
		assertEquals(STAFResult.DoesNotExist, tee("SET TEE TXTYPE script REQUESTTXPATH " + tmp.getRoot() + "/none.sh").rc);
		File script = tmp.newFile("tx.sh");
		// ScriptResourceInfo.transform passes the input and output paths as $1 and $2. This script
		// rewrites the greeting into the output.
		Files.writeString(script.toPath(), "sed 's/the TEE/a script/' \"$1\" > \"$2\"\n");
		assertEquals(0, tee("SET TEE TXTYPE script REQUESTTXPATH " + script + " RESULTTXPATH " + script).rc);
		assertTrue(Files.readString(Paths.get(run("RUN " + testData))).contains("hello from a script"));

		Files.writeString(script.toPath(), "exit 3\n");
		// Exit code 3 makes runCommand throw, and the test expects the adapter to turn that into
		// JavaError.
		assertEquals(STAFResult.JavaError, tee("RUN " + testData).rc);

		assertEquals(0, tee("SET TEE TXTYPE none REQUESTTXPATH " + script).rc);
		// TXTYPE none uses ResourceInfo, whose transform returns its input unchanged, so the
		// results keep their name without tx_.
		assertTrue(run("RUN " + testData).endsWith("/TEE_results.xml"));
	}

	private void git(File dir, String... args) throws Exception
	{
		// Prepends a throwaway identity so commits work where git has no user set. For example,
		// "tag v1" runs as git -c user.name=t -c user.email=t@t tag v1 in dir, and the command
		// must exit 0.
		String[] command = new String[args.length + 5];
		System.arraycopy(new String[] {"git", "-c", "user.name=t", "-c", "user.email=t@t"}, 0, command, 0, 5);
		System.arraycopy(args, 0, command, 5, args.length);
		assertEquals(0, new ProcessBuilder(command).directory(dir).inheritIO().start().waitFor());
	}

	@Test
	public void gitTestScriptsAreClonedAndUpdated() throws Exception
	{
		// The .git suffix is stripped by GitHelper, so the clone lands in a folder named scripts.
		File repo = tmp.newFolder("scripts.git");
		git(repo, "init", "-q");
		for (String version : new String[] {"v1", "v2"})
		{
			Files.writeString(new File(repo, "test.sh").toPath(), version);
			git(repo, "add", "test.sh");
			git(repo, "commit", "-q", "-m", version);
			git(repo, "tag", version);
		}
		start(config);
		// The test expects the trailing /v1 to be taken as the label. The repository is cloned
		// into <root>/scripts/TEE/scripts and checked out at v1.
		STAFProc.sharedVars.put("TEE/auto/TEE/test_scripts_root", "git://file://" + repo + "/v1");
		run("RUN " + testData);
		// After RUN, the adapter replaces the var with the checkout directory.
		String scriptsDir = STAFProc.sharedVars.get("TEE/auto/TEE/test_scripts_root");
		assertEquals(tmp.getRoot() + "/scripts/TEE/scripts", scriptsDir);
		assertEquals("v1", Files.readString(Paths.get(scriptsDir, "test.sh")));

		// With no label, the same clone is fetched and origin/HEAD is checked out. That is the
		// branch tip, committed as v2.
		STAFProc.sharedVars.put("TEE/auto/TEE/test_scripts_root", "git://file://" + repo);
		run("RUN " + testData);
		assertEquals("v2", Files.readString(Paths.get(scriptsDir, "test.sh")));
	}

	@Test
	public void swAssetsAreCopiedOnceOrWithForceCopy() throws Exception
	{
		File tmcTools = tmp.newFolder("tmc", "sw_assets", "tools");
		File cacheTools = new File(tmp.getRoot(), "staf/service/tee/user/sw_assets/tools");
		// "/" followed by the path of tmcTools relative to the working directory. The test expects
		// the adapter to find the files through this form.
		String tmcPath = "/" + Paths.get("").toAbsolutePath().relativize(tmcTools.toPath());
		Files.writeString(new File(tmcTools, "b.bin").toPath(), "1");
		start(config);
		String[] requests = {"RUN " + testData, "RUN " + testData, "RUN " + testData + " FORCECOPY"};
		for (int i = 0; i < requests.length; i++)
		{
			Files.writeString(new File(tmcTools, "a.bin").toPath(), String.valueOf(i));
			// Both vars are reset each round because the adapter rewrites them to the cache paths
			// checked after the loop.
			STAFProc.sharedVars.put("TEE/auto/sw_assets/tools/a.bin", tmcPath + "/a.bin");
			STAFProc.sharedVars.put("TEE/auto/sw_assets/tools/b.bin", tmcPath + "/b.bin");
			run(requests[i]);
			// a.bin holds 0, 1 and then 2, but the cache keeps 0 until FORCECOPY on the third RUN
			// makes the adapter copy again.
			assertEquals(i == 2 ? "2" : "0", Files.readString(new File(cacheTools, "a.bin").toPath()));
		}
		assertEquals(cacheTools + "/a.bin", STAFProc.sharedVars.get("TEE/auto/sw_assets/tools/a.bin"));
		assertEquals(cacheTools + "/b.bin", STAFProc.sharedVars.get("TEE/auto/sw_assets/tools/b.bin"));
		// b.bin never changes, so its copy stays "1" whether or not it was copied again.
		assertEquals("1", Files.readString(new File(cacheTools, "b.bin").toPath()));
	}

	@Test
	public void clearCaseViewIsMadeThenReused() throws Exception
	{
		start(config);
		for (int i = 0; i < 2; i++)
		{
			// Reset each round because RUN replaces the var. The second RUN finds the view with
			// lsview and skips mkview.
			STAFProc.sharedVars.put("TEE/auto/TEE/test_scripts_root", "clearcase://MY_LABEL");
			run("RUN " + testData);
		}
		String view = STAFProc.sharedVars.get("TEE/auto/TEE/test_scripts_root");
		// The tag is TEE_automation_teeadapter_ plus the host name with non-word characters
		// replaced. For example, host my-pc.lan gives TEE_automation_teeadapter_my_pc_lan.
		assertEquals(tmp.getRoot() + "/scripts/TEE_automation_teeadapter_" + STAFProc.sharedVars.get("STAF/Config/Machine").replaceAll("\\W", "_"), view);
		// The test expects the view directory to hold config_spec with the label rule written by
		// ClearCaseHelper.
		assertTrue(Files.readString(Paths.get(view, "config_spec")).contains("element * MY_LABEL"));
	}
}
