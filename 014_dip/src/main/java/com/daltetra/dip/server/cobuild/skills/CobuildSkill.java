/*
 * Abstract base for Cobuild skills. Each skill is bound at construction to the resource folder
 * cobuild/skills/<name>, which it tries to open once as a cached read-only file system, falling
 * back to direct disk reads if that fails. Subclasses supply the description, content and
 * keywords, and may override the gating hooks; by default these unlock no tools, require nothing
 * and report the skill as available. Consumer mode needs a CONSUMER_SKILL.md on disk and at least
 * one matching consumer tool. File reads surface failures as UncheckedIOException that include the
 * absolute path.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.utils.NativeCache;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public abstract class CobuildSkill {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.skills");

    private static final RelFile CONSUMER_SKILL_MD_PATH = RelFile.fromPath("CONSUMER_SKILL.md");
    private static final RelFile SKILL_MD_PATH = RelFile.fromPath("SKILL.md");

    private final String skillName;
    private final Path skillDirectory;
    private final @Nullable ReadOnlyFS cachedSkillFolder;

    protected CobuildSkill(String skillName) {
        this.skillName = skillName;
        // The directory is resolved from the name given by the subclass constructor, so each
        // skill's files must live under a folder with exactly that name.
        this.skillDirectory = DKUApp.getResourceFile(new String[]{"cobuild", "skills", skillName}).toPath();
        // This must run after skillDirectory is assigned, because getCachedSkillFolder reads it.
        this.cachedSkillFolder = getCachedSkillFolder();
    }

    private ReadOnlyFS getCachedSkillFolder() {
        try {
            // On IOException the method logs and returns null, and from then on every read for
            // this skill goes straight to disk through readFile.
            return NativeCache.build(skillDirectory.toFile());
        } catch (IOException e) {
            logger.warn("Failed opening Cobuild skill folder as cached FS, falling back to non-cached reads: " + skillDirectory, e);
            return null;
        }
    }

    public final String skillName() {
        return this.skillName;
    }

    public abstract String description();

    public abstract String content();

    public abstract List<String> keywordsForAutoSelection();

    public List<String> getToolNamesUnlockedByThisSkill() {
        return List.of();
    }

    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of();
    }

    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of();
    }

    public Set<CobuildPermissionCategory> getCategories() {
        return Set.of();
    }

    public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
        return true;
    }

    public boolean isAvailableInConsumerMode(List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        // hasConsumerSkill is checked first, so consumerTools is not computed when no consumer
        // file exists.
        return hasConsumerSkill() && !consumerTools(availableTools).isEmpty();
    }

    public String consumerDescription() {
        return description();
    }

    public String consumerContent() {
        return staticConsumerSkillMdContent();
    }

    public List<String> consumerTools(List<CobuildTool.CobuildToolMeta<?, ?>> availableTools) {
        // The available names are collected into a set for lookup, while the result keeps the
        // unlocked-list order. For example, unlocked [a, b, c] with available {c, a} gives [a, c].
        Set<String> availableToolNames = availableTools.stream()
                .map(CobuildTool.CobuildToolMeta::toolName)
                .collect(Collectors.toSet());
        return getToolNamesUnlockedByThisSkill().stream()
                .filter(availableToolNames::contains)
                .toList();
    }

    public boolean hideFromLLM() {
        return false;
    }

    public String renderReferenceContent(String content) {
        return content;
    }

    protected final String staticSkillMdContent() {
        return readCachedFile(SKILL_MD_PATH);
    }

    protected final String staticConsumerSkillMdContent() {
        return readCachedFile(CONSUMER_SKILL_MD_PATH);
    }

    protected boolean hasConsumerSkill() {
        // This checks the file on disk directly rather than through the cache.
        return DKUApp.getResourceFile(new String[]{"cobuild", "skills", skillName(), "CONSUMER_SKILL.md"}).isFile();
    }

    /**
     * Reads a file of the skill, rendered through renderReferenceContent; empty if the file does not exist.
     */
    public final Optional<String> referenceContent(String filePath) {
        RelFile ref = RelFile.fromPath(filePath);
        // Existence is checked on disk even when a cache is present, so a missing file yields an
        // empty Optional instead of a read exception.
        if (!toAbsolutePath(ref).toFile().isFile()) {
            return Optional.empty();
        }
        return Optional.of(renderReferenceContent(readCachedFile(ref)));
    }

    private String readCachedFile(RelFile file) {
        try {
            // A null cache means the NativeCache build failed in the constructor, so the file is
            // read from disk instead.
            return cachedSkillFolder == null ? readFile(file) : cachedSkillFolder.readStringUTF8(file);
        } catch (IOException e) {
            throw uncheckedIOException(file, e);
        }
    }

    private String readFile(RelFile file) {
        try {
            Path path = toAbsolutePath(file);
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw uncheckedIOException(file, e);
        }
    }

    private UncheckedIOException uncheckedIOException(RelFile file, IOException e) {
        return new UncheckedIOException("Failed to read from file " + toAbsolutePath(file), e);
    }

    private Path toAbsolutePath(RelFile file) {
        // The relative path is resolved under the skill directory, which gives both disk reads and
        // error messages the absolute location.
        return skillDirectory.resolve(file.getFullPath());
    }
}
