/*
 * Defines the named permission groups that tool calls are checked against and builds a
 * CobuildToolPermissionDefinition for each one. Every definition is built by ask, so its default
 * mode is ASK and it carries a message, a tooltip, their translation keys and the decision choices
 * the user is offered. groupsForConversationScope picks the groups for a scope: the five Mira
 * groups for a Mira project key, otherwise only edit_project. definitionForGroup maps a group name
 * back to its definition. The managed-folder group sits outside that lookup: its definition is
 * built per folder and its grant key carries the folder id.
 */
package com.daltetra.dip.server.cobuild;

import java.util.List;

public final class CobuildPermissionGroups {

    /**
     * Group name strings also serve as switch labels in definitionForGroup, so they must remain
     * compile-time constants.
     */
    public static final String EDIT_PROJECT = "edit_project";
    public static final String EDIT_MIRA_AGENT_METADATA = "edit_mira_agent_metadata";
    public static final String EDIT_MIRA_AGENT_SETTINGS = "edit_mira_agent_settings";
    public static final String MANAGE_MIRA_ALERTS = "manage_mira_alerts";
    public static final String RUN_MIRA_OPERATIONS = "run_mira_operations";
    public static final String EDIT_MIRA_AGENT_RISK_ASSESSMENT = "edit_mira_agent_risk_assessment";
    /**
     * Private and left out of allGroups, groupsForConversationScope and definitionForGroup; it
     * reaches callers only through the two managed-folder methods below.
     */
    private static final String EDIT_MANAGED_FOLDER_CONTENT = "edit_managed_folder_content";
    /**
     * Order differs from MIRA_DECISION_CHOICES: this list puts ALLOW_FOR_PROJECT first, the Mira
     * list puts ALLOW_ONCE first. Both contain the same three choices.
     */
    public static final List<CobuildToolPermissionService.DecisionChoice> LEGACY_DECISION_CHOICE_LIST = List.of(
            CobuildToolPermissionService.DecisionChoice.ALLOW_FOR_PROJECT,
            CobuildToolPermissionService.DecisionChoice.ALLOW_ONCE,
            CobuildToolPermissionService.DecisionChoice.DENY
    );
    private static final List<CobuildToolPermissionService.DecisionChoice> MIRA_DECISION_CHOICES = List.of(
            CobuildToolPermissionService.DecisionChoice.ALLOW_ONCE,
            CobuildToolPermissionService.DecisionChoice.ALLOW_FOR_PROJECT,
            CobuildToolPermissionService.DecisionChoice.DENY
    );

    private CobuildPermissionGroups() {
    }

    /**
     * Only the edit_project definition uses the legacy choice list.
     */
    private static CobuildToolPermissionDefinition editProjectPermissionDefinition() {
        return ask(
                EDIT_PROJECT,
                "Cobuild needs permission to edit this project and its contents.",
                "COBUILD.TOOL_PERMISSION.EDIT_PROJECT.MESSAGE",
                "Cobuild can modify anything on your behalf in this project. But it will always ask before deleting objects",
                "COBUILD.TOOL_PERMISSION.EDIT_PROJECT.TOOLTIP",
                LEGACY_DECISION_CHOICE_LIST
        );
    }

    /**
     * Builds the per-folder grant key, e.g. folder id "f1" gives "edit_managed_folder_content:f1".
     */
    public static String editManagedFolderContentPermissionDefinitionGrant(String folderId) {
        return EDIT_MANAGED_FOLDER_CONTENT + ":" + folderId;
    }

    public static CobuildToolPermissionDefinition editManagedFolderContentPermissionDefinition(String managedFolderId) {
        // A null folder id falls back to the bare group name. Otherwise the definition's group is
        // the per-folder key, so a grant applies to that one folder. Its choices offer
        // ALLOW_FOR_CONVERSATION where other groups offer ALLOW_FOR_PROJECT.
        return ask(
                managedFolderId == null ? EDIT_MANAGED_FOLDER_CONTENT : editManagedFolderContentPermissionDefinitionGrant(managedFolderId),
                "Cobuild needs permission to edit this managed folder and its contents.",
                "COBUILD.TOOL_PERMISSION.EDIT_MANAGED_FOLDER_CONTENT.MESSAGE",
                "Cobuild can create, update, and delete files and folders in this managed folder on your behalf.",
                "COBUILD.TOOL_PERMISSION.EDIT_MANAGED_FOLDER_CONTENT.TOOLTIP",
                List.of(
                        CobuildToolPermissionService.DecisionChoice.ALLOW_FOR_CONVERSATION,
                        CobuildToolPermissionService.DecisionChoice.ALLOW_ONCE,
                        CobuildToolPermissionService.DecisionChoice.DENY
                )
        );
    }

