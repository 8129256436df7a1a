/*
 * Decides whether an authentication context may use a Git remote by scanning the enforced
 * configuration rules from the general settings in order and acting on the first rule whose group
 * applies. checkIfGitRemoteURLAllowed skips local paths and hands every other URL to
 * getMatchingRuleOrThrow, which either returns the deciding rule or throws UnauthorizedException
 * with code "git-usage-denied". A boolean application parameter picks the matching mode. In legacy
 * mode the first group match is final. In the default mode the scan moves on past a group-matching
 * rule whose whitelist rejects the URL.
 */
package com.daltetra.dip.transactions.git.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;

public class GitConfigurationRulesHelper {

    static void checkIfGitRemoteURLAllowed(AuthCtx authCtx, String url) throws UnauthorizedException {
        if (StringUtils.isBlank(url)) {
            throw new UnauthorizedException("Remote URL is blank, cannot check against authorized remotes", "git-usage-denied");
        }

        if (url.startsWith("/") || url.startsWith("file://")) {
            logger.info("Url '" + url + "' is local, not checking if access to the remote git is allowed for the user");
            return;
        } else {
            // Throws an UnauthorizedException if the rule does not allow Git access for this remote
            getMatchingRuleOrThrow(authCtx, url);
        }
    }

    public static GeneralSettingsDAO.GitEnforcedConfigurationRule getMatchingRuleOrThrow(AuthCtx authCtx, String remoteURL) throws UnauthorizedException {
        GeneralSettingsDAO.GitSettings gitSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().git;
        // Legacy mode: the first rule with a blank group, or with a group the caller belongs to,
        // decides alone, and a whitelist miss on it throws instead of trying later rules.
        if (DKUApp.getParams().getBoolParam("dku.git.security.legacyGroupBasedOnlyRulesMatching", false)) {
            GeneralSettingsDAO.GitEnforcedConfigurationRule matchedRule = null;
            for (GeneralSettingsDAO.GitEnforcedConfigurationRule rule : gitSettings.enforcedConfigurationRules) {
                if (StringUtils.isBlank(rule.groupName)) {
                    matchedRule = rule;
                    break;
                }
                // isGroupsAware guards the group lookup, so a context that is not group-aware can
                // only match rules with a blank group name.
                if (authCtx.isGroupsAware() && authCtx.getGroupsIfRelevant().contains(rule.groupName)) {
                    matchedRule = rule;
                    break;
                }
            }
            if (matchedRule != null) {
                if (!matchedRule.allowGit) {
                    throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier(), "git-usage-denied");
                }

                // Check whitelist if present
                if (matchedRule.remoteWhitelist == null || matchedRule.remoteWhitelist.contains("*")) {
                    return matchedRule;
                }
                
                for (String whitelistRegexp : matchedRule.remoteWhitelist) {
                    if (remoteURL.matches(whitelistRegexp)) {
                        return matchedRule;
                    }
                }
                
                // If we reach here, no whitelist entry matched
                throw new UnauthorizedException("Usage of this remote Git URL is not allowed by remote whitelist remoteURL=" + UrlRedactionUtils.sanitizeHttpUrls(remoteURL), "git-usage-denied");
            }
            // Reached only when no rule's group applied; the whole Git settings object is logged
            // to help explain the denial.
            logger.warn("Rules:" + JSON.log(gitSettings));
            throw new UnauthorizedException("No Git configuration group rule matched for " + authCtx + ", Git access denied", "git-usage-denied");
        } else {
            for (GeneralSettingsDAO.GitEnforcedConfigurationRule rule : gitSettings.enforcedConfigurationRules) {
            boolean groupOK = false;
            if (StringUtils.isBlank(rule.groupName)) {
                // Rule matches everyone
                groupOK = true;
            }

            if (authCtx.isGroupsAware() && authCtx.getGroupsIfRelevant().contains(rule.groupName)) {
                // Rule specific to the group of the authentication context
                groupOK = true;
            }

                if (groupOK) {
                    // Check remote whitelist if present
                    if (rule.remoteWhitelist != null && !rule.remoteWhitelist.contains("*")) {
                        boolean remoteWhitelisted = false;
                        
                    for (String whitelistRegexp : rule.remoteWhitelist) {
                        if (remoteURL.matches(whitelistRegexp)) {
                                remoteWhitelisted = true;
                            break;
                        }
                    }

                        if (remoteWhitelisted) {
                            // Remote is whitelisted, check if Git is allowed
                            if (!rule.allowGit) {
                                // allowGit is checked only after the whitelist matched, so a rule
                                // forbidding Git denies just the URLs it whitelists.
                                throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier() + ", remoteURL=" + UrlRedactionUtils.sanitizeHttpUrls(remoteURL), "git-usage-denied");
                }
                            return rule;
        }

                        // Continue to next rule if whitelist doesn't match
                    } else {
            // No whitelist or whitelist is "*" -> treat as legacy: rule matches if group matches
                        if (!rule.allowGit) {
                            throw new UnauthorizedException("Remote Git usage is forbidden for auth=" + authCtx.getIdentifier() + ", remoteURL=" + UrlRedactionUtils.sanitizeHttpUrls(remoteURL), "git-usage-denied");
                        }
                        return rule;
                    }
                }
            }
            logger.warn("Rules:" + JSON.log(gitSettings));
            // Reached when no group applied or every group-matching rule had a whitelist that
            // rejected the URL; the URL goes through sanitizeHttpUrls before it enters the
            // message.
            throw new UnauthorizedException("No Git configuration group rule matched for auth=" + authCtx + ", remoteURL=" + UrlRedactionUtils.sanitizeHttpUrls(remoteURL) + ", Git access denied", "git-usage-denied");
        }
    }

    /**
     * Logger shared by both methods under the "dku.git.security" category.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.git.security");
}
