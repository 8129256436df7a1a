/*
 * Picks the name a scenario runs as, then turns it into an auth context for either an internal
 * user or a public API key. The name is the explicit run-as value, else the version tag's last
 * author, else the creation tag's last author. getRunAsUser reports each failure by publishing a
 * ScenarioRunFailedCheckLogsEvent and throwing UnauthorizedException with code
 * "scenario-invalid-run-as". getRunAsUserSilently uses the same lookup but returns null instead.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.notifications.backend.ScenarioRunFailedCheckLogsEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves the identity (user or API key) a scenario runs as.
 */
@Service
public class ScenariosBaseService {
    @Autowired private UsersService usersService;
    @Autowired private PublicAPIKeysService publicApiKeyService;
    @Autowired private PubSubService pubSub;

    private static DKULogger logger = DKULogger.getLogger(ScenariosBaseService.class);
    
    /**
     * A blank explicit value such as "  " falls through to the tags. Returns "" when neither tag
     * exists; a tag's own last author is passed on as returned.
     */
    public String computeRunAsUser(Scenario scenario) {
        String runAsUser = scenario.getRunAsUser();
        if (StringUtils.isNotBlank(runAsUser)) {
            return runAsUser;
        } else if (scenario.getVersionTag() != null) {
            return scenario.getVersionTag().getLastAuthor();
        } else if (scenario.getCreationTag() != null) {
            return scenario.getCreationTag().getLastAuthor();
        }
        return "";
    }

    /**
     * Has three failure paths, each of which publishes an event and then throws. The first is an
     * empty name. The second is a NotLoggedInException while building the context. The third is a
     * name matching neither an internal user nor an existing API key.
     */
    public DSSAuthCtx getRunAsUser(Scenario scenario) throws SQLException, IOException, UnauthorizedException {
        String runAsUser = computeRunAsUser(scenario);
        if (StringUtils.isBlank(runAsUser)) {
            String msg = String.format("Configured to run as 'Last user', but could not find it");
            pubSub.publish(new ScenarioRunFailedCheckLogsEvent(scenario.projectKey, scenario.id, scenario.name, msg));
            throw new UnauthorizedException(
                    String.format("Cannot run scenario %s.%s: configured to run as 'Last user' but could not find it", scenario.getProjectKey(), scenario.getId()),
                    "scenario-invalid-run-as"
            );
        }
        // Internal users are checked first, so a login that itself starts with "api:" resolves as
        // a user. Only otherwise is the prefix stripped, as in "api:k1" giving key id "k1".
        UsersDAO.User user = usersService.getInternalUserOrNullUnsafe(runAsUser);
        try {
            if (user != null) {
                return DSSAuthCtx.forUserLogin(user);
            } else if (runAsUser.startsWith("api:")) {
                PublicAPIKey apiKey = publicApiKeyService.getKeyById(runAsUser.substring("api:".length()));
                if (apiKey != null) {
                    return DSSAuthCtx.forAPIKey(apiKey);
                }
            }
        } catch (NotLoggedInException e) {
            // Auth-context creation can reject the user or key; this is logged, published, and
            // rethrown as UnauthorizedException with the cause messages appended.
            logger.warnV("Failed to use run as user for scenario run %s.%s: %s: %s", scenario.getProjectKey(),
                    scenario.getId(), runAsUser, ExceptionUtils.getMessageWithCauses(e));
            pubSub.publish(new ScenarioRunFailedCheckLogsEvent(scenario.projectKey, scenario.id, scenario.name,
                    String.format("Configured to run as user '%s'. %s", runAsUser, ExceptionUtils.getMessageWithCauses(e))));
            throw new UnauthorizedException(
                    String.format("Cannot run scenario %s.%s, configured to run as user '%s': %s", scenario.getProjectKey(), scenario.getId(), runAsUser,
                            ExceptionUtils.getMessageWithCauses(e)),
                    "scenario-invalid-run-as"
            );
        }
        // Reached when no user matched and either the name lacks the "api:" prefix or no key has
        // that id.
        pubSub.publish(new ScenarioRunFailedCheckLogsEvent(scenario.projectKey, scenario.id, scenario.name,
                String.format("Configured to run as user '%s' which does not exist", runAsUser)));
        throw new UnauthorizedException(
                String.format("Cannot run scenario %s.%s: configured to run as user '%s' which does not exist", scenario.getProjectKey(), scenario.getId(), runAsUser),
                "scenario-invalid-run-as"
        );
    }

    /**
     * Same resolution order as getRunAsUser, but no event is published and nothing is logged. A
     * blank name, an unknown user or key, or a NotLoggedInException all yield null, so callers
     * must null-check.
     */
    public DSSAuthCtx getRunAsUserSilently(Scenario scenario) throws SQLException, IOException {
        String runAsUser = computeRunAsUser(scenario);
        if (StringUtils.isBlank(runAsUser)) {
            return null; // Silently
        }
        UsersDAO.User user = usersService.getInternalUserOrNullUnsafe(runAsUser);
        try {
            if (user != null) {
                return DSSAuthCtx.forUserLogin(user);
            } else {
                if (!runAsUser.startsWith("api:")) {
                    return null;
                }
                PublicAPIKey apiKey = publicApiKeyService.getKeyById(runAsUser.substring("api:".length()));
                if (apiKey == null) {
                    return null;
                }
                return DSSAuthCtx.forAPIKey(apiKey);
            }
        } catch (NotLoggedInException e) {
            return null;
        }
    }

}
