/*
 * Holds a registry of every injected skill, keyed by name. It answers three questions: which
 * skills a user may list or load in a project, which registered skills match given names, and
 * which tools stay hidden from the model given the active skills. Availability checks run in
 * order, cheapest first: Cobuild permission categories, then the skill's own isAvailable, then
 * project privileges and licensed-profile capabilities inside a read transaction. Any failure is
 * logged and counted as unavailable. Hidden tools are the tools listed in getTools by all
 * registered skills, minus those listed by active skills.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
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
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves bundled Cobuild skills for prompt context and tool registration.
 *
 * <p>Skills are static files bundled with the server. Load availability is partly delegated to each
 * implementation.</p>
 */
@Service
public class CobuildSkillService {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.skills");

    /**
     * Pairs a hidden tool's metadata with the names of every registered skill whose loading would
     * expose it.
     */
    public record ToolHiddenBySkills(CobuildTool.CobuildToolMeta<?, ?> meta, Set<String> unlockingSkills) {}

    /**
     * The map keeps insertion order and cannot be modified, so listSkills returns skills in the
     * order of the injected list.
     */
    private final Map<String, CobuildSkill> skillsByName;
    private final IPermissionsService permissionsService;
    private final LicenseEnforcementService licenseEnforcementService;
    private final TransactionService transactionService;
    private final CobuildPermissionsService cobuildPermissionsService;

    @Autowired
    public CobuildSkillService(List<CobuildSkill> skills,
            IPermissionsService permissionsService,
            LicenseEnforcementService licenseEnforcementService,
            TransactionService transactionService,
            CobuildPermissionsService cobuildPermissionsService) {
        // Throws IllegalStateException when two skills share a name, so the service is never built
        // with an ambiguous registry.
        this.skillsByName = buildRegistry(skills);
        this.permissionsService = permissionsService;
        this.licenseEnforcementService = licenseEnforcementService;
        this.transactionService = transactionService;
        this.cobuildPermissionsService = cobuildPermissionsService;
    }

    public List<CobuildSkill> listSkills(DSSAuthCtx authCtx, String projectKey) {
        return skillsByName.values().stream()
                .filter(s -> isAvailable(s, authCtx, projectKey))
                .toList();
    }

    /**
     * Resolves skill names to their registered definitions, without availability filtering.
     *
     * @param skillNames skill names to resolve
     * @return registered skills matching the provided names, ignoring unknown names
     */
    public List<CobuildSkill> listRegisteredSkills(List<String> skillNames) {
        // Null or empty input yields an empty list. Otherwise the output follows the input order,
        // unknown names are dropped and repeated names give repeated entries.
        if (skillNames == null || skillNames.isEmpty()) {
            return List.of();
        }
        return skillNames.stream()
                .map(skillsByName::get)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Returns empty both for an unknown name and for a skill the user may not use, so callers
     * cannot tell the two apart.
     */
    public Optional<CobuildSkill> getSkill(DSSAuthCtx authCtx, String projectKey, String skillName) {
        return Optional.ofNullable(skillsByName.get(skillName))
                .filter(s -> isAvailable(s, authCtx, projectKey));
    }

    /**
     * A tool survives if no registered skill lists it, or if any active skill lists it.
     */
    public List<CobuildTool.CobuildToolMeta<?, ?>> filterTools(List<CobuildSkill> activeSkills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
        Set<String> hiddenToolNames = getHiddenToolsToUnlockingSkills(activeSkills).keySet();
        return tools.stream()
                .filter(tool -> !hiddenToolNames.contains(tool.toolName()))
                .toList();
    }

    /**
     * Returns available tools that are currently hidden because a registered skill declares them without its
     * matching active skill.
     */
    public List<ToolHiddenBySkills> getToolsHiddenBySkills(List<CobuildSkill> activeSkills, List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
        SetMultimap<String, String> hiddenToolsToUnlockingSkills = getHiddenToolsToUnlockingSkills(activeSkills);
        return tools.stream()
                .flatMap(tool -> {
                    // Guava's SetMultimap.get returns an empty set for an absent key, so a tool
                    // that no hiding skill lists produces no entry.
                    var unlockingSkills = hiddenToolsToUnlockingSkills.get(tool.toolName());
                    return CollectionUtils.isEmpty(unlockingSkills)
                            ? Stream.empty()
                            : Stream.of(new ToolHiddenBySkills(tool, unlockingSkills));
                })
                .toList();
    }

    private SetMultimap<String, String> getHiddenToolsToUnlockingSkills(List<CobuildSkill> activeSkills) {
        // Hash-set values remove duplicate skill names, so a tool listed by two skills maps to
        // both names.
        SetMultimap<String, String> hiddenToolsToUnlockingSkills = MultimapBuilder.hashKeys().hashSetValues().build();
        for (CobuildSkill cobuildSkill : skillsByName.values()) {
            for (String toolName : cobuildSkill.getTools()) {
                hiddenToolsToUnlockingSkills.put(toolName, cobuildSkill.skillName());
            }
        }
        // Removing the whole key means one active skill is enough to show a tool. For example, if
        // skills A and B both list tool X and only B is active, X's key is removed and X stays
        // visible.
        activeSkills.forEach(skill -> skill.getTools().forEach(hiddenToolsToUnlockingSkills::removeAll));
        return hiddenToolsToUnlockingSkills;
    }

    private boolean isAvailable(CobuildSkill skill, DSSAuthCtx authCtx, String projectKey) {
        var skillCategories = skill.getCategories();
        // Skills with no categories skip the permission-category lookup; otherwise the user's
        // allowed categories must include every listed one.
        if (!skillCategories.isEmpty()) {
            var enabledCategories = cobuildPermissionsService.getAllowedCobuildCategories(authCtx);
            if (!enabledCategories.containsAll(skillCategories)) {
                return false;
            }
        }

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

        var requiredProjectPrivileges = skill.requiredProjectPrivileges();
        var requiredUserProfileCapabilities = skill.requiredUserProfileCapabilities();
        // A skill with no privilege or profile requirement is available at this point without
        // opening a transaction.
        if (requiredProjectPrivileges.isEmpty() && requiredUserProfileCapabilities.isEmpty()) {
            return true;
        }

        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            for (var privilege : requiredProjectPrivileges) {
                if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, privilege)) {
                    return false;
                }
            }

            // Configurable API keys skip the profile capability checks, but project privileges
            // above still apply to them.
            if (!requiredUserProfileCapabilities.isEmpty() && !authCtx.isConfigurableAPIKey()) {
                var userProfile = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile());
                for (var capability : requiredUserProfileCapabilities) {
                    if (!capability.test(userProfile)) {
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

    private static Map<String, CobuildSkill> buildRegistry(List<CobuildSkill> skills) {
        Map<String, CobuildSkill> registry = new LinkedHashMap<>();
        for (CobuildSkill skill : skills) {
            // putIfAbsent keeps the first skill and returns it, so a non-null result marks a
            // duplicate name.
            CobuildSkill previous = registry.putIfAbsent(skill.skillName(), skill);
            if (previous != null) {
                throw new IllegalStateException("Duplicate Cobuild skill registration for skill: " + skill.skillName());
            }
        }
        return Collections.unmodifiableMap(registry);
    }

}
