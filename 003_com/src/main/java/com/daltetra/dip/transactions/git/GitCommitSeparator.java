/*
 * Splits a set of changed config files into commit definitions, and maps one tagged object to the
 * repository paths that hold it. The layout depends on the git mode given at construction.
 * commitDefsFromChanges sends plugin changes to a single plugin commit; otherwise it groups files
 * by the project folder they sit in, using commitDefsByProject. objectTreeFilter,
 * existingGitFilePathsForObject and commitDefForObect each switch over the object type and build
 * the same family of paths: prefixed with projects/<projectKey> when the mode is GLOBAL, and
 * without that prefix otherwise. Several branches list folders under the config directory, so
 * their results depend on which files exist at call time.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.git.ObjectSpecificDiffBuilder.DKUPathPrefixFilter;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.git.DSSGitModel.GitMode;
import com.daltetra.dip.transactions.git.DSSGitModel.PluginGitMode;
import com.daltetra.dip.transactions.git.GitModel.GitAuthor;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

/**
 * Depending on the git mode (global, by project, etc), segments a set of
 * changes in multiple commits
 */
public class GitCommitSeparator {
    /**
     * Layout switch read by every method. GLOBAL builds paths that start with
     * projects/<projectKey> and scans from the config folder. Any other value builds paths without
     * that prefix and scans from config/projects/<projectKey>.
     */
    private GitMode gitMode;
    /**
     * Stays null when the one-argument constructor is used, which disables the plugin check in
     * commitDefsFromChanges. When set, GLOBAL gives plugin commits a null item id, and any other
     * value uses the root folder's name as the id.
     */
    private PluginGitMode pluginGitMode;

    /**
     * With no plugin mode, commitDefsFromChanges never produces PLUGIN commits from this instance.
     */
    public GitCommitSeparator(GitMode gitMode) {
        this.gitMode = gitMode;
    }

    /**
     * Enables the plugin branch of commitDefsFromChanges; passing null for pluginGitMode behaves
     * like the one-argument constructor.
     */
    public GitCommitSeparator(GitMode gitMode, PluginGitMode pluginGitMode) {
        this.gitMode = gitMode;
        this.pluginGitMode = pluginGitMode;
    }

    /**
     * Buckets changed files by project and returns one PROJECT def per project key, followed by at
     * most one GLOBAL def for everything else. A file is attributed to a project only if its path
     * starts with "projects" and has more than two elements; the second element is the key.
     * Example: projects/P1/datasets/d.json has four elements and goes to P1, while a path outside
     * projects goes to the global bucket. An empty change list yields an empty list.
     */
    private List<DSSCommitDef> commitDefsByProject(List<RelFile> changes, GitAuthor author, String message) {
        List<DSSCommitDef> ret = new ArrayList<>();
        List<RelFile> global = new ArrayList<>();
        // HashMultimap keeps a set per key, so entries equal under RelFile's equals are kept once
        // per project. Key iteration order, and therefore the order of the project commits, is not
        // the input order.
        Multimap<String, RelFile> map = HashMultimap.create();
        for (RelFile rf : changes) {
            // Requiring more than two elements keeps a bare projects/P1 entry, the project folder
            // itself, in the global bucket. Only files inside a project folder are attributed to
            // that project.
            if (rf.getElements().length > 2 && "projects".equals(rf.getElements()[0])) {
                String project = rf.getElements()[1];
                map.put(project, rf);
            } else {
                global.add(rf);
            }
        }
        // The collection passed for each project is the multimap's view for that key, holding
        // exactly the files gathered for it in the loop above.
        for (String projectKey : map.keySet()) {
            ret.add(new DSSCommitDef(DSSCommitDef.CommitDefType.PROJECT, projectKey, author, message, (Collection) map.get(projectKey)));
        }
        // The GLOBAL def is created only when some change fell outside the projects folders, so
        // this method never returns an empty GLOBAL commit.
        if (!global.isEmpty()) {
            ret.add(new DSSCommitDef(DSSCommitDef.CommitDefType.GLOBAL, null, author, message, (Collection) global));
        }
        return ret;
    }

