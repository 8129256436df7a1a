/*
 * Runs a command as another Unix user through an external wrapper script started with sudo. start
 * writes the command, arguments, environment, users, directories and cgroup targets as JSON into
 * config.json in the intercom directory. It then launches the wrapper, either via root sudo with
 * the config's SHA-256 or via sudo to the target user. Finally it reads a zero-terminated JSON
 * reply holding the wrapper pid, the child pid and the paths of the child's stdin, stdout and
 * stderr pipes. Those paths are opened as this object's streams, and kill requests are single
 * bytes written to the wrapper's own stdin. start must complete before any stream, pid, kill or
 * waitFor call.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.processes.AbstractCGroupHelper;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class WrapperIsolatedProcess implements IsolableProcess {

	private String command;
	private File intercomDir;
	private File workDir;
	private ProcessBuilder def;
	private String commandToLog;
	private String runAsUser;

	/**
	 * Maps a channel name to the pipe path from the wrapper reply. It is null until start has read
	 * that reply.
	 */
	private Map<String,String> pipes;
	private Process wrapperProcess;
	/**
	 * The pid value from the wrapper reply, returned by getWorkingPid.
	 */
	private int pid;
	private int childPid;

	private FileOutputStream childStdin;
	private FileInputStream childStdout;
	private FileInputStream childStderr;
	/**
	 * Fixed at construction from the mus ini section; it decides which sudo command line start
	 * builds.
	 */
	private final MUSExecutionHandlingMode mode;
	private final File execWrapper;

	private final GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType;
	private final AuthCtx authCtx;
	private final String contextProjectKey;

	/**
	 * Drains the wrapper's stderr into the log at INFO level; waitFor joins it.
	 */
	Thread wrapperErr;
	/**
	 * Serialized with JSON.pretty into config.json, and its field names become the JSON keys.
	 */
	static class WrapperConfigFile {
		public String path;
		public List<String> args = new ArrayList<>();
		public List<String> chan = new ArrayList<>();
		public String command_to_log;
		public String user;
		public String dss_user;
		public String intercom_dir;
		public String work_dir;
		@Deprecated
		public String dir;
		public Map<String,String> env = new HashMap<>();

		public String cgroupsHierarchiesRoot;
		/**
		 * Filled only when a cgroup type is set and that helper is enabled; otherwise it stays an
		 * empty set.
		 */
		public Set<String> cgroupPaths = new HashSet<>();
	}

	private static Logger logger = Logger.getLogger("dku.security.process");

	/**
	 * The mode in which execwrapper.sh will be called
	 * EXECWRAPPER: DSS will call `sudo -n execwrapper.sh execute -s <sha256> /path/to/config.json`
	 * DIRECT_SUDO: DSS will call `sudo -u <user> -n execwrapper.sh execute /path/to/config.json`
	 * */
	public enum MUSExecutionHandlingMode {
		EXECWRAPPER, DIRECT_SUDO
	}

	/**
	 * Returns the bytes before the first 0 found within the first 8192 bytes read. End of
	 * stream before a 0, or no 0 in those bytes, throws EOFException.
	 */
	private byte[] readUntil0(InputStream is) throws IOException {
		byte[] buf = new byte[8192];

		// The wrapper's stdout is read byte by byte and left open. Later commands go through
		// its stdin.
		for (int i = 0; i < buf.length; i++) {
			int b = is.read();
			if (b < 0) {
				throw new EOFException();
			}
			if (b == 0) {
				// For a stream of bytes a, b, 0, the zero is seen at i = 2 and the result holds a
				// and b. At most 8191 data bytes fit before the limit is hit.
				return Arrays.copyOfRange(buf, 0, i);
			}
			buf[i] = (byte) b;
		}

		throw new EOFException("No 0 seen");
	}

	public WrapperIsolatedProcess(String command,
			ProcessBuilder def,
			String commandToLog,
			String runAsUser,
			File intercomDir,
			File workDir,
			GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType,
			AuthCtx authCtx,
			String contextProjectKey) {
		this.command = command;
		this.def = def;
		this.commandToLog = commandToLog;
		this.runAsUser = runAsUser;
		this.intercomDir = intercomDir;
		this.workDir = workDir;
		// valueOf throws IllegalArgumentException for a value that is not an enum name, so a
		// mistyped setting makes construction fail.
		this.mode = MUSExecutionHandlingMode.valueOf(
				ApplicationConfigurator.getIniValue("mus", "execution_handling_mode", "EXECWRAPPER"));
		String location = ApplicationConfigurator.getIniValue("mus", "exec_wrapper_location");
		if (location != null) {
			execWrapper = new File(location);
		} else {
			// Without an explicit location, execwrapper.sh is taken from the application's
			// security directory.
			execWrapper = new File(ApplicationConfigurator.getFile("security"), "execwrapper.sh");
		}
		this.cgrouppableProcessType = cgrouppableProcessType;
		this.authCtx = authCtx;
		this.contextProjectKey = contextProjectKey;
	}

	static class PidAndPipes {
		public int pid;
		public Map<String, String> pipes;
		public int childPid;
	}

	public void start() throws IOException {
		// This parameter forbids every impersonated launch and is checked before any config or
		// cgroup is created.
		if (DKUApp.getParams().getBoolParam("dku.security.preventLocalProcessImpersonation", false)) {
			throw new IOException("Execution of this command (" + command + ") has been forbidden by your administrator");
		}
		WrapperConfigFile wcf = new WrapperConfigFile();
		wcf.path = command;
		wcf.command_to_log = commandToLog;
		// The argument list keeps the executable as its first element, just as in the builder.
		wcf.args = def.command();
		wcf.chan = Lists.newArrayList("stdin", "stdout", "stderr");
		wcf.user = runAsUser;
		wcf.dss_user = UserImpersonationUtils.getDSSUser();
		wcf.intercom_dir = intercomDir.getAbsolutePath();
		wcf.work_dir = workDir.getAbsolutePath();
		wcf.dir = wcf.work_dir; // Deprecated field, kept in sync with work_dir
		wcf.env = def.environment();

		// The cgroups are created and given their rules before the wrapper is launched, so the
		// paths written into the config already exist.
		if (this.cgrouppableProcessType != null) {
			AbstractCGroupHelper cgroupsHelper = AbstractCGroupHelper.getCGroupHelper(this.authCtx, this.contextProjectKey, this.cgrouppableProcessType);
			if (cgroupsHelper.isEnabled()) {
				wcf.cgroupsHierarchiesRoot = cgroupsHelper.getHierarchiesMountPoint();
				wcf.cgroupPaths = cgroupsHelper.getTargetCGroups();
				cgroupsHelper.createCGroups(wcf.cgroupPaths);
				cgroupsHelper.applyRulesToUsedCGroups(wcf.cgroupPaths);
			}
		}

		File wcfFile = new File(intercomDir, "config.json");

        String wcfFileData = JSON.pretty(wcf);
        // The hash covers the same UTF-8 bytes that are written to the file, and it is passed to
        // the wrapper only in EXECWRAPPER mode.
        String wcfFileSha256 = DigestUtils.sha256Hex(wcfFileData.getBytes(StandardCharsets.UTF_8));
		DKUFileUtils.writeFileUTF8(wcfFile, wcfFileData);
		logger.info("Written config to " + wcfFile + " expected SHA256: " + wcfFileSha256);

		ProcessBuilder wrapper;
		switch (mode) {
		case EXECWRAPPER:
			//Execute the wrapper using custom sudo if provided
			List<String> args = null;
			String customSudo = ApplicationConfigurator.getIniValue("mus", "custom_root_sudo");
			if (customSudo != null) {
				// A custom prefix is a JSON list of strings that replaces sudo -n; the wrapper
				// arguments are then appended to it.
				args = JSON.parse(customSudo, JSON.StringList.class);
			} else {
				args = Lists.newArrayList("sudo", "-n");
			}
			args.addAll(Lists.newArrayList(execWrapper.getAbsolutePath(), "execute", "-s", wcfFileSha256, wcfFile.getAbsolutePath()));
			wrapper = new ProcessBuilder(args);
			break;
		case DIRECT_SUDO:
			customSudo = ApplicationConfigurator.getIniValue("mus", "exec_custom_direct_sudo");
			if (customSudo != null) {
				args = JSON.parse(customSudo, JSON.StringList.class);
				for (int i = 0; i < args.size(); i++) {
					// Each element has every %{USER} replaced by the target user, so
					// ["sudo","-u","%{USER}"] with user u1 becomes ["sudo","-u","u1"].
					args.set(i, args.get(i).replace("%{USER}", runAsUser));
				}
			} else {
				args = Lists.newArrayList("sudo", "-u", runAsUser, "-n");
			}
			// In this mode the config path follows execute directly, with no -s or hash.
			args.addAll(Lists.newArrayList(execWrapper.getAbsolutePath(), "execute", wcfFile.getAbsolutePath()));
			wrapper = new ProcessBuilder(args);
			break;
		default:
			throw new Error("unreachable");
		}

		logger.info("Starting wrapper: " + JSON.log(wrapper.command()));
		wrapperProcess = wrapper.start();
		// Stays false until all pipes are open, so the finally block cleans up only when a step
		// after launch threw.
		boolean started = false;
		try {
			wrapperErr = new DKUtils.LoggingStreamEater(wrapperProcess.getErrorStream(), Level.INFO, "wrapper-stderr");
			wrapperErr.start();

			DKUtils.unsafeSleep(100);

			// This regime of reading the pipes is a bit dangerous
			logger.info("Reading pids and pipes from wrapper");
			// Blocks until the wrapper writes a 0 byte. Closing the stream first, or sending more
			// than 8191 bytes without a 0, raises EOFException.
			byte[] data = readUntil0(wrapperProcess.getInputStream());
			if (logger.isTraceEnabled()) {
				logger.trace(
						"Pipes read as bytes: " + data.length);
				logger.trace("Pipes read as bytes: " +
						new String(data, "utf8"));
			}
			// The reply must parse into pid, pipes and childPid; if pipes is missing, the
			// containsKey calls below fail.
			PidAndPipes pip = (PidAndPipes)JSON.parse(new ByteArrayInputStream(data), PidAndPipes.class);
			this.pid = pip.pid;
			this.pipes = pip.pipes;
			this.childPid = pip.childPid;
			logger.info("Data read from wrapper: " + JSON.log(pip));

			// Only channels present in the reply are opened, so a missing one leaves its stream
			// null.
			if (pipes.containsKey("stdin")) {
				childStdin = new FileOutputStream(new File(pipes.get("stdin")));
			}
			if (pipes.containsKey("stdout")) {
				childStdout = new FileInputStream(new File(pipes.get("stdout")));
			}
			if (pipes.containsKey("stderr")) {
				childStderr = new FileInputStream(new File(pipes.get("stderr")));
			}
			started = true;
		} finally {
			// Closes whichever child streams were opened and destroys the wrapper, so a failed
			// start leaves no running wrapper behind.
			if (!started) {
				IOUtils.closeQuietly(childStdin);
				IOUtils.closeQuietly(childStdout);
				IOUtils.closeQuietly(childStderr);
				wrapperProcess.destroy();
			}
		}
	}

	/**
	 * Kill requests go to the wrapper's stdin rather than straight to the child, and the wrapper
	 * acts on the byte it receives.
	 */
	private void sendCommandToWrappedProcess(byte[] b) throws IOException {
		wrapperProcess.getOutputStream().write(b);
		wrapperProcess.getOutputStream().flush();
	}

	public void niceKill() throws IOException {
		sendCommandToWrappedProcess(new byte[] {2});
	}

	public void evilKill() throws IOException {
		sendCommandToWrappedProcess(new byte[] {9});
	}

	public void evilKillTree() throws IOException {
		throw new NotImplementedException("Kill process tree not implemented on isolated processes");
	}

	public void evilKillWholeTree() throws IOException {
		throw new NotImplementedException("Kill whole process tree not implemented on isolated processes");
	}

	public void niceThenEvilKill() throws IOException {
		sendCommandToWrappedProcess(new byte[] {11});
	}

	public int getWorkingPid() {
		return pid;
	}

	@Override
	public int getPidIfAvailable() {
		// PID of the wrapped child process, as reported by the wrapper
		return childPid;
	}

	public int waitFor() throws InterruptedException {
		// The returned exit status is the wrapper's. Joining the stderr thread afterwards means
		// its logging has finished before the method returns.
		int ret = wrapperProcess.waitFor();
		wrapperErr.join();
		return ret;
	}

	public OutputStream getOutputStream() throws IOException {
		// Null if the wrapper reported no stdin pipe; the same holds for the two input streams
		// below.
		return childStdin;
	}

	public InputStream getInputStream() throws IOException {
		return childStdout;
	}

	public InputStream getErrorStream() throws IOException {
		return childStderr;
	}
}
