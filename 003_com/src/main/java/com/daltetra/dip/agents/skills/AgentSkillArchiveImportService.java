/*
 * Imports agent skills from an uploaded ZIP in two phases that must run in order. prepare extracts
 * the archive into a staging folder, picks the SKILL.md descriptors, checks resource sizes, parses
 * descriptors and drops clashing names, recording each problem as a failure instead of aborting.
 * import_T then works inside the current write transaction: it skips names already present in the
 * project, creates each remaining skill and copies its staged folder into the skill folder.
 * Collected failures become the result's messages. validateArchiveSize is a separate size check on
 * the archive itself.
 */
package com.daltetra.dip.agents.skills;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentSkillArchiveImportService {
    private static final String SKILL_FILE_NAME = "SKILL.md";

    @Autowired
    private AgentSkillContentService contentService;

    @Autowired
    private AgentSkillResourcesService resourcesService;

    @Autowired
    private AgentSkillsCRUDService crudService;

    @Autowired
    private AgentSkillsDAO skillsDAO;

    /**
     * Extraction errors become ERR_INVALID_SKILL_ARCHIVE: a ZipException gets a generic message,
     * while an IllegalArgumentException passes its own message through.
     */
    public PreparedArchive prepare(File archiveFile, File workDirectory) throws Exception {
        File stagingRoot = new File(workDirectory, "staged");

        try {
            ZipUnzipDir.extractFolder(archiveFile, stagingRoot, false);
        } catch (ZipException e) {
            throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_ARCHIVE,
                    "The uploaded file is not a valid ZIP archive", e);
        } catch (IllegalArgumentException e) {
            throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_ARCHIVE, e.getMessage(), e);
        }

        Path stagingPath = stagingRoot.toPath();
        List<Path> candidateDescriptors;
        // Keeps regular files (links not followed) named SKILL.md in any case, at depth one
        // ("SKILL.md") or two ("a/SKILL.md"), outside macOS metadata. Sorting by slash path gives
        // a stable order for the selection and duplicate checks below.
        try (Stream<Path> extractedFiles = Files.walk(stagingPath)) {
            candidateDescriptors = extractedFiles
                    .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                    .filter(path -> SKILL_FILE_NAME.equalsIgnoreCase(path.getFileName().toString()))
                    .filter(path -> stagingPath.relativize(path).getNameCount() <= 2)
                    .filter(path -> !isIgnoredMetadataPath(toArchivePath(stagingPath.relativize(path))))
                    .sorted(Comparator.comparing(path -> toArchivePath(stagingPath.relativize(path))))
                    .toList();
        }

        // Wrongly cased names count here, so an archive holding only "skill.md" passes this check
        // and is reported as a failure below instead.
        if (candidateDescriptors.isEmpty()) {
            throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_ARCHIVE,
                    "The archive does not contain a " + SKILL_FILE_NAME + " file at the archive root or directly inside a top-level folder");
        }

        List<Path> descriptors = candidateDescriptors.stream()
                .filter(path -> SKILL_FILE_NAME.equals(path.getFileName().toString()))
                .toList();

        List<ImportFailure> failures = new ArrayList<>();
        // An exact SKILL.md at the archive root makes the whole archive one skill; folder
        // descriptors are then ignored without any failure.
        Path rootDescriptor = descriptors.stream()
                .filter(path -> stagingPath.equals(path.getParent()))
                .findFirst()
                .orElse(null);
        List<Path> selectedDescriptors = new ArrayList<>();
        if (rootDescriptor != null) {
            selectedDescriptors.add(rootDescriptor);
        } else {
            selectedDescriptors.addAll(descriptors);
            Set<Path> skillRoots = descriptors.stream()
                    .map(Path::getParent)
                    .collect(Collectors.toSet());
            // A wrongly cased descriptor is reported only if its folder has no exact SKILL.md:
            // "a/skill.md" alone fails, but "b/Skill.md" beside "b/SKILL.md" is silently ignored.
            for (Path descriptor : candidateDescriptors) {
                if (!SKILL_FILE_NAME.equals(descriptor.getFileName().toString())
                        && !skillRoots.contains(descriptor.getParent())) {
                    failures.add(new ImportFailure(toArchivePath(stagingPath.relativize(descriptor)),
                            "Agent skill file must be named exactly '" + SKILL_FILE_NAME + "'"));
                }
            }
        }

        List<PreparedSkill> parsedSkills = new ArrayList<>();
        Set<String> skillIds = new HashSet<>();
        Set<String> duplicateSkillIds = new HashSet<>();
        for (Path descriptor : selectedDescriptors) {
            String descriptorPath = toArchivePath(stagingPath.relativize(descriptor));
            boolean invalidResource = false;
            // For a root descriptor this walks the whole staging tree. All oversized files are
            // reported before the skill is skipped, not just the first.
            try (Stream<Path> skillFiles = Files.walk(descriptor.getParent())) {
                for (Path skillFile : skillFiles
                        .filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                        .filter(path -> !isIgnoredMetadataPath(toArchivePath(stagingPath.relativize(path))))
                        .toList()) {
                    try {
                        resourcesService.validateResourceSize(Files.size(skillFile));
                    } catch (IllegalArgumentException e) {
                        failures.add(new ImportFailure(toArchivePath(stagingPath.relativize(skillFile)), e.getMessage()));
                        invalidResource = true;
                    }
                }
            }
            if (invalidResource) {
                continue;
            }

            AgentSkillContent content;
            try {
                // Any parse error is recorded against the descriptor path and only this skill is
                // skipped.
                content = contentService.parse(Files.readAllBytes(descriptor));
            } catch (Exception e) {
                failures.add(new ImportFailure(descriptorPath, e.getMessage()));
                continue;
            }

            // A name seen twice goes into duplicateSkillIds; the pass below then drops every skill
            // with that name. If "a/SKILL.md" and "b/SKILL.md" both parse to name "x", both are
            // rejected.
            if (!skillIds.add(content.name)) {
                duplicateSkillIds.add(content.name);
            }
            // A root descriptor relativizes to an empty path, giving rootPath "", which import_T
            // treats as the staging root itself.
            parsedSkills.add(new PreparedSkill(toArchivePath(stagingPath.relativize(descriptor.getParent())),
                    descriptorPath, content));
        }

        List<PreparedSkill> skills = new ArrayList<>();
        for (PreparedSkill skill : parsedSkills) {
            if (duplicateSkillIds.contains(skill.content().name)) {
                failures.add(new ImportFailure(skill.descriptorPath(),
                        "The archive contains multiple agent skills with id '" + skill.content().name + "'"));
                continue;
            }
            skills.add(skill);
        }

        return new PreparedArchive(stagingRoot, skills, failures);
    }

    public void validateArchiveSize(long sizeBytes) throws CodedException {
        // The limit is twenty times the per-resource upload limit; a size exactly at the limit is
        // accepted.
        long maxArchiveSizeBytes = 20L * AgentSkillResourcesService.MAX_RESOURCE_UPLOAD_SIZE_BYTES;
        if (sizeBytes > maxArchiveSizeBytes) {
            throw new CodedException(AgentSkillCodes.ERR_INVALID_SKILL_ARCHIVE,
                    "Zip files must be " + FileUtils.byteCountToDisplaySize(maxArchiveSizeBytes) + " or smaller");
        }
    }

    /**
     * Needs an active write transaction. The archive's failure list is copied, so the prepared
     * archive is left unchanged.
     */
    public ImportResult import_T(AuthCtx user, String projectKey, PreparedArchive archive) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        ImportResult result = new ImportResult();
        List<ImportFailure> failures = new ArrayList<>(archive.failures);

        List<PreparedSkill> skillsToImport = new ArrayList<>();
        for (PreparedSkill preparedSkill : archive.skills) {
            // All existence checks run before any creation. Names inside the archive are already
            // unique, so only clashes with the project remain.
            if (skillsDAO.exists(projectKey, preparedSkill.content().name)) {
                failures.add(new ImportFailure(preparedSkill.descriptorPath(),
                        "Agent skill id '" + preparedSkill.content().name + "' already exists in project " + projectKey));
            } else {
                skillsToImport.add(preparedSkill);
            }
        }

        for (PreparedSkill preparedSkill : skillsToImport) {
            // The target folder comes from the id held by the created skill.
            AgentSkill skill = crudService.createImported(user, projectKey, preparedSkill.content());
            RelFile skillRoot = contentService.getSkillFolder(projectKey, skill.id);
            File sourceRoot = preparedSkill.rootPath().isEmpty()
                    ? archive.stagingRoot
                    : new File(archive.stagingRoot, preparedSkill.rootPath());
            // The source rejects symlinks. The copy filter drops macOS metadata again, so those
            // files never reach the skill folder.
            NativeFS sourceFS = NativeFS.from(sourceRoot).skipFileTypeCheck(false).rejectSymlinks(true).build();
            FSUtils.newRecursiveCopy()
                    .filter((fs, path) -> !isIgnoredMetadataPath(path.getFullPath()))
                    .from(sourceFS)
                    .to(t, skillRoot)
                    .run();
            result.importedSkillIds.add(skill.id);
        }

        // Added after the imports because the severity depends on them: errors if nothing was
        // imported, warnings otherwise.
        result.addFailures(failures);

        return result;
    }

    /**
     * Splits on '/', so callers pass slash-separated paths; any matching component counts, as in
     * "__MACOSX/a/SKILL.md" or "a/.DS_Store".
     */
    private boolean isIgnoredMetadataPath(String path) {
        for (String component : path.split("/")) {
            if ("__MACOSX".equals(component) || ".DS_Store".equals(component)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalises platform separators, so "a\SKILL.md" on Windows becomes "a/SKILL.md"; an empty
     * path stays "".
     */
    private String toArchivePath(Path path) {
        return path.toString().replace(File.separatorChar, '/');
    }

    /**
     * Built only by prepare; the staging root it carries is the copy source later used by
     * import_T.
     */
    public static final class PreparedArchive {
        private final File stagingRoot;
        private final List<PreparedSkill> skills;
        private final List<ImportFailure> failures;

        private PreparedArchive(File stagingRoot, List<PreparedSkill> skills, List<ImportFailure> failures) {
            this.stagingRoot = stagingRoot;
            this.skills = skills;
            this.failures = failures;
        }

        @VisibleForTesting
        List<PreparedSkill> skills() {
            return skills;
        }

        @VisibleForTesting
        List<ImportFailure> failures() {
            return failures;
        }
    }

    /**
     * rootPath is the skill folder relative to the staging root ("" for a root skill);
     * descriptorPath labels failures.
     */
    record PreparedSkill(String rootPath, String descriptorPath, AgentSkillContent content) {
    }

    public static class ImportResult {
        public List<String> importedSkillIds = new ArrayList<>();
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();

        private void addFailures(List<ImportFailure> failures) {
            for (ImportFailure failure : failures) {
                String details = failure.archivePath + ": " + failure.message;
                messages.addMessage(importedSkillIds.isEmpty()
                        ? InfoMessage.error("Agent skill was not imported", details)
                        : InfoMessage.warning("Agent skill was not imported", details));
            }
        }
    }

    /**
     * A rejected item identified by its slash-separated archive path.
     */
    static final class ImportFailure {
        final String archivePath;
        final String message;

        ImportFailure(String archivePath, String message) {
            this.archivePath = archivePath;
            this.message = message;
        }
    }
}