    /**
     * Decides how the changes of one transaction under root are split into commits. The plugin
     * check runs first and, when it matches, ignores gitMode entirely; only then does the
     * mode-based grouping apply. The returned list is empty only in non-global mode with no
     * changes; in GLOBAL mode it always has exactly one def.
     */
    public List<DSSCommitDef> commitDefsFromChanges(List<RelFile> changes, GitAuthor author, String message, File root) {
        if (pluginGitMode != null) {
            try {
                // Compares the transaction root with the plugins folder. A root equal to or inside
                // that folder sends every change into one PLUGIN def, without inspecting
                // individual paths.
                if (DKUFileUtils.isWithinOrSame(ApplicationConfigurator.getFile("plugins"), root)) {
                    // Example: a root named myplugin inside the plugins folder, with a non-GLOBAL
                    // plugin mode, gets item id "myplugin"; with GLOBAL plugin mode the id is
                    // null.
                    String pluginId = (pluginGitMode == PluginGitMode.GLOBAL) ? null : root.getName();
                    return Lists.newArrayList(new DSSCommitDef(DSSCommitDef.CommitDefType.PLUGIN,
                            pluginId, author, message, (Collection) changes));
                }
            } catch (IOException e) {
                // On IOException the plugin check is abandoned with a warning, and the changes
                // fall through to the project/global logic below. A failed check therefore never
                // stops the commit from being built.
                logger.warn("Could not check the transaction commit type (plugin/project): " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // In GLOBAL mode the per-project grouping is computed only to detect whether every change
        // belongs to a single project.
        if (gitMode == GitMode.GLOBAL) {
            List<DSSCommitDef> byProject = commitDefsByProject(changes, author, message);
            // commitDefsByProject gives its GLOBAL def a null itemId and each PROJECT def a
            // project key, so this test holds when exactly one PROJECT def was built and no file
            // was global. Examples: files only in P1 give a PROJECT commit for P1. Files in P1 and
            // P2 give two defs and hence one GLOBAL commit. An empty change list gives zero defs
            // and a GLOBAL commit with an empty collection.
            if (byProject.size() == 1 && byProject.get(0).itemId != null) {
                // All changes belong to a single project: keep the project commit
                return byProject;
            } else {
                // Uses the original changes list rather than the grouped pieces, so files reach
                // the commit in input order and without the per-project deduplication.
                return Lists.newArrayList(new DSSCommitDef(DSSCommitDef.CommitDefType.GLOBAL, null, author, message, (Collection) changes));
            }
        } else {
            // Non-global modes always split: one commit per project plus one GLOBAL commit for the
            // remaining files.
            return commitDefsByProject(changes, author, message);
        }
    }

    /**
     * Builds a JGit tree filter that selects one object's files during a tree walk. It returns
     * null for PROJECT outside GLOBAL mode and for any type not named in the switch, so callers
     * must handle null. Types in the trailing group throw NotImplementedException.
     */
    public TreeFilter objectTreeFilter(TaggableObjectRef object) {
        TreeFilter q = null;
        switch (object.type) {
            // Single-file types use PathFilter on the object's json path. Example: dataset d1 in
            // project P1 gives projects/P1/datasets/d1.json in GLOBAL mode and datasets/d1.json
            // otherwise.
            case DATASET:
                if (gitMode == GitMode.GLOBAL) {
                    q = PathFilter.create("projects/" + object.projectKey + "/datasets/" + object.id + ".json");
                } else {
                    q = PathFilter.create("datasets/" + object.id + ".json");
                }
                break;
            case STREAMING_ENDPOINT:
                if (gitMode == GitMode.GLOBAL) {
                    q = PathFilter.create("projects/" + object.projectKey + "/streaming-endpoints/" + object.id + ".json");
                } else {
                    q = PathFilter.create("streaming-endpoints/" + object.id + ".json");
                }
                break;
            // Types that may own several files pass their folder and the object id to
            // DKUPathPrefixFilter. Here the id is passed bare, without the trailing dot that
            // ARTICLE adds.
            case RECIPE:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/recipes", object.id);
                } else {
                    q = new DKUPathPrefixFilter("recipes", object.id);
                }
                break;
            case LABELING_TASK:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/labeling_tasks", object.id);
                } else {
                    q = new DKUPathPrefixFilter("labeling_tasks", object.id);
                }
                break;
            case SCENARIO:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/scenarios", object.id);
                } else {
                    q = new DKUPathPrefixFilter("scenarios", object.id);
                }
                break;
            case INSIGHT:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/insights", object.id);
                } else {
                    q = new DKUPathPrefixFilter("insights", object.id);
                }
                break;
            case DASHBOARD:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/dashboards", object.id);
                } else {
                    q = new DKUPathPrefixFilter("dashboards", object.id);
                }
                break;
            case WEB_APP:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/web_apps", object.id);
                } else {
                    q = new DKUPathPrefixFilter("web_apps", object.id);
                }
                break;
            case CODE_STUDIO:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/code_studios", object.id);
                } else {
                    q = new DKUPathPrefixFilter("code_studios", object.id);
                }
                break;
            case REPORT:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/code-reports", object.id);
                } else {
                    q = new DKUPathPrefixFilter("code-reports", object.id);
                }
                break;
            // Articles append "." to the id, so the prefix string stops at the dot: id a1 gives
            // "a1.", which is not a prefix of a name beginning "a10".
            case ARTICLE:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/wiki/articles", object.id + ".");
                } else {
                    q = new DKUPathPrefixFilter("wiki/articles", object.id + ".");
                }
                break;
            case AGENT_TOOL:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/agent-tools", object.id);
                } else {
                    q = new DKUPathPrefixFilter("agent-tools", object.id);
                }
                break;
            case AGENT_SKILL:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/agent-skills", object.id);
                } else {
                    q = new DKUPathPrefixFilter("agent-skills", object.id);
                }
                break;
            case SEMANTIC_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/semantic-models", object.id);
                } else {
                    q = new DKUPathPrefixFilter("semantic-models", object.id);
                }
                break;
            // In GLOBAL mode the filter covers the whole projects/<key> path. In any other mode q
            // stays null and the method returns null.
            case PROJECT:
                if (gitMode == GitMode.GLOBAL) {
                    q = PathFilter.create("projects/" + object.projectKey);
                }
                break;
            // Saved models use the same folder-plus-bare-id form as the types above.
            case SAVED_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    q = new DKUPathPrefixFilter("projects/" + object.projectKey + "/saved_models", object.id);
                } else {
                    q = new DKUPathPrefixFilter("saved_models", object.id);
                }
                break;
            // Deployer and code-studio-template paths do not depend on gitMode or projectKey; each
            // is always under its own top-level folder.
            case API_DEPLOYER_DEPLOYMENT:
                q = PathFilter.create("api-deployer/deployments/" + object.id + ".json");
                break;
            case API_DEPLOYER_SERVICE:
                q = PathFilter.create("api-deployer/published-services/" + object.id + ".json");
                break;
            case API_DEPLOYER_INFRA:
                q = PathFilter.create("api-deployer/infras/" + object.id + ".json");
                break;
            case PROJECT_DEPLOYER_DEPLOYMENT:
                q = PathFilter.create("project-deployer/deployments/" + object.id + ".json");
                break;
            case PROJECT_DEPLOYER_PROJECT:
                q = PathFilter.create("project-deployer/projects/" + object.id + ".json");
                break;
            case PROJECT_DEPLOYER_INFRA:
                q = PathFilter.create("project-deployer/infras/" + object.id + ".json");
                break;
            case CODE_STUDIO_TEMPLATE:
                q = PathFilter.create("code_studio_templates/" + object.id + ".json");
                break;
            case ANALYSIS:
            case STATISTICS_WORKSHEET:
            case MODEL_COMPARISON:
            case JUPYTER_NOTEBOOK:
            case LAMBDA_SERVICE:
            case MANAGED_FOLDER:
            case MODEL_EVALUATION_STORE:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK:
            case DATA_COLLECTION:
            case FLOW_ZONE:
                // These types have no mapping here and throw, rather than returning a null filter.
                throw new NotImplementedException();
            // A type not named in the switch leaves q null.
            default:
                break;
        }
        return q;
    }

    /**
     * Lists the entries directly inside folderRf, resolved against root, whose names start with
     * prefix. It returns their paths built from folderRf, so they are relative to root rather than
     * absolute. A missing folder, or one that is a plain file, yields an empty list. Subfolders
     * are not descended into, although a subfolder whose name matches is itself returned. Example:
     * with folderRf projects/P1/recipes holding r1.json, r1.py and r10.json, prefix "r1." returns
     * the first two.
     */
    private List<String> filePatternsForPrefix(RelFile folderRf, File root, String prefix) {
        List<String> ret = new ArrayList<>();
        File folder = folderRf.resolve(root);
        if (folder.isDirectory()) {
            // File.listFiles gives no defined order, so the returned paths are not sorted. Every
            // entry is logged at info level, matching or not.
            for (File f : folder.listFiles()) {
                logger.info("Adding file " + f);
                if (f.getName().startsWith(prefix)) {
                    ret.add(new RelFile(folderRf, f.getName()).getFullPath());
                }
            }
        }
        return ret;
    }

    /**
     * Converts a path in the projects/<key>/... form into the form the current mode uses. In
     * GLOBAL mode the full path is returned as is. Otherwise skipHead(2) is applied first,
     * matching the two-element projects/<key> prefix that the non-global branches of this class
     * leave out.
     */
    public String existingGitFilePathFor(RelFile globalRelFile) {
        if (gitMode == GitMode.GLOBAL) {
            return globalRelFile.getFullPath();
        } else {
            return globalRelFile.skipHead(2).getFullPath();
        }
    }

    /**
     * Lists the repository paths that currently hold an object. Single-file types get their json
     * path computed without checking that the file exists. Folder-based types are looked up on
     * disk, so an object with no matching files contributes nothing. Unlike commitDefForObect,
     * DASHBOARD throws here, and PROJECT outside GLOBAL mode gives an empty list.
     */
    public List<String> existingGitFilePathsForObject(TaggableObjectRef object) {
        List<String> filePaths = new ArrayList<>();
        switch (object.type) {
            case DATASET:
                if (gitMode == GitMode.GLOBAL) {
                    filePaths.add(new RelFile("projects", object.projectKey, "datasets", object.id + ".json").getFullPath());
                } else {
                    filePaths.add(new RelFile("datasets", object.id + ".json").getFullPath());
                }
                break;
            case STREAMING_ENDPOINT:
                if (gitMode == GitMode.GLOBAL) {
                    filePaths.add(new RelFile("projects", object.projectKey, "streaming-endpoints", object.id + ".json").getFullPath());
                } else {
                    filePaths.add(new RelFile("streaming-endpoints", object.id + ".json").getFullPath());
                }
                break;
            // Both branches scan the same folder on disk and differ only in how much of the path
            // is kept. GLOBAL scans from the config folder with prefix projects/<key>/recipes,
            // giving paths such as projects/P1/recipes/r1.json. Otherwise the scan starts at
            // config/projects/<key> with prefix recipes, giving recipes/r1.json.
            case RECIPE:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "recipes");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    // The "." suffix limits matches to this recipe's files: id r1 gives prefix
                    // "r1.", which r10.json does not match.
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("recipes");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    logger.info("project folder " + projectFolder);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            // Labeling tasks are treated as one json file here, even though objectTreeFilter
            // selects them by folder prefix.
            case LABELING_TASK:
                if (gitMode == GitMode.GLOBAL) {
                    filePaths.add(new RelFile("projects", object.projectKey, "labeling_tasks", object.id + ".json").getFullPath());
                } else {
                    filePaths.add(new RelFile("labeling_tasks", object.id + ".json").getFullPath());
                }
                break;
            // Scenarios use the same dotted prefix as recipes, so id s1 never picks up files of
            // s10.
            case SCENARIO:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "scenarios");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("scenarios");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            // Insights and most of the types below pass the bare id as prefix, so any entry whose
            // name starts with the id matches, with no boundary at a dot.
            case INSIGHT:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "insights");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("insights");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case WEB_APP:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "web_apps");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("web_apps");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case CODE_STUDIO:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "code_studios");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("code_studios");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case REPORT:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "code-reports");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("code-reports");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Articles sit two levels deep under wiki/articles and use the dotted prefix like
            // recipes.
            case ARTICLE:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "wiki", "articles");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("wiki", "articles");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            case AGENT_TOOL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "agent-tools");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("agent-tools");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case AGENT_SKILL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "agent-skills");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("agent-skills");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case SEMANTIC_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "semantic-models");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("semantic-models");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Only GLOBAL mode gives the project a path, namely its folder; otherwise nothing is
            // added and the list stays empty.
            case PROJECT:
                if (gitMode == GitMode.GLOBAL) {
                    filePaths.add(new RelFile("projects", object.projectKey).getFullPath());
                }
                break;
            // Saved models are matched by bare id prefix inside saved_models.
            case SAVED_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "saved_models");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePaths.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("saved_models");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePaths.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Deployer and template objects map to one fixed json path, independent of gitMode and
            // projectKey.
            case API_DEPLOYER_DEPLOYMENT:
                filePaths.add(new RelFile("api-deployer", "deployments", object.id + ".json").getFullPath());
                break;
            case API_DEPLOYER_SERVICE:
                filePaths.add(new RelFile("api-deployer", "published-services", object.id + ".json").getFullPath());
                break;
            case API_DEPLOYER_INFRA:
                filePaths.add(new RelFile("api-deployer", "infras", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_DEPLOYMENT:
                filePaths.add(new RelFile("project-deployer", "deployments", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_PROJECT:
                filePaths.add(new RelFile("project-deployer", "projects", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_INFRA:
                filePaths.add(new RelFile("project-deployer", "infras", object.id + ".json").getFullPath());
                break;
            case CODE_STUDIO_TEMPLATE:
                filePaths.add(new RelFile("code_studio_templates", object.id + ".json").getFullPath());
                break;
            case DASHBOARD:
            case ANALYSIS:
            case STATISTICS_WORKSHEET:
            case MODEL_COMPARISON:
            case JUPYTER_NOTEBOOK:
            case LAMBDA_SERVICE:
            case MANAGED_FOLDER:
            case MODEL_EVALUATION_STORE:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK:
            case DATA_COLLECTION:
            case FLOW_ZONE:
                // DASHBOARD is grouped with the unsupported types in this method, although both
                // other switches in this class handle it.
                throw new NotImplementedException();
            // Types not named above return an empty list, which is still logged below.
            default:
                break;
        }
        // Each call logs the object and its computed paths at info level.
        logger.info("file paths for " + object + " -> " + JSON.log(filePaths));
        return filePaths;
    }

    /**
     * Builds one commit def covering one object's files. The paths are the same as in
     * existingGitFilePathsForObject, except that DASHBOARD is supported and PROJECT outside GLOBAL
     * mode uses ".". The def is always typed PROJECT with object.projectKey, whatever the object
     * type. Folder scans reflect the disk at call time, and a type with no mapping gives a def
     * with an empty pattern list.
     */
    public DSSCommitDef commitDefForObect(TaggableObjectRef object, GitAuthor author, String message) {
        List<String> filePatterns = new ArrayList<>();
        switch (object.type) {
            // Example: dataset d1 of project P1 gives projects/P1/datasets/d1.json in GLOBAL mode
            // and datasets/d1.json otherwise.
            case DATASET:
                if (gitMode == GitMode.GLOBAL) {
                    filePatterns.add(new RelFile("projects", object.projectKey, "datasets", object.id + ".json").getFullPath());
                } else {
                    filePatterns.add(new RelFile("datasets", object.id + ".json").getFullPath());
                }
                break;
            case STREAMING_ENDPOINT:
                if (gitMode == GitMode.GLOBAL) {
                    filePatterns.add(new RelFile("projects", object.projectKey, "streaming-endpoints", object.id + ".json").getFullPath());
                } else {
                    filePatterns.add(new RelFile("streaming-endpoints", object.id + ".json").getFullPath());
                }
                break;
            // Recipes use the dotted id prefix, so files of a recipe whose id merely starts with
            // this one are excluded.
            case RECIPE:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "recipes");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("recipes");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            case LABELING_TASK:
                if (gitMode == GitMode.GLOBAL) {
                    filePatterns.add(new RelFile("projects", object.projectKey, "labeling_tasks", object.id + ".json").getFullPath());
                } else {
                    filePatterns.add(new RelFile("labeling_tasks", object.id + ".json").getFullPath());
                }
                break;
            case SCENARIO:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "scenarios");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("scenarios");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            // Insights match on the bare id prefix, scanning from the config folder in GLOBAL mode
            // and from the project folder otherwise.
            case INSIGHT:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "insights");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("insights");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Dashboards are scanned like insights, with the bare id as prefix inside the
            // dashboards folder.
            case DASHBOARD:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "dashboards");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("dashboards");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case WEB_APP:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "web_apps");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("web_apps");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Code studios, reports, agent tools, agent skills and semantic models below all
            // follow the same bare-id scan pattern.
            case CODE_STUDIO:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "code_studios");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("code_studios");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case REPORT:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "code-reports");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("code-reports");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Articles sit under wiki/articles and keep the dotted prefix.
            case ARTICLE:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "wiki", "articles");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id + "."));
                } else {
                    RelFile prefix = new RelFile("wiki", "articles");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id + "."));
                }
                break;
            case AGENT_TOOL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "agent-tools");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("agent-tools");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case AGENT_SKILL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "agent-skills");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("agent-skills");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            case SEMANTIC_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "semantic-models");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("semantic-models");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // The project pattern is its projects/<key> folder in GLOBAL mode.
            case PROJECT:
                if (gitMode == GitMode.GLOBAL) {
                    filePatterns.add(new RelFile("projects", object.projectKey).getFullPath());
                } else {
                    // Outside GLOBAL mode the single pattern "." stands for the root that the
                    // project-relative paths in this class are built from.
                    filePatterns.add(".");
                }
                break;
            case SAVED_MODEL:
                if (gitMode == GitMode.GLOBAL) {
                    RelFile prefix = new RelFile("projects", object.projectKey, "saved_models");
                    File configRoot = ApplicationConfigurator.getFile("config");
                    filePatterns.addAll(filePatternsForPrefix(prefix, configRoot, object.id));
                } else {
                    RelFile prefix = new RelFile("saved_models");
                    File projectFolder = ApplicationConfigurator.getFile("config", "projects", object.projectKey);
                    filePatterns.addAll(filePatternsForPrefix(prefix, projectFolder, object.id));
                }
                break;
            // Deployer paths are fixed. The resulting def is still typed PROJECT and carries
            // whatever projectKey the reference holds.
            case API_DEPLOYER_DEPLOYMENT:
                filePatterns.add(new RelFile("api-deployer", "deployments", object.id + ".json").getFullPath());
                break;
            case API_DEPLOYER_SERVICE:
                filePatterns.add(new RelFile("api-deployer", "published-services", object.id + ".json").getFullPath());
                break;
            case API_DEPLOYER_INFRA:
                filePatterns.add(new RelFile("api-deployer", "infras", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_DEPLOYMENT:
                filePatterns.add(new RelFile("project-deployer", "deployments", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_PROJECT:
                filePatterns.add(new RelFile("project-deployer", "projects", object.id + ".json").getFullPath());
                break;
            case PROJECT_DEPLOYER_INFRA:
                filePatterns.add(new RelFile("project-deployer", "infras", object.id + ".json").getFullPath());
                break;
            // Code studio templates live in a top-level folder, independent of gitMode.
            case CODE_STUDIO_TEMPLATE:
                filePatterns.add(new RelFile("code_studio_templates", object.id + ".json").getFullPath());
                break;
            case ANALYSIS:
            case STATISTICS_WORKSHEET:
            case MODEL_COMPARISON:
            case JUPYTER_NOTEBOOK:
            case LAMBDA_SERVICE:
            case MANAGED_FOLDER:
            case MODEL_EVALUATION_STORE:
            case SQL_NOTEBOOK:
            case SEARCH_NOTEBOOK:
            case DATA_COLLECTION:
            case FLOW_ZONE:
                // These types throw instead of producing a def.
                throw new NotImplementedException();
            // Unlisted types leave filePatterns empty, so the def covers no files.
            default:
                break;
        }
        // Patterns are strings relative to the repository root in the current mode, unlike the
        // RelFile collections passed by commitDefsFromChanges.
        return new DSSCommitDef(DSSCommitDef.CommitDefType.PROJECT, object.projectKey, author, message, filePatterns);
    }

    /**
     * One logger under the category dku.git.commits is shared by all instances and used by every
     * method above.
     */
    private static Logger logger = Logger.getLogger("dku.git.commits");
}
