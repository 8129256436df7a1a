package com.daltetra.dip.transactions.git.cli;

import static com.daltetra.dip.security.UrlRedactionUtils.sanitizeHttpUrls;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO.GitEnforcedConfigurationRule;
import com.daltetra.dip.dao.GeneralSettingsDAO.GitSettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.transport.URIish;

/**
 * Decides whether Git may be used with a remote URL, from the enforced rules in the general
 * settings and, for local paths, from their location on disk.
 */
public class GitConfigurationRulesHelper {
	/**
	 * Checks the remote URL against the Git configuration rules, and forbids local repositories within DIP_HOME
	 *
	 * @return null if the URL points to an explicitly allowed local repository, the matching GitEnforcedConfigurationRule otherwise
	 */
	@Nullable
	public static GitEnforcedConfigurationRule getMatchingRuleOrThrow(AuthCtx authCtx, String remoteURL, File workDirIfUsed, List<File> allowedLocalRepositories) throws UnauthorizedException, CodedException{
		if(StringUtils.isBlank(remoteURL)){
			throw new UnauthorizedException("Remote URL is blank, cannot check against authorized remotes","git-usage-denied");
		}

		// Set only when a ~ path was resolved, so the rule that supplied the home directory is
		// also the rule returned.
		GitEnforcedConfigurationRule matchingRuleIfLocalProject = null;

		try{
			URIish uri = new URIish(remoteURL);
			// Handles file: URLs and plain paths with neither scheme nor host. Remote URLs only go
			// through rule matching.
			if("file".equals(uri.getScheme()) || (uri.getScheme() == null && uri.getHost() == null)){
				String projectPath = uri.getPath();

				// tildes are not expanded by new File(), so expand ~ to the home directory
				if(projectPath.startsWith("~")){

					// only ~ and ~/ are supported, not ~user
					if(projectPath.equals("~") || projectPath.startsWith("~/")) {
						// get appropriate rule
						matchingRuleIfLocalProject = getMatchingRuleOrThrow(authCtx, remoteURL);

						// getMatchingRuleOrThrow throws when no rule applies, so the rule is
						// non-null here. Its alternateHomeDir takes precedence over HOME.
						String matchedHomeDirectory = StringUtils.isNotBlank(matchingRuleIfLocalProject.alternateHomeDir) ? matchingRuleIfLocalProject.alternateHomeDir : System.getenv("HOME");

						if(StringUtils.isBlank(matchedHomeDirectory)){
							throw new UnauthorizedException("Cannot resolve the home directory for a local Git repository","git-usage-denied");
						}

						// For example, ~/repos/a with home /home/u becomes /home/u/repos/a.
						projectPath = matchedHomeDirectory + projectPath.substring(1);
					} else {
						throw new UnauthorizedException("Use an absolute path for local Git repositories with a named user","git-usage-denied");
					}
				}

				// Check if it's allowed to use this project path
				File projectFile = new File(projectPath);
				// Without workDirIfUsed, a relative path resolves against the process working
				// directory.
				if(!projectFile.isAbsolute() && workDirIfUsed != null){
					projectFile = new File(workDirIfUsed, projectPath);
				}
				// The canonical form resolves ".." and symbolic links, so the allowed-list and
				// DIP_HOME checks compare real locations.
				File canonicalProjectFile = projectFile.getCanonicalFile();

				// local repositories explicitly allowed for internal operations
				for(File authorizedProjectPath : allowedLocalRepositories){
					if(canonicalProjectFile.equals(authorizedProjectPath.getCanonicalFile())){
						logger.info("Allowing local repository " + canonicalProjectFile + " for an internal DSS operation");
						// These repositories skip both the DIP_HOME check and rule matching.
						return null;
					}
				}

				// Checks every location Git may resolve for a local path. For example, /data/r
				// gives /data/r, /data/r/.git, /data/r.git and /data/r.git/.git, and each of them
				// is kept out of DIP_HOME.
				File projectPathWithNewDirectory = new File(projectFile.getPath() + ".git");
				for(File toCheck: List.of(projectFile, new File(projectFile,".git"), projectPathWithNewDirectory, new File(projectPathWithNewDirectory,".git"))){
					File toCheckCanonical = toCheck.getCanonicalFile();

					if(DKUFileUtils.isWithinOrSameFollowLinks(ApplicationConfigurator.getBaseFolderF(), toCheckCanonical)){
						throw new CodedException(GitCodes.ERR_GIT_DSS_REPOSITORY_ACCESS_FORBIDDEN, "Access to local Git repositories is forbidden within DIP_HOME");
					}

					// A .git file can send Git to another directory that the checks above never
					// saw, so any regular file is refused.
					if(toCheckCanonical.isFile()){
						throw new UnauthorizedException("Local Git repository pointer files are not permitted","git-usage-denied");
					}
				}
			}
		}catch(URISyntaxException | IOException e){
			throw new UnauthorizedException("Cannot resolve Git repository URL: " + sanitizeHttpUrls(remoteURL),"git-usage-denied");
		}

		// reuse the rule matched for a home-relative path, otherwise match by URL
		return matchingRuleIfLocalProject != null ? matchingRuleIfLocalProject : getMatchingRuleOrThrow(authCtx, remoteURL);
	}

