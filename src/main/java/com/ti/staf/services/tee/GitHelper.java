/*
 * Keeps a git clone at <root>/<serviceName>/<repo name>, fetching into it when it exists and
 * cloning it otherwise. It then force-checks out the label and returns the clone's path with
 * forward slashes, which becomes the working directory of later git calls.
 */
package com.ti.staf.services.tee;

import com.ibm.staf.STAFHandle;

import java.io.File;

/** Clones or updates a git repository under the test scripts root and checks out the label. */
public class GitHelper implements TestScriptHelper
{
	private STAFHandle gitHandle;
	private String repository;
	private String serviceName;
	private String testRootDir;
	private AdapterLogger adLogger;

	public GitHelper(STAFHandle gitHandle, String repository, String serviceName, String testRootDir, AdapterLogger adLogger)
	{
		this.gitHandle = gitHandle;
		this.repository = repository;
		this.serviceName = serviceName;
		this.testRootDir = testRootDir;
		this.adLogger = adLogger;
	}

	public String setTestDir(String label) throws Exception
	{
		// Takes the last path part and drops one trailing .git: "/x/scripts.git" gives "scripts",
		// and "/x/repo" stays "repo".
		String repoName = new File(repository).getName().replaceFirst("\\.git$", "");
		File repoDir = new File(testRootDir, serviceName + "/" + repoName);
		String repoPath = repoDir.getAbsolutePath().replaceAll("\\\\", "/");

		// The .git folder marks an earlier clone. --force lets a tag that moved on the remote
		// overwrite the local one.
		if (new File(repoDir, ".git").exists())
		{
			adLogger.logInfo("Updating " + repoPath + " from " + repository);
			ScriptResourceInfo.runCommand(gitHandle, "git fetch --tags --force origin", repoPath);
		}
		else
		{
			adLogger.logInfo("Cloning " + repository + " into " + repoPath);
			repoDir.getParentFile().mkdirs();
			// No work directory is given, because repoPath does not exist until the clone makes
			// it.
			ScriptResourceInfo.runCommand(gitHandle, "git clone \"" + repository + "\" \"" + repoPath + "\"", null);
		}

		// An empty label means the tip of the remote's default branch. -f throws away local edits
		// in the clone so the checkout cannot be refused.
		if (label.isEmpty())
			label = "origin/HEAD";
		adLogger.logInfo("Checking out " + label + " in " + repoPath);
		ScriptResourceInfo.runCommand(gitHandle, "git checkout -f \"" + label + "\"", repoPath);
		return repoPath;
	}
}
