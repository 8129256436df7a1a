/*
 * Classifies a project key: two reserved keys mark the instance-level conversation scopes, and any
 * other key is a normal project.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.CobuildConversationRecord.ConversationKind;
import org.apache.commons.lang.StringUtils;

public final class CobuildConversationScope {
    public static final String INSTANCE_PROJECT_KEY = "__DKU_INSTANCE_COBUILD__";
    public static final String MIRA_PROJECT_KEY = "__DKU_MIRA_COBUILD__";

    private CobuildConversationScope() {
    }

    public static boolean isCoaskProjectKey(String projectKey) {
        return StringUtils.equals(projectKey, INSTANCE_PROJECT_KEY);
    }

    public static boolean isMiraProjectKey(String projectKey) {
        return StringUtils.equals(projectKey, MIRA_PROJECT_KEY);
    }

    public static boolean isGlobalProjectKey(String projectKey) {
        return isCoaskProjectKey(projectKey) || isMiraProjectKey(projectKey);
    }

    /**
     * The null-safe StringUtils.equals makes a null key give normal. MIRA_PROJECT_KEY gives
     * agent_management, and INSTANCE_PROJECT_KEY gives consumer.
     */
    public static ConversationKind getConversationMode(String projectKey) {
        if (isMiraProjectKey(projectKey)) {
            return ConversationKind.agent_management;
        }
        if (isCoaskProjectKey(projectKey)) {
            return ConversationKind.consumer;
        }
        return ConversationKind.normal;
    }
}
