/*
 * Starts a child process either directly or through the impersonation wrapper, depending on
 * whether impersonation is enabled. With impersonation on, the target Unix user is taken from the
 * caller or resolved from the project key and auth context. Directory ACLs are then set for that
 * user and the studio, and a WrapperIsolatedProcess is started. Otherwise a RegularProcess is
 * started with no ACL changes. The shorter launch overloads pass null for the logged command and
 * the user. launchWithIntercomDir keeps the wrapper's config and pipes in a separate temporary
 * directory and returns a cleanup action that the caller must run.
 */
package com.daltetra.dip.security.process;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * This class is responsible for launching different types of processes depending on the security settings.
 * It does NOT apply any security policies and is therefore INSECURE.
 */
@Service
public class InsecureProcessesLaunchService {

	/**
	 * Decides whether impersonation is on and which Unix user a project and auth context map to.
	 */
	@Autowired
	private IImpersonationResolverService impersonationService;

	/**
	 * With no explicit user, the target user is always resolved when impersonation is enabled.
	 */
	public IsolableProcess launch(AuthCtx authCtx, String contextProjectKey, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, File processRunDir, ProcessBuilder pb) throws DKUSecurityException, IOException, InterruptedException {
		return launch(authCtx, contextProjectKey, cgrouppableProcessType, processRunDir, pb, null, null);
	}

	public IsolableProcess launch(AuthCtx authCtx, String contextProjectKey, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, File processRunDir, ProcessBuilder pb, @Nullable String commandToLog) throws DKUSecurityException, IOException, InterruptedException {
		return launch(authCtx, contextProjectKey, cgrouppableProcessType, processRunDir, pb, commandToLog, null);
	}

	public IsolableProcess launch(AuthCtx authCtx, String contextProjectKey, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, File processRunDir, ProcessBuilder pb, @Nullable String commandToLog, @Nullable String userToImpersonate) throws DKUSecurityException, IOException, InterruptedException {
		if (impersonationService.isEnabled()) {
			// A null, empty or whitespace-only user counts as not given and is replaced by the
			// resolved target user.
			if (StringUtils.isBlank(userToImpersonate)) {
				userToImpersonate = impersonationService.getTargetUser(contextProjectKey, authCtx).unixUser;
			}

			FilesystemACLHandler aclHandler = new FilesystemACLHandler();
			logger.info("Setting exclusive access on " + processRunDir);
			// The ACLs must be set before the wrapper starts, because the run directory is also
			// passed as the intercom directory where config.json and the pipes live.
			aclHandler.setExclusiveAndStudioFullAccessOnDirectory(processRunDir, userToImpersonate);

			// The first command element becomes the executable path, while the full list,
			// including that element, is still sent as arguments. An empty command list fails here
			// with an IndexOutOfBoundsException.
			WrapperIsolatedProcess wip = new WrapperIsolatedProcess(pb.command().get(0), pb, commandToLog, userToImpersonate, processRunDir, processRunDir, cgrouppableProcessType, authCtx, contextProjectKey);
			wip.start();
			return wip;
		} else {
			// Without impersonation, ACLs are left untouched and the run directory is only the
			// working directory.
			RegularProcess rp = new RegularProcess(pb, processRunDir, cgrouppableProcessType, authCtx, contextProjectKey);
			rp.start();
			return rp;
		}
	}

	/**
	 * Same as launch(), but creates a separate directory that is not the working directory in order to hold the pipes and the intercom protocol.
	 */
	public Pair<IsolableProcess, Runnable> launchWithIntercomDir(
			AuthCtx authCtx, 
			String contextProjectKey,
			GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, 
			File processRunDir, 
			ProcessBuilder pb, 
			@Nullable String commandToLog,
			@Nullable String userToImpersonate) throws DKUSecurityException, IOException, InterruptedException {
		if (impersonationService.isEnabled()) {
			if (StringUtils.isBlank(userToImpersonate)) {
				userToImpersonate = impersonationService.getTargetUser(contextProjectKey, authCtx).unixUser;
			}

			FilesystemACLHandler aclHandler = new FilesystemACLHandler();
			// Each call gets a fresh directory whose name starts with the project key.
			AutoDelete intercomDir = getTemporaryIntercomDirectory(aclHandler, contextProjectKey);
			try {

				logger.info("Setting exclusive access on process pipes directory " + intercomDir);
				// The pipes directory gets exclusive access for the target user and the studio.
				// The working directory only receives an extra grant for that user.
				aclHandler.setExclusiveAndStudioFullAccessOnDirectory(intercomDir, userToImpersonate);
				logger.info("Granting access on process working directory " + processRunDir + " to " + userToImpersonate);
				aclHandler.grantAdditionalFullAccess(processRunDir, userToImpersonate);

				WrapperIsolatedProcess wip = new WrapperIsolatedProcess(pb.command().get(0), pb, commandToLog, userToImpersonate, intercomDir, processRunDir, cgrouppableProcessType, authCtx, contextProjectKey);
				wip.start();
				// Success leaves the intercom directory on disk. Running the returned Runnable
				// closes the AutoDelete, and the caller must do this once the process is done.
				return new Pair<>(wip, intercomDir::close);
			} catch (Exception e) {
				// Any failure after the directory exists, such as an ACL error or a failed wrapper
				// start, closes it before the exception is rethrown.
				intercomDir.close();
				throw e;
			}
		} else {
			RegularProcess rp = new RegularProcess(pb, processRunDir, cgrouppableProcessType, authCtx, contextProjectKey);
			rp.start();
			// A no-op cleanup keeps the return shape the same when no intercom directory was made.
			return new Pair<>(rp, () -> {});
		}
	}

	/**
	 * Ensures the shared uif-tmp parent exists and is made world-traversable only, then creates a
	 * uniquely named child under it. Setup failures surface as RuntimeException, while a failure
	 * to create the child stays an IOException.
	 */
	private AutoDelete getTemporaryIntercomDirectory(FilesystemACLHandler aclHandler, String prefix) throws IOException {
		File intercomFile = ApplicationConfigurator.getFile("uif-tmp");
		try {
			DKUFileUtils.mkdirs(intercomFile);
			aclHandler.ensureWorldTraversableOnly(intercomFile);
		} catch (IOException e) {
			throw new RuntimeException("Failed to create intercom directory", e);
		}
		return new AutoDelete(Files.createTempDirectory(intercomFile.toPath(), prefix).toFile());
	}

	private static final Logger logger = Logger.getLogger("dku.security.process");
}
