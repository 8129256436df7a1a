/*
 * Keeps a read-only registry of every injected CobuildSkill keyed by name, and decides which
 * skills a caller may see and which tools those skills keep hidden. listSkills picks a path from
 * the project key. Mira keys and ordinary keys both go through isAvailable, which also keeps Mira
 * skills and other skills apart. Coask keys go through an allowlist, the consumer-mode checks and
 * a wrapper that swaps in consumer texts and tools. filterTools and getToolsHiddenBySkills build
 * the same tool-to-skills map from the active skills, then drop or report the tools no active
 * skill unlocks. Any exception during the later availability checks counts as "not available".
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildSkillService {

    /**
     * Skill names offered only for Mira project keys; isAvailable also rejects these names for
     * every other key, comparing against each registered skill's skillName.
     */
    public static final Set<String> MIRA_SKILL_NAMES = Set.of(
            ComiraInventorySkill.SKILL_NAME,
            "agent-management-metrics",
            "agent-management-metadata-and-agent-settings",
            "agent-management-monitoring",
            "agent-management-risk",
            ComiraAlertingSkill.SKILL_NAME);
    /**
     * Coask keys list only skills whose name is in this set, so a skill absent here is never
     * offered there, whatever its consumer-mode methods return.
     */
    static final Set<String> COASK_SKILL_ALLOWLIST = Set.of(
            "charts",
            "data-collection-browser",
            "dataquality",
            "dashboards",
            "dss-flow-manager",
            "formula",
            "semantic-models",
            CobuildSqlDatasetInterrogationSkill.SKILL_NAME,
            CobuildWorkspaceBrowserSkill.SKILL_NAME);

    /**
     * Pairs a tool that stays hidden with the names of every registered skill that would unlock
     * it, so a caller can tell which skill to load to reach that tool.
     */
    public record ToolHiddenBySkills(CobuildTool.CobuildToolMeta<?, ?> meta, Set<String> unlockingSkills) {
    }
    /**
     * Built once in the constructor and never changed; it keeps the order of the injected list,
     * which is the order listSkills returns skills in.
     */
    private final Map<String, CobuildSkill> skillsByName;

    private final IPermissionsService permissionsService;

    private final LicenseEnforcementService licenseEnforcementService;

    private final TransactionService transactionService;

    private final CobuildPermissionsService cobuildPermissionsService;

    /**
     * Building the registry here means two skills with the same name stop this service from being
     * created at all.
     */
    @Autowired
    public CobuildSkillService(
            List<CobuildSkill> skills,
            IPermissionsService permissionsService,
            LicenseEnforcementService licenseEnforcementService,
            TransactionService transactionService,
            CobuildPermissionsService cobuildPermissionsService) {
        this.skillsByName = buildRegistry(skills);
        this.permissionsService = permissionsService;
        this.licenseEnforcementService = licenseEnforcementService;
        this.transactionService = transactionService;
        this.cobuildPermissionsService = cobuildPermissionsService;
    }

    /**
     * Mira keys and all other keys share the same filter because isAvailable itself compares the
     * key's scope with MIRA_SKILL_NAMES; availableTools is read only on the Coask path.
     */
    public List<CobuildSkill> listSkills(DSSAuthCtx authCtx, String projectKey,
                                                List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        if (CobuildConversationScope.isMiraProjectKey(projectKey)) {
            return skillsByName.values().stream()
                    .filter(skill -> isAvailable(skill, authCtx, projectKey))
                    .toList();
        }
        // Coask keys bypass isAvailable, so no project privileges and no Mira check apply; skills
        // must be allowlisted and pass the consumer-mode checks, and are returned as wrappers
        // rather than the registered instances.
        if (CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            return skillsByName.values().stream()
                    .filter(skill -> COASK_SKILL_ALLOWLIST.contains(skill.skillName()))
                    .filter(skill -> isAvailableInConsumerMode(skill, authCtx, availableTools))
                    .map(skill -> projectForConsumerMode(skill, availableTools))
                    .toList();
        }
        return skillsByName.values().stream()
                .filter(skill -> isAvailable(skill, authCtx, projectKey))
                .toList();
    }

    /**
     * Looks up registered skills by name with no availability check, keeping the order of
     * skillNames; unknown names are dropped and repeated names give repeated entries, and null or
     * empty input gives an empty list.
     */
    public List<CobuildSkill> listRegisteredSkills(List<String> skillNames) {
        if (skillNames == null || skillNames.isEmpty()) {
            return List.of();
        }
        return skillNames.stream()
                .map(skillsByName::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns empty both for an unknown name and for a skill the caller may not use; it always
     * applies isAvailable, not the consumer-mode checks listSkills uses for Coask keys.
     */
    public Optional<CobuildSkill> getSkill(DSSAuthCtx authCtx, String projectKey, String skillName) {
        return Optional.ofNullable(skillsByName.get(skillName))
                .filter(skill -> isAvailable(skill, authCtx, projectKey));
    }

    /**
     * Keeps tools in their given order and drops only hidden names; a tool that no registered
     * skill unlocks is never hidden.
     */
    public List<CobuildTool.CobuildToolMeta<?, ?>> filterTools(List<CobuildSkill> activeSkills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
        Set<String> hiddenToolNames = getHiddenToolsToUnlockingSkills(activeSkills).keySet();
        return tools.stream()
                .filter(tool -> !hiddenToolNames.contains(tool.toolName()))
                .toList();
    }

    /**
     * Lists, in the order of tools, each tool that stays hidden with all registered skills that
     * unlock it; visible tools and tools no skill mentions give no entry.
     */
    public List<ToolHiddenBySkills> getToolsHiddenBySkills(List<CobuildSkill> activeSkills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
        SetMultimap<String, String> hiddenToolsToUnlockingSkills = getHiddenToolsToUnlockingSkills(activeSkills);
        return tools.stream()
                .flatMap(tool -> {
                    // The SetMultimap returns an empty set, not null, for a tool absent from the
                    // map, and the emptiness check turns that into no entry.
                    Set<String> unlockingSkills = hiddenToolsToUnlockingSkills.get(tool.toolName());
                    return CollectionUtils.isEmpty(unlockingSkills) ? Stream.empty():Stream.of(new ToolHiddenBySkills(tool, unlockingSkills));
                })
                .toList();
    }

    // Tools unlocked by any registered skill stay hidden unless one of the active skills unlocks them
    private SetMultimap<String, String> getHiddenToolsToUnlockingSkills(List<CobuildSkill> activeSkills) {
        // Hash-based, so the unlocking skill names for a tool come back in no defined order.
        SetMultimap<String, String> hiddenToolsToUnlockingSkills = MultimapBuilder.hashKeys().hashSetValues().build();
        for (CobuildSkill cobuildSkill : skillsByName.values()) {
            for (String toolName : cobuildSkill.getToolNamesUnlockedByThisSkill()) {
                hiddenToolsToUnlockingSkills.put(toolName, cobuildSkill.skillName());
            }
        }
        // Example: registered skill A unlocks x and y, skill B unlocks y and z, so the map starts
        // as x->{A}, y->{A,B}, z->{B}; with only A active, x and y are removed whole, leaving z
        // hidden with B as its unlocking skill.
        activeSkills.forEach(skill -> skill.getToolNamesUnlockedByThisSkill().forEach(hiddenToolsToUnlockingSkills::removeAll));
        return hiddenToolsToUnlockingSkills;
    }

    /**
     * Checks run in order: scope, permission categories, the skill's own isAvailable, then project
     * privileges and license profile capabilities. The first failure returns false, and exceptions
     * from the last three checks are logged and answered with false.
     */
    private boolean isAvailable(CobuildSkill skill, DSSAuthCtx authCtx, String projectKey) {
        // Passes only when both sides agree: a Mira key accepts only Mira skills, and any other
        // key accepts only non-Mira skills.
        if (CobuildConversationScope.isMiraProjectKey(projectKey) != MIRA_SKILL_NAMES.contains(skill.skillName())) {
            return false;
        }
        Set<CobuildPermissionCategory> skillCategories = skill.getCategories();
        // Every category of the skill must be allowed for the user; a skill with no categories
        // skips the lookup entirely.
        if (!skillCategories.isEmpty()) {
            Set<CobuildPermissionCategory> enabledCategories = this.cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
            if (!enabledCategories.containsAll(skillCategories)) {
                return false;
            }
        }
        // A thrown exception hides this one skill instead of failing the whole listing.
        try {
            if (!skill.isAvailable(authCtx)) {
                return false;
            }
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild skill availability skill=" + skill.skillName()
                    + " projectKey=" + projectKey
                    + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"), e);
            return false;
        }

        List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges = skill.requiredProjectPrivileges();
        List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities = skill.requiredUserProfileCapabilities();
        // Skills with neither requirement are accepted without opening a read transaction.
        if (requiredProjectPrivileges.isEmpty() && requiredUserProfileCapabilities.isEmpty()) {
            return true;
        }

        // Privilege and profile lookups run inside the handle from retrieveOrBeginRead, which
        // try-with-resources closes on every return and on exceptions.
        try (var ignored = transactionService.retrieveOrBeginRead()) {
            // Every listed privilege is required, not just one of them.
            for (Privileges.ProjectLevelPrivilegeType privilege : requiredProjectPrivileges) {
                if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, privilege)) {
                    return false;
                }
            }
            // Configurable API keys skip the profile checks and are judged only by project
            // privileges; otherwise every predicate must pass on the user's license profile.
            if (!requiredUserProfileCapabilities.isEmpty() && !authCtx.isConfigurableAPIKey()) {
                var profile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
                for (Predicate<LimitsStatusComputer.LicensedProfile> requiredCapability : requiredUserProfileCapabilities) {
                    if (!requiredCapability.test(profile)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild skill availability skill=" + skill.skillName()
                    + " projectKey=" + projectKey
                    + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"), e);
            return false;
        }
    }

    /**
     * Consumer-mode counterpart of isAvailable for Coask keys: the same category and skill checks
     * plus isAvailableInConsumerMode, but no project privileges and no Mira scope check.
     */
    private boolean isAvailableInConsumerMode(CobuildSkill skill, DSSAuthCtx authCtx, List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        Set<CobuildPermissionCategory> skillCategories = skill.getCategories();
        if (!skillCategories.isEmpty()) {
            Set<CobuildPermissionCategory> enabledCategories = this.cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
            if (!enabledCategories.containsAll(skillCategories)) {
                return false;
            }
        }

        try {
            // Both checks share one try, so an exception from either is logged and hides the
            // skill.
            if (!skill.isAvailable(authCtx) || !skill.isAvailableInConsumerMode(availableTools)) {
                return false;
            }
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild Consumer skill availability skill=" + skill.skillName()
                    + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"), e);
            return false;
        }

        List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities = skill.requiredUserProfileCapabilities();
        // As in isAvailable, having no capabilities or using a configurable API key means no
        // profile lookup and no transaction.
        if (requiredUserProfileCapabilities.isEmpty() || authCtx.isConfigurableAPIKey()) {
            return true;
        }

        try (var ignored = transactionService.retrieveOrBeginRead()) {
            var profile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
            for (Predicate<LimitsStatusComputer.LicensedProfile> requiredCapability : requiredUserProfileCapabilities) {
                if (!requiredCapability.test(profile)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            logger.warn("Failed to evaluate Cobuild Consumer skill availability skill=" + skill.skillName()
                    + " authIdentifier=" + (authCtx != null ? authCtx.getIdentifier() : "null"), e);
            return false;
        }
    }

    /**
     * Builds an anonymous CobuildSkill with the same name, whose description and content are the
     * consumer texts and whose unlocked tools are the consumer tool list, so an active wrapper
     * unlocks only those tools. Methods not overridden here come from CobuildSkill itself, not
     * from the wrapped skill.
     */
    private static CobuildSkill projectForConsumerMode(CobuildSkill skill, List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        // Computed once when wrapping, so the wrapper keeps the tool list derived from
        // availableTools at listing time.
        List<String> consumerTools = skill.consumerTools(availableTools);
        return new CobuildSkill(skill.skillName()) {
            @Override
            public String description() {
                return skill.consumerDescription();
            }

            @Override
            public String content() {
                return skill.consumerContent();
            }

            @Override
            public List<String> keywordsForAutoSelection() {
                return skill.keywordsForAutoSelection();
            }

            @Override
            public List<String> getToolNamesUnlockedByThisSkill() {
                return consumerTools;
            }

            @Override
            public boolean hideFromLLM() {
                return skill.hideFromLLM();
            }
        };
    }

    /**
     * Throws IllegalStateException on the first repeated name rather than letting a later skill
     * replace an earlier one; the LinkedHashMap keeps list order, and the returned view cannot be
     * modified.
     */
    private static Map<String, CobuildSkill> buildRegistry(List<CobuildSkill> skills) {
        Map<String, CobuildSkill> registry = new LinkedHashMap<>();
        for (CobuildSkill skill : skills) {
            CobuildSkill previous = registry.putIfAbsent(skill.skillName(), skill);
            if (previous != null) {
                throw new IllegalStateException("Duplicate Cobuild skill registration for skill: " + skill.skillName());
            }
        }
        return Collections.unmodifiableMap(registry);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.skills");
}
