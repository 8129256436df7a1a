package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionCategory;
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

import javax.annotation.Nullable;

/**
 * A skill is static agent instructions bundled with the Cobuild server.
 *
 * <p>All skill content and reference files are read from the bundled resource folder of the skill.</p>
 */
public abstract class CobuildSkill {

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.skills");

    private final String skillName;
    private final Path skillDirectory;
    @Nullable
    private final ReadOnlyFS cachedSkillFolder;

    protected CobuildSkill(String skillName) {
        this.skillName = skillName;
        // Resolves to cobuild/skills/<skillName> in the app resources. It must be set before the
        // cache is built, because the cache reads this field.
        this.skillDirectory = DKUApp.getResourceFile("cobuild", "skills", skillName).toPath();
        // Built once per instance. It is null when opening fails, and then every read goes
        // straight to disk.
        this.cachedSkillFolder = getCachedSkillFolder();
    }

    private ReadOnlyFS getCachedSkillFolder() {
        try {
            return NativeCache.build(skillDirectory.toFile());
        } catch (IOException e) {
            // Not fatal: the skill keeps working, only without caching.
            logger.warn("Failed opening Cobuild skill folder as cached FS, falling back to non-cached reads: " + skillDirectory, e);
            return null;
        }
    }

    /** Returns the directory name that identifies this skill. */
    public final String skillName() {
        return skillName;
    }

    /** Returns the model-facing description shown in the skill catalog. */
    public abstract String description();

    /** Returns the final rendered content of this skill's SKILL.md file. */
    public abstract String content();

    public abstract List<String> keywordsForAutoSelection();

    /**
     * Any tool listed by a registered skill is hidden from the agent until a skill declaring it is
     * active. The default gates nothing.
     */
    public List<String> getTools() {
        return List.of();
    }

    public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
        return List.of();
    }

    /**
     * Every predicate must pass for the user's licensed profile. Callers using a configurable API
     * key skip these.
     */
    public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
        return List.of();
    }

    /**
     * Returns the permission categories controlling whether this skill can be used.
     *
     * <p>The user must have all listed Cobuild permission categories before the skill is allowed or listed.</p>
     */
    public Set<CobuildPermissionCategory> getCategories() {
        // An empty set skips the category check entirely.
        return Set.of();
    }

    /**
     * Returns whether this skill is available for the current authentication context.
     *
     * @param authCtx the authenticated user context.
     * @return true if the skill may be loaded or listed.
     * @throws Exception if availability cannot be evaluated.
     */
    public boolean isAvailable(DSSAuthCtx authCtx) throws Exception {
        return true;
    }

    public boolean hideFromLLM() {
        return false;
    }

    /**
     * Applies to reference files only; SKILL.md is rendered through content() instead.
     */
    public String renderReferenceContent(String content) {
        return content;
    }

    /** Reads this skill's SKILL.md file as raw static text. */
    protected final String staticSkillMdContent() {
        return readCachedFile(RelFile.fromPath("SKILL.md"));
    }

    /** Reads a static reference file from the skill directory. */
    public final Optional<String> referenceContent(String filePath) {
        RelFile file = RelFile.fromPath(filePath);
        // A missing path or a directory yields empty instead of an exception. This check goes to
        // disk even when reads are cached.
        if (!toAbsolutePath(file).toFile().isFile()) {
            return Optional.empty();
        }

        return Optional.of(renderReferenceContent(readCachedFile(file)));
    }

    private String readCachedFile(RelFile file) {
        try {
            return cachedSkillFolder == null
                    ? readFile(file) // Fallback to uncached read if skill folder could not be opened
                    : cachedSkillFolder.readStringUTF8(file);
        } catch (IOException e) {
            // Wrapped as unchecked with the absolute path, so callers of content() need no checked
            // handling.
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
        return skillDirectory.resolve(file.getFullPath());
    }

}
