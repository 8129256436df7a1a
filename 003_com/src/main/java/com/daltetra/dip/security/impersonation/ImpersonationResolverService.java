/*
 * Maps a DSS user or group to the UNIX and Hadoop identities it should run as, by walking the
 * configured rule lists in order and returning the first rule's result. Configuration is installed
 * through setImpersonationConfig, and every public method is synchronized on the instance, so a
 * lookup never sees the config change partway through. User targets are then normalized and
 * shortened when the dku.uif.autocreate.normalizeAndShorten parameter is positive; group targets
 * are returned as the rule produced them. A matching rule with no UNIX target aborts the lookup
 * with an incomplete-setup error instead of falling through to later rules.
 */
package com.daltetra.dip.security.impersonation;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class ImpersonationResolverService implements IImpersonationResolverService {
    /**
     * Replaced wholesale by setImpersonationConfig and read by every lookup under the instance
     * lock.
     */
    private ImpersonationConfig config;

    public synchronized void setImpersonationConfig(ImpersonationConfig config) {
        this.config = config;
    }

    public synchronized boolean isEnabled() {
        return config.enabled;
    }

    public synchronized boolean usesHadoopDelegationTokens() {
        return config.useHadoopDelegationTokens;
    }

    /**
     * Rules are tried in list order and the first non-null result wins, so a broad rule placed
     * early shadows later ones. A blank impersonation user is refused before any rule is
     * consulted, and when nothing matches the call fails with the unmatched-user code rather than
     * returning null.
     */
    public synchronized UserImpersonationTarget getTargetUser(String contextProjectKey, AuthCtx authCtx) throws DKUSecurityException {
        String dssUserForImpersonation = authCtx.getDSSUserForImpersonation();
        if (StringUtils.isBlank(dssUserForImpersonation)) {
            throw new DKUSecurityException("Auth context: " + authCtx + " may not impersonate");
        }
        for (UserImpersonationRule rule : config.userRules) {
            UserImpersonationTarget ruleResult = evaluateUserRule(contextProjectKey, dssUserForImpersonation, rule);
            if (ruleResult == null) {
                continue;
            }
            // Mutates the fresh target in place before returning it; only the user path goes
            // through this step.
            normalizeAndShortenUsernameIfNeeded(ruleResult);
            return ruleResult;
        }
        throw new DKUSecurityException("No user impersonation rule matched for user " + authCtx).withCode(SecurityCodes.ERR_SECURITY_MUS_USER_UNMATCHED);
    }

    /**
     * Same first-match walk as for users, but an unmatched group yields null, for callers that can
     * proceed without a mapping.
     */
    public synchronized GroupImpersonationTarget getHadoopGroupOrNull(String dssGroup) throws DKUSecurityException {
        for (GroupImpersonationRule rule : config.groupRules) {
            GroupImpersonationTarget ruleResult = evaluateGroupRule(dssGroup, rule);
            if (ruleResult == null) {
                continue;
            }
            return ruleResult;
        }
        return null;
    }

    public synchronized GroupImpersonationTarget getHadoopGroup(String dssGroup) throws DKUSecurityException {
        GroupImpersonationTarget g = getHadoopGroupOrNull(dssGroup);
        if (g == null) {
            throw new DKUSecurityException("No group user impersonation rule matched for DSS group:" + dssGroup);
        }
        return g;
    }

    private UserImpersonationTarget evaluateUserRule(String contextProjectKey, String dssUser, UserImpersonationRule rule) throws DKUSecurityException {
        // Project-scoped rules apply only when their key equals the current project; a null
        // context key never equals it, so such rules are skipped outside a project.
        if (rule.scope == UserImpersonationRule.Scope.PROJECT &&
                !rule.projectKey.equals(contextProjectKey)) {
            return null;
        }
        switch (rule.type) {
            case IDENTITY:
            {
                // Identity keeps the DSS name for both the UNIX and the Hadoop user.
                return new UserImpersonationTarget(dssUser, dssUser);
            }
            case SINGLE_MAPPING:
            {
                if (StringUtils.isBlank(rule.dssUser)) {
                    logger.warn("An user rule has no DSS user set");
                    return null;
                }
                if (!rule.dssUser.equals(dssUser)) {
                    return null;
                }
                // Checked only after the DSS user matched, so an incomplete rule breaks lookups
                // just for the user it names. A blank targetHadoop is passed through unchanged.
                if (StringUtils.isBlank(rule.targetUnix)) {
                    throw new DKUSecurityException("User impersonation rule without UNIX user defined").withCode(SecurityCodes.ERR_SECURITY_INCOMPLETE_SETUP);
                }
                return new UserImpersonationTarget(rule.targetUnix, rule.targetHadoop);
            }
            case REGEXP_RULE:
                if (StringUtils.isNotBlank(rule.ruleFrom)) {
                    Pattern p = Pattern.compile(rule.ruleFrom);
                    Matcher m = p.matcher(dssUser);
                    if (m.matches()) {
                        if (StringUtils.isBlank(rule.targetUnix)) {
                            throw new DKUSecurityException("User impersonation rule without UNIX user defined").withCode(SecurityCodes.ERR_SECURITY_INCOMPLETE_SETUP);
                        }
                        // replaceFirst resets the matcher and substitutes the first match,
                        // expanding group references in the target: ruleFrom ([a-z]+)\.([a-z]+)
                        // with targetUnix $1_$2 turns ann.lee into ann_lee. A blank Hadoop target
                        // gives a null Hadoop user rather than an empty one.
                        String unixReplaced = m.replaceFirst(rule.targetUnix);
                        String hadoopReplaced = StringUtils.isBlank(rule.targetHadoop) ? null : m.replaceFirst(rule.targetHadoop);
                        return new UserImpersonationTarget(unixReplaced, hadoopReplaced);
                    } else {
                        return null;
                    }
                } else {
                    logger.warn("An user rule has no regex set");
                    return null;
                }
        }
        // Reached only for a rule type not handled above, which then counts as no match.
        return null;
    }

    /**
     * Mirrors evaluateUserRule but has no project-scope check.
     */
    private GroupImpersonationTarget evaluateGroupRule(String dssGroup, GroupImpersonationRule rule) throws DKUSecurityException {
        switch (rule.type) {
            case IDENTITY:
            {
                return new GroupImpersonationTarget(dssGroup, dssGroup);
            }
            case SINGLE_MAPPING:
            {
                if (StringUtils.isBlank(rule.dssGroup)) {
                    logger.warn("A group rule has no DSS group set");
                    return null;
                }
                if (!rule.dssGroup.equals(dssGroup)) {
                    return null;
                }
                if (StringUtils.isBlank(rule.targetUnix)) {
                    throw new DKUSecurityException("User impersonation rule without UNIX group defined").withCode(SecurityCodes.ERR_SECURITY_INCOMPLETE_SETUP);
                }
                return new GroupImpersonationTarget(rule.targetUnix, rule.targetHadoop);
            }
            case REGEXP_RULE:
                if (StringUtils.isNotBlank(rule.ruleFrom)) {
                    Pattern p = Pattern.compile(rule.ruleFrom);
                    Matcher m = p.matcher(dssGroup);
                    if (m.matches()) {
                        if (StringUtils.isBlank(rule.targetUnix)) {
                            throw new DKUSecurityException("User impersonation rule without UNIX group defined").withCode(SecurityCodes.ERR_SECURITY_INCOMPLETE_SETUP);
                        }
                        String unixReplaced = m.replaceFirst(rule.targetUnix);
                        String hadoopReplaced = StringUtils.isBlank(rule.targetHadoop) ? null : m.replaceFirst(rule.targetHadoop);
                        return new GroupImpersonationTarget(unixReplaced, hadoopReplaced);
                    } else {
                        return null;
                    }
                } else {
                    logger.warn("A group rule has no regex set");
                    return null;
                }
        }
        return null;
    }

    private static void normalizeAndShortenUsernameIfNeeded(UserImpersonationTarget target) {
        // The default of 0 turns the step off; any positive value is the maximum length applied to
        // both the UNIX and the Hadoop name.
        int maxLength = DKUApp.getParams().getIntParam("dku.uif.autocreate.normalizeAndShorten", 0);
        if (maxLength > 0) {
            target.unixUser = normalizeAndShortenUsername(target.unixUser, maxLength);
            if (target.hadoopUser != null) {
                target.hadoopUser = normalizeAndShortenUsername(target.hadoopUser, maxLength);
            }
        }
    }

    static String normalizeAndShortenUsername(String username, int maxLength) {
        // Every character outside ASCII letters, digits and underscore becomes an underscore
        // before length is checked, so john.doe-smith becomes john_doe_smith.
        String normalized = username.replaceAll("[^A-Za-z0-9_]", "_");
        return shortenIdentifier(normalized, maxLength);
    }

    // Shorten the identifier if it is longer than maxLength.
    // We append a hash to avoid collisions between users that would map to the same name after normalization of the identifier.
    static String shortenIdentifier(String identifier, int maxLength) {
        assert maxLength > 8;
        // Identifiers that already fit are returned untouched, with no hash added.
        if (identifier.length() <= maxLength) {
            return identifier;
        }
        String hash = DigestUtils.sha1Hex(identifier.getBytes(StandardCharsets.UTF_8));
        String partialHash = hash.substring(0, 8);
        assert partialHash.length() == 8;
        // The result keeps the first maxLength - 8 characters and appends the first 8 hex digits
        // of the SHA-1 of the full identifier, so it is exactly maxLength long. With maxLength 12,
        // the 14-character john_doe_smith keeps john and gains 8 hash digits; two long names
        // sharing a prefix get different suffixes unless their hash prefixes collide.
        int maxLengthForKeptPart = maxLength - 8;
        assert maxLengthForKeptPart > 0;
        assert maxLengthForKeptPart < identifier.length();
        String ret = identifier.substring(0, maxLengthForKeptPart) + partialHash;
        assert ret.length() == maxLength;
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.impersonation.resolver");
}
