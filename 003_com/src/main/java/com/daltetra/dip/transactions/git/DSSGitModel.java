/*
 * Holds Git-related data types: the repository layout modes for projects and plugins, diff and log
 * results tied to a tagged object or a project files folder, the log of a code studio push, and a
 * project's external library settings. The diff types copy every field of an existing
 * MultiCommitDiff by reference and add identifying fields, so they share collections with the
 * source diff.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DSSGitModel {

    public enum GitMode {
        GLOBAL, // Single global repo, all projects mixed
        PROJECT // One git repo per project
    }


    public enum PluginGitMode {
        GLOBAL, // Single global repo, all plugins mixed
        PLUGIN // One git repo per plugin
    }

    public static class ObjectDiff extends GitModel.MultiCommitDiff {
        public TaggableObjectsService.TaggableObjectRef object;

        /**
         * The fields are copied by plain assignment, so diffEntries and the other collections are
         * the same objects as in other, and a change made through either one shows in both.
         */
        public ObjectDiff(GitModel.MultiCommitDiff other, TaggableObjectsService.TaggableObjectRef tor) {
            this.diffEntries = other.diffEntries;
            this.addedLines = other.addedLines;
            this.removedLines = other.removedLines;
            this.changedFiles = other.changedFiles;
            this.commitFrom = other.commitFrom;
            this.commitTo = other.commitTo;
            this.object = tor;
        }
    }

    /**
     * Folders inside a project; usesObjectId tells whether paths under the folder are split per
     * object id.
     */
    public enum ProjectFilesFolders {
        LIB("lib", false),
        RECIPES("recipes", false),
        CODE_STUDIO("code_studios",  true);

        public final String value;
        public final boolean usesObjectId;

        ProjectFilesFolders(String text, boolean usesObjectId) {
            this.value = text;
            this.usesObjectId = usesObjectId;
        }

        /**
         * Returns path segments relative to the project: LIB gives ["lib"] and ignores tor, while
         * CODE_STUDIO with tor.id "abc" gives ["code_studios", "abc"]. tor may therefore be null
         * only for folders that do not use object ids.
         */
        public String[] pathInProject(TaggableObjectsService.TaggableObjectRef tor) {
            if (usesObjectId) {
                return new String[]{value, tor.id};
            } else {
                return new String[]{value};
            }
        }
    }

    public static class ProjectFilesDiff extends GitModel.MultiCommitDiff {
        public String projectKey;
        public String objectId;
        public String root;

        public ProjectFilesDiff(GitModel.MultiCommitDiff other, String projectKey, String objectId, String root) {
            this.diffEntries = other.diffEntries;
            this.addedLines = other.addedLines;
            this.removedLines = other.removedLines;
            this.changedFiles = other.changedFiles;
            this.commitFrom = other.commitFrom;
            this.commitTo = other.commitTo;
            this.projectKey = projectKey;
            this.objectId = objectId;
            this.root = root;
        }
    }

    public static class ObjectLog extends GitModel.DKULog {
        public TaggableObjectsService.TaggableObjectRef object;
    }

    public static class ProjectFilesLog extends GitModel.DKULog {
        public String	projectKey;
        public String objectId;
    }


    public static class CodeStudioPushZoneLog {
        public List<GitModel.DKULogEntry> logEntries;
        public boolean pushCommitted = false;

        /**
         * Reuses the log's entry list rather than copying it.
         */
        public CodeStudioPushZoneLog(ProjectFilesLog log, boolean committed) {
            this.pushCommitted = committed;
            this.logEntries =log.logEntries;
        }

        /**
         * Starts with an empty mutable list and pushCommitted set to false.
         */
        public CodeStudioPushZoneLog() {
            this.pushCommitted = false;
            this.logEntries = new ArrayList<>();
        }
    }


    /**
     * pythonPath and rsrcPath default to "python" and "R"; the getters below drop null, empty and
     * whitespace-only entries.
     */
    public static class ExternalLibraries {
        public Map<String, GitModel.GitReference> gitReferences = new HashMap<>();
        public Set<String> pythonPath = Sets.newHashSet("python");
        public Set<String> rsrcPath = Sets.newHashSet("R");
        public List<String> importLibrariesFromProjects = new ArrayList<>();

        /**
         * Only this list is null-checked, and a null list yields a fresh empty list; pythonPath
         * and rsrcPath must be non-null, or the other two getters throw NullPointerException.
         */
        public List<String> getNonNullLibrariesFromProjects() {
            if (importLibrariesFromProjects == null) {
                return new ArrayList<>();
            } else {
                return importLibrariesFromProjects.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
            }
        }

        public List<String> getNonNullPythonPaths() {
            return pythonPath.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }

        public List<String> getNonNullRSrcPaths() {
            return rsrcPath.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        }

    }
}