    private static CobuildToolPermissionDefinition editMiraAgentMetadataPermissionDefinition() {
        return ask(
                EDIT_MIRA_AGENT_METADATA,
                "Cobuild needs permission to edit agent metadata.",
                "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_METADATA.MESSAGE",
                "Cobuild can modify the owner, display name, description, tags, and dynamic metadata fields of Agent Management agents that you may edit.",
                "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_METADATA.TOOLTIP",
                MIRA_DECISION_CHOICES
        );
    }

    /**
     * Lists the six public groups; the managed-folder group is not among them.
     */
    public static List<String> allGroups() {
        return List.of(
                EDIT_PROJECT,
                EDIT_MIRA_AGENT_METADATA,
                EDIT_MIRA_AGENT_SETTINGS,
                MANAGE_MIRA_ALERTS,
                RUN_MIRA_OPERATIONS,
                EDIT_MIRA_AGENT_RISK_ASSESSMENT
        );
    }

    public static List<String> groupsForConversationScope(String conversationScopeKey) {
        // Scopes whose key is a Mira project get the five Mira groups; any other key, including
        // one not recognized as Mira, gets only edit_project.
        if (CobuildConversationScope.isMiraProjectKey(conversationScopeKey)) {
            return List.of(
                    EDIT_MIRA_AGENT_METADATA,
                    EDIT_MIRA_AGENT_SETTINGS,
                    MANAGE_MIRA_ALERTS,
                    RUN_MIRA_OPERATIONS,
                    EDIT_MIRA_AGENT_RISK_ASSESSMENT
            );
        }
        return List.of(EDIT_PROJECT);
    }

    /**
     * Every public group resolves to a definition with default mode ASK. A null group throws
     * NullPointerException, since switching on a null String does.
     */
    public static CobuildToolPermissionDefinition definitionForGroup(String group) {
        return switch (group) {
            case EDIT_PROJECT -> editProjectPermissionDefinition();
            case RUN_MIRA_OPERATIONS -> ask(
                    RUN_MIRA_OPERATIONS,
                    "Cobuild needs permission to scan platforms and enable agent monitoring.",
                    "COBUILD.TOOL_PERMISSION.RUN_MIRA_OPERATIONS.MESSAGE",
                    "Cobuild can discover agents and provision monitoring datasets and flows on your behalf.",
                    "COBUILD.TOOL_PERMISSION.RUN_MIRA_OPERATIONS.TOOLTIP",
                    MIRA_DECISION_CHOICES
            );
            case EDIT_MIRA_AGENT_RISK_ASSESSMENT -> ask(
                    EDIT_MIRA_AGENT_RISK_ASSESSMENT,
                    "Cobuild needs permission to edit agent risk assessments.",
                    "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_RISK_ASSESSMENT.MESSAGE",
                    "Cobuild can modify risk ratings and control statuses, while preserving evidence and sign-off.",
                    "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_RISK_ASSESSMENT.TOOLTIP",
                    MIRA_DECISION_CHOICES
            );
            case MANAGE_MIRA_ALERTS -> ask(
                    MANAGE_MIRA_ALERTS,
                    "Cobuild needs permission to manage alerts.",
                    "COBUILD.TOOL_PERMISSION.MANAGE_MIRA_ALERTS.MESSAGE",
                    "Cobuild can create and modify alert configurations, run due evaluations, and acknowledge or close alert occurrences where you have permission.",
                    "COBUILD.TOOL_PERMISSION.MANAGE_MIRA_ALERTS.TOOLTIP",
                    MIRA_DECISION_CHOICES
            );
            case EDIT_MIRA_AGENT_SETTINGS -> ask(
                    EDIT_MIRA_AGENT_SETTINGS,
                    "Cobuild needs permission to edit agent settings.",
                    "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_SETTINGS.MESSAGE",
                    "Cobuild can modify agent settings, including Business KPIs, for Agent Management agents that you may edit.",
                    "COBUILD.TOOL_PERMISSION.EDIT_MIRA_AGENT_SETTINGS.TOOLTIP",
                    MIRA_DECISION_CHOICES
            );
            case EDIT_MIRA_AGENT_METADATA -> editMiraAgentMetadataPermissionDefinition();
            // Any name without a case, including the managed-folder group and its per-folder keys,
            // yields null, so callers must handle a missing definition.
            default -> null;
        };
    }

    /**
     * Single factory for every definition in this class, so all of them start in ASK mode; a
     * different default mode would need a different builder.
     */
    private static CobuildToolPermissionDefinition ask(
            String group,
            String message,
            String messageTranslationKey,
            String tooltip,
            String tooltipTranslationKey,
            List<CobuildToolPermissionService.DecisionChoice> allowedChoices
    ) {
        return new CobuildToolPermissionDefinition(
                group,
                CobuildToolPermissionDefaultMode.ASK,
                message,
                messageTranslationKey,
                tooltip,
                tooltipTranslationKey,
                allowedChoices
        );
    }
}