	/**
	 * Unlike #getMatchingRuleOrThrow(AuthCtx, String, File, List<File>), does not check local directories
	 * @throws UnauthorizedException when no rule matches the user and the given remoteURL, or when the matching rule forbids Git
	 */
	public static GitEnforcedConfigurationRule getMatchingRuleOrThrow(AuthCtx authCtx, String remoteURL) throws UnauthorizedException{
		GitSettings gitSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().git;

		// In legacy mode the first rule whose group matches decides, even when its whitelist
		// rejects the URL. Otherwise a rule whose whitelist does not match is skipped and later
		// rules are tried.
		if(DKUApp.getParams().getBoolParam("dku.git.security.legacyGroupBasedOnlyRulesMatching", false)){

			// legacy mode: the first rule matching the user's groups is used
			GitEnforcedConfigurationRule legacyRuleToUse = null;

			for(GitEnforcedConfigurationRule rule : gitSettings.enforcedConfigurationRules){
				// a rule without a group applies to everyone
				if(StringUtils.isBlank(rule.groupName)){
					legacyRuleToUse = rule;
					break;
				}

				// rule matches the user
				if(authCtx.isGroupsAware() && authCtx.getGroupsIfRelevant().contains(rule.groupName)){
					legacyRuleToUse = rule;
					break;
				}
			}

			// the first matching rule decides
			if(legacyRuleToUse != null){
				if(legacyRuleToUse.allowGit){
					// A null whitelist, or one containing "*", allows any URL.
					if(legacyRuleToUse.remoteWhitelist != null && !legacyRuleToUse.remoteWhitelist.contains("*")){

						// check if the URL is allowed
						for(String regexToCheck : legacyRuleToUse.remoteWhitelist){
							if(remoteURL.matches(regexToCheck)){
								return legacyRuleToUse;
							}
						}

						throw new UnauthorizedException("Usage of this remote Git URL is not allowed by remote whitelist remoteURL=" + sanitizeHttpUrls(remoteURL),"git-usage-denied");
					}else{

						// if the top-most rule that matches the user has allowGit and lacks any restriction, allow Git usage no matter the URL
						return legacyRuleToUse;
					}
				}else{
					throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier(),"git-usage-denied");
				}
			}

			logger.warn("Rules:" + JSON.log(gitSettings));
			throw new UnauthorizedException("No Git configuration group rule matched for " + authCtx + ", Git access denied","git-usage-denied");

		}else{
			// Rules are evaluated in list order.
			for(GitEnforcedConfigurationRule rule : gitSettings.enforcedConfigurationRules){

				// a rule applies if it has no group, or if the user belongs to its group
				boolean ruleAllowsTheUser = false;

				// global, no groupname
				if(StringUtils.isBlank(rule.groupName)){
					ruleAllowsTheUser = true;
				}

				// the user has the rule's group
				if(authCtx.isGroupsAware() && authCtx.getGroupsIfRelevant().contains(rule.groupName)){
					ruleAllowsTheUser = true;
				}

				if(ruleAllowsTheUser){
					// restricted whitelist: the rule only applies to matching URLs
					if(rule.remoteWhitelist != null && !rule.remoteWhitelist.contains("*")){
						// return the rule if a regex matches the remote, unless it forbids Git
						for(String regexToCheck : rule.remoteWhitelist){
							if(remoteURL.matches(regexToCheck)){
								// A rule that matches both user and URL but forbids Git denies at
								// once, and rules below it are not consulted.
								if(rule.allowGit){
									return rule;
								} else {
									throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier() + ", remoteURL=" + sanitizeHttpUrls(remoteURL),"git-usage-denied");
								}
							}
						}

					}else{
						if(rule.allowGit){
							return rule;
						} else {
							throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier() + ", remoteURL=" + sanitizeHttpUrls(remoteURL),"git-usage-denied");
						}
					}
				}
			}
		}

		logger.warn("Rules:" + JSON.log(gitSettings));
		// Also reached when the rule list is empty.
		throw new UnauthorizedException("No Git configuration group rule matched for auth=" + authCtx + ", remoteURL=" + sanitizeHttpUrls(remoteURL) + ", Git access denied","git-usage-denied");
	}

	/**
	 * Blank URLs are refused, and local paths skip the rule check entirely. Any other URL must be
	 * accepted by a configured rule, otherwise this throws.
	 */
	static void checkIfGitRemoteUrlMatchesWhitelist(AuthCtx authCtx, String url) throws UnauthorizedException {
		if (StringUtils.isBlank(url)) {
			throw new UnauthorizedException("Remote URL is blank, cannot check against authorized remotes", "git-usage-denied");
		}

		// Only these two prefixes count as local. A relative path or a Windows drive path still
		// goes through the rules.
		if (url.startsWith("/") || url.startsWith("file://")) {
			logger.info("Url '" + url + "' is local, not checking if access to the remote git is allowed for the user");
			return;
		} else {
			// Throws an UnauthorizedException if the rule does not allow Git access for this remote
			getMatchingRuleOrThrow(authCtx, url);
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.git.security");

}
