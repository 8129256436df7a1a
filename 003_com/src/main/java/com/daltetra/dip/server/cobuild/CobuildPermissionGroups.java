package com.daltetra.dip.server.cobuild;

import java.util.List;

/**
 * Centralized registry of Cobuild permission groups.
 *
 * <p>A permission definition declares the allowed set of decision choices using {@link CobuildToolPermissionService.DecisionChoice}.
 */
public final class CobuildPermissionGroups {
    /**
     * This class holds static helpers only and is never instantiated.
     */
    private CobuildPermissionGroups() {}

    /** The only static permission group (see {@link #allGroups()}). */
    public static final String EDIT_PROJECT = "edit_project";
    /** Prefix for managed-folder permission groups; suffixed with {@code :<folderId>}. */
    private static final String EDIT_MANAGED_FOLDER_CONTENT = "edit_managed_folder_content";

    /** Legacy list of decision choices. */
    public static final List<CobuildToolPermissionService.DecisionChoice> LEGACY_DECISION_CHOICE_LIST = List.of(CobuildToolPermissionService.DecisionChoice.ALLOW_FOR_PROJECT,
            CobuildToolPermissionService.DecisionChoice.ALLOW_ONCE,
            CobuildToolPermissionService.DecisionChoice.DENY);

    /**
     * Uses the legacy choices, so ALLOW_FOR_PROJECT is offered here.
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
     * Example: folderId "f1" gives "edit_managed_folder_content:f1". A null id is concatenated as
     * the text "null".
     */
    public static String editManagedFolderContentPermissionDefinitionGrant(String folderId){
        return EDIT_MANAGED_FOLDER_CONTENT + ":" + folderId;
    }

    /**
     * Per-managed-folder permission definition. The group id embeds the folder id
     * so that grants are scoped to a specific folder.
     * e.g. {@code "edit_managed_folder_content:aBcD1234"}.
     */
    public static CobuildToolPermissionDefinition editManagedFolderContentPermissionDefinition(String managedFolderId) {
        // A null folder id falls back to the bare prefix as the group. The grant helper would
        // instead append ":null".
        var group = managedFolderId == null ? EDIT_MANAGED_FOLDER_CONTENT : editManagedFolderContentPermissionDefinitionGrant(managedFolderId);
        return ask(
                group,
                "Cobuild needs permission to edit this managed folder and its contents.",
                "COBUILD.TOOL_PERMISSION.EDIT_MANAGED_FOLDER_CONTENT.MESSAGE",
                "Cobuild can create, update, and delete files and folders in this managed folder on your behalf.",
                "COBUILD.TOOL_PERMISSION.EDIT_MANAGED_FOLDER_CONTENT.TOOLTIP",
                List.of(CobuildToolPermissionService.DecisionChoice.ALLOW_FOR_CONVERSATION,
                        CobuildToolPermissionService.DecisionChoice.ALLOW_ONCE,
                        CobuildToolPermissionService.DecisionChoice.DENY)
        );
    }

    /** All declared static groups. */
    public static List<String> allGroups() {
        return List.of(EDIT_PROJECT);
    }

    /**
     * Resolve the static {@link CobuildToolPermissionDefinition} for a known
     * group; returns {@code null} for any other group (e.g.
     * {@code edit_managed_folder_content:<folderId>}).
     */
    public static CobuildToolPermissionDefinition definitionForGroup(String group) {
        // A switch on a null String throws NullPointerException. Per-folder groups return null
        // here and must be built with editManagedFolderContentPermissionDefinition.
        return switch (group) {
            case EDIT_PROJECT -> editProjectPermissionDefinition();
            default -> null;
        };
    }

    /**
     * Every definition built here defaults to ASK mode.
     */
    private static CobuildToolPermissionDefinition ask(
            String group,
            String message,
            String messageTranslationKey,
            String tooltip,
            String tooltipTranslationKey,
            List<CobuildToolPermissionService.DecisionChoice> allowedChoices) {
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
