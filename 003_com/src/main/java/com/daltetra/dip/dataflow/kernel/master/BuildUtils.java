/*
 * Names and ids jobs, and takes a snapshot of the project configuration that a job needs before it
 * runs. prepareJobDef builds a missing name from the job outputs, using detectOutputType to
 * resolve each output's kind. The copyJobLocalConfig overloads first gather a set of project keys:
 * by walking the flow graph upstream from outputs, from reverse starting points, from
 * external-library projects, or from a single scenario project. They then copy the matching paths
 * of the read transaction into an InMemoryDiff through getConfigFilter. The returned
 * JobLocalConfigSnapshot must later write that diff to disk with copyConfigOnDisk, outside any
 * transaction. copyJobEnvFile and captureEnvironmentVariables add install and environment files to
 * the job folder.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.HDFSConnection.ACLSynchronizationMode;
import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.AppManifest.RecipeAppManifests;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.JobDef.JobOutput;
import com.daltetra.dip.coremodel.JobDef.JobType;
import com.daltetra.dip.coremodel.JobDef.ReverseJobStartingPoint;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class BuildUtils {

    /**
     * A name is built only when jd.name is null, and the id is assigned in every case. Reverse
     * forced builds are named after their starting point ids. Other jobs list each output's
     * display name, with any partition shown in parentheses and its slashes turned into
     * underscores. For example, prefix "Build" with dataset "a" at partition "p/1" and dataset "b"
     * gives "Build a (p_1), b".
     */
    public static void prepareJobDef(final String prefix, JobDef jd) throws IOException {
        if (jd.name == null) {
            if (jd.type == JobType.REVERSE_FORCED_BUILD) {
                jd.name = prefix + " from ";
                jd.name += jd.reverseStartingPoints.stream().map(sp -> sp.id).collect(Collectors.joining(", "));
            } else {
                jd.name = prefix + " ";
                for (int i = 0; i < jd.outputs.size(); i++) {
                    JobOutput output = jd.outputs.get(i);

                    //ensure non null type
                    output.type = detectOutputType(output);

                    switch (output.type) {
                        case SAVED_MODEL:
                            // Saved models contribute only their display name. No partition suffix
                            // is added for them, unlike folders, stores, knowledge and datasets.
                            SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatoryUnsafe(output.targetDatasetProjectKey, output.targetDataset);
                            jd.name += sm.name;
                            break;
                        case MANAGED_FOLDER:
                            ManagedFolder mf = SpringUtils.getBean(ManagedFolderDAO.class).getMandatory(output.targetDatasetProjectKey, output.targetDataset);
                            jd.name += mf.name + (output.targetPartition == null ? "" : " (" + output.targetPartition.replace("/", "_") + ")");
                            break;
                        case MODEL_EVALUATION_STORE:
                            ModelEvaluationStore mes = SpringUtils.getBean(ModelEvaluationStoresDAO.class).getMandatory(output.targetDatasetProjectKey, output.targetDataset);
                            jd.name += mes.name + (output.targetPartition == null ? "" : " (" + output.targetPartition.replace("/", "_") + ")");
                            break;
                        case RETRIEVABLE_KNOWLEDGE:
                            RetrievableKnowledge rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getMandatory(output.targetDatasetProjectKey, output.targetDataset);
                            jd.name += rk.name + (output.targetPartition == null ? "" : " (" + output.targetPartition.replace("/", "_") + ")");
                            break;
                        case DATASET:
                            jd.name += output.targetDataset + (output.targetPartition == null ? "" : " (" + output.targetPartition.replace("/", "_") + ")");
                            break;
                        case STREAMING_ENDPOINT:
                            jd.name += output.targetDataset;
                            break;
                        // Other kinds add no text, but the separator below is still appended after
                        // them.
                        default:
                            // source type for example
                            break;
                    }
                    // Separators go between outputs only, so the last output has no trailing
                    // comma.
                    if (i != jd.outputs.size() - 1) {
                        jd.name += ", ";
                    }
                }
            }
            // Long names are cut to 200 characters. Math.min keeps substring in range when the
            // name is already shorter.
            jd.name = jd.name.substring(0, Math.min(jd.name.length(), 200));
        }
        jd.assignIdFromNameAndTimestamp();
    }

    /**
     * Probes the DAOs in a fixed order: saved model, managed folder, model evaluation store,
     * retrievable knowledge. The first match wins, and when nothing matches the output is treated
     * as a dataset. With a null stored type this method can never return STREAMING_ENDPOINT or any
     * other kind.
     */
    public static FCType detectOutputType(JobOutput o) throws IOException {
        if (o.type != null) {
            return o.type;
        }

        // check if saved model
        SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getOrNullUnsafe(o.targetDatasetProjectKey, o.targetDataset);
        if (sm != null) {
            return FCType.SAVED_MODEL;
        }

        // check if managed odb
        ManagedFolder odb = SpringUtils.getBean(ManagedFolderDAO.class).getOrNullUnsafe(o.targetDatasetProjectKey, o.targetDataset);
        if (odb != null) {
            return FCType.MANAGED_FOLDER;
        }

        // check if model evaluations store
        ModelEvaluationStore mes = SpringUtils.getBean(ModelEvaluationStoresDAO.class).getOrNullUnsafe(o.targetDatasetProjectKey, o.targetDataset);
        if (mes != null) {
            return FCType.MODEL_EVALUATION_STORE;
        }

        // check if retrievable knowledge
        RetrievableKnowledge rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getOrNullUnsafe(o.targetDatasetProjectKey, o.targetDataset);
        if (rk != null) {
            return FCType.RETRIEVABLE_KNOWLEDGE;
        }

        //it's a dataset
        return FCType.DATASET;
    }

    /**
     * Decides, path by path, what goes into the job's config snapshot. Exclusions are tested
     * before inclusions, so their order matters: a .git path or a notebook is rejected before any
     * project or extension rule is reached. Inside projects/, only projects in usefulProjects are
     * kept; outside it, everything is kept except the listed folders, root journals and PNG files.
     */
    private static RelFileFilter getConfigFilter(final AuthCtx authCtx, final Set<String> usefulProjects, @Nullable final String scenarioId) {
        return new RelFileFilter() {

            // Matches the whole path: one project-key segment, then one of the listed
            // sub-directories, then anything. So "projects/P/recipes/r.json" matches and
            // "projects/P/scenarios/s.json" does not.
            private final Pattern PROJECT_PATTERN = Pattern.compile("projects/[^/]*/(lib|saved_models|datasets|explore|recipes|managed_folders|streaming-endpoints|model_evaluation_stores|labeling_tasks|knowledge-banks|agent-tools|zones)/.*"); // list of project sub-directories we want to catch

            // The DSS user is resolved once, when the filter is created, and reused for every
            // path.
            private final String user = authCtx.getAssociatedDSSUser();

            @Override
            public boolean accept(ReadOnlyFS fs, RelFile file) throws IOException {
                String fullPath = file.getFullPath();

                // Excluding .git folder
                if (fullPath.startsWith(".git/")) {
                    return false;
                }

                // Excluding empty sqlite journal files
                if (!fullPath.startsWith("projects/") && fullPath.endsWith("-journal")) {
                    return false;
                }

                if (fullPath.startsWith("ipython_notebooks/")) {
                    return false;
                }

                if  (fullPath.startsWith("code_studio_templates/")) {
                    return false;
                }

                if (fullPath.startsWith("user-data/")) {
                    // Only the current user's own folder and what is under it are kept. With a
                    // null user, every path under user-data/ is rejected.
                    if (user != null && (fullPath.equals("user-data/" + user) || fullPath.startsWith("user-data/" + user + "/"))) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (fullPath.startsWith("projects/")) {
                    // chunks[1] is the project key and chunks[2] is the first sub-directory inside
                    // the project.
                    String[] chunks = fullPath.split("/");

                    if (!usefulProjects.contains(chunks[1])) {
                        return false;
                    }

                    if (chunks.length > 2 && ".git".equals(chunks[2])) {
                        return false;
                    }

                    // Directories of a useful project are all kept, so the folder tree exists even
                    // when the files inside it are filtered out.
                    if (fs.isDirectory(file)) { // keep all directories
                        return true;
                    }

                    // PROJECT specific filters

                    if (fullPath.endsWith("variables.json")) {
                        return true;
                    }

                    if (fullPath.endsWith("active-bundle.json")) {
                        return true;
                    }

                    if (fullPath.endsWith("params.json")) {
                        return true;
                    }

                    if (fullPath.contains(".dss-meta")) {
                        return true;
                    }

                    // Plugin settings files are kept only when they sit under the project's
                    // plugins directory.
                    if ("plugins".equals(chunks[2]) && fullPath.endsWith("settings.json")) {
                        return true;
                    }

                    // The scenario's own file is kept only when a scenarioId is given. For
                    // example, scenarioId "s1" accepts "projects/P/scenarios/s1.json" but not the
                    // other scenario files.
                    if (StringUtils.isNotBlank(scenarioId) && fullPath.endsWith("scenarios/" + scenarioId + ".json")) {
                        return true;
                    }

                    // Any other project file is kept only if PROJECT_PATTERN matches its full
                    // path.
                    return PROJECT_PATTERN.matcher(fullPath).matches();
                } else { // non projects folders
                    // Outside projects/, every path that got past the exclusions above is kept,
                    // except PNG images.
                    if (fullPath.endsWith(".png")) {
                        return false;
                    }

                    return true;
                }
            }
        };
    }

    /**
     * Holds the in-memory copy of the config and both possible disk destinations. The archive is
     * used when it exists as a file; copyJobLocalConfig creates it as an empty file when zipping
     * is enabled.
     */
    public static class JobLocalConfigSnapshot {
        private final InMemoryDiff fileContents;
        private final File localConfigFolder;
        private final File localConfigArchive;

        public JobLocalConfigSnapshot(InMemoryDiff fileContents, File localConfigFolder, File localConfigArchive) {
            this.fileContents = fileContents;
            this.localConfigFolder = localConfigFolder;
            this.localConfigArchive = localConfigArchive;
        }

        public void copyConfigOnDisk() throws IOException {
            // Must run with no attached transaction. The content was already captured in memory,
            // so this disk write does not depend on a transaction being held.
            TransactionContext.assertNoAttachedTransaction();
            try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.jobs.copyConfigOnDisk")) {
                if (localConfigArchive.isFile()) {
                    logger.info("Copying config on disk in archive " + localConfigArchive);
                    // The zip is written at the fastest deflate level, with every entry placed
                    // under LOCALCONFIG_FOLDER_NAME inside the archive.
                    try (ZipWriteFS zipFs = new ZipWriteFS(localConfigArchive, Deflater.BEST_SPEED)) {
                        FSUtils.newRecursiveCopy()
                                .from(fileContents)
                                .to(zipFs, FlowJobUtils.LOCALCONFIG_FOLDER_NAME)
                                .run();
                    }
                } else {
                    logger.info("Copying config on disk in " + localConfigFolder);
                    // The number of copy workers comes from a config parameter and defaults to 1.
                    int parallelism = DKUApp.getParams().getIntParam("dku.jobs.localconfig.fastCopyParallelism", 1);
                    logger.info("Using optimized copy method, with parallelism: " + parallelism);
                    // The folder copy writes files directly, with atomic writes and file-type
                    // checks turned off.
                    FSUtils.newRecursiveCopy()
                            .from(fileContents)
                            .to(NativeFS.from(localConfigFolder)
                                        .skipFileTypeCheck(true)
                                        .atomicWrite(false)
                                        .build())
                            .parallelism(parallelism)
                            .dryRun(false)
                            .run();
                }
                logger.info("Copied config on disk");
            }
        }
    }

    /** Copy project needed */
    public static JobLocalConfigSnapshot copyJobLocalConfig(AuthCtx authCtx, FlowGraph graphUnsafe, JobDef jd) throws Exception {
        // This overload must run while a read transaction is attached, since the snapshot is taken
        // from it.
        final TransactionRef t = TransactionContext.retrieveRead();        
        final Set<String> usefulProjects = new HashSet<>();
        // visited is shared by all outputs, so graph nodes that several outputs share are walked
        // only once.
        final Set<String> visited = new HashSet<>();
        boolean collectDownstreamProjectsOfExposedObjects = false;

        // if impersonation and subdirectories acl sync, need to also scan downstream projects
        // in case on of the datasets written are visibles in those projects (ie. are exposed)
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        // Downstream projects are collected only when impersonation is enabled and at least one
        // HDFS connection uses SUBDIRECTORY ACL synchronization. The parameter below forces
        // collection on in every case.
        if (impersonationService.isEnabled()) {
            collectDownstreamProjectsOfExposedObjects = ConnectionsDAO.get().listUnsafe().values().stream()
                    .filter(c -> "HDFS".equals(c.type))
                    .anyMatch(c -> ((HDFSConnection) c).params.aclSynchronizationMode == ACLSynchronizationMode.SUBDIRECTORY);
        }
        if (DKUApp.getParams().getBoolParam("dku.jobs.localconfig.forceCollectDownstreamProjectsOfExposedObjects", false)) {
            collectDownstreamProjectsOfExposedObjects = true;
        }

        for (final JobOutput output : jd.outputs) {
            // Each output is looked up in the graph by its full dataset name, whatever its actual
            // kind.
            collectUsefulProjects(graphUnsafe, new DatasetLoc(output.targetDatasetProjectKey, output.targetDataset).getFullName(), usefulProjects, visited, collectDownstreamProjectsOfExposedObjects);
        }

        for (final ReverseJobStartingPoint startingPoint : jd.reverseStartingPoints) {
            collectUsefulProjectsFromStartingPoint(graphUnsafe, new AnyLoc(startingPoint.projectKey, startingPoint.id), usefulProjects);
        }

        // Every project named as a library source must grant the caller READ_CONF. A failure is
        // rethrown with the same error type and a message naming that project. A project is added
        // to the set only after its check passes.
        DSSGitModel.ExternalLibraries el = t.readObjectDefault(new RelFile("projects", jd.projectKey, "lib", "external-libraries.json"), DSSGitModel.ExternalLibraries.class);
        for (String foreignProjectKey : el.getNonNullLibrariesFromProjects()) {
            try {
                SpringUtils.getBean(IPermissionsService.class).checkProjectPrivileges(authCtx, foreignProjectKey, ProjectLevelPrivilegeType.READ_CONF);
            } catch (UnauthorizedException e) {
                throw new UnauthorizedException("Cannot run this recipe: project libraries import '" + foreignProjectKey + "' via external-libraries.json"
                    + ", but that project could not be found or you do not have permission to read its contents", e.getType(), e);
            }
            usefulProjects.add(foreignProjectKey);
        }

        DKULogger.getLogger("dku").info("Will copy projects : " + JSON.log(usefulProjects) +
                " (collected downstream: " + collectDownstreamProjectsOfExposedObjects + ")");
        // The job folder is created first; the local config folder and archive paths are derived
        // from the project key and job id. The null scenarioId means no scenario file is included.
        File jobAttemptFolder = FlowJobUtils.jobFolder(false, jd.projectKey, jd.id);
        DKUFileUtils.mkdirs(jobAttemptFolder);
        File localConfig = FlowJobUtils.jobLocalConfigFolder(false, jd.projectKey, jd.id);
        File localConfigArchive = FlowJobUtils.jobLocalConfigArchive(false, jd.projectKey, jd.id);
        return copyJobLocalConfig(authCtx, t, usefulProjects, localConfig, localConfigArchive, null);
    }

    /**
     * Copy needed dss files to the job folder:
     *  - install.ini
     *  - bin/env-*
     */
    public static void copyJobEnvFile(String jobProjectKey, String jobId) throws IOException {
        // Missing items are skipped. Each bin file whose name starts with "env-" is copied to bin/
        // under the job folder, keeping its name. A null result from listFiles copies nothing.
        File jobFolder = FlowJobUtils.jobFolder(false, jobProjectKey, jobId);
        if (DKUApp.exists("install.ini")) {
            File iniFile = DKUApp.getFile("install.ini");
            FileUtils.copyFile(iniFile, DKUApp.getFile(jobFolder, "install.ini"));
        }
        if (DKUApp.exists("bin")) {
            File[] files = DKUApp.getFile("bin").listFiles();
            if (files != null) {
                for (File binFile : files) {
                    if (binFile.getName().startsWith("env-")) {
                        FileUtils.copyFile(binFile, DKUApp.getFile(jobFolder, "bin", binFile.getName()));
                    }
                }
            }
        }
    }

    public static void captureEnvironmentVariables(String jobProjectKey, String jobId) throws IOException {
        Map<String, String> envVariables = DKUtils.getEnvironment();
        // env.json is written only when the environment is not empty.
        if (!envVariables.isEmpty()){
            File jobFolder = FlowJobUtils.jobFolder(false, jobProjectKey, jobId);
            JSON.prettyToFile(envVariables, DKUApp.getFile(jobFolder, "env.json"));
        }
    }

    /** Copy project needed */
    public static JobLocalConfigSnapshot copyJobLocalConfig(AuthCtx ctx, String projectKey, File attemptFolder, String scenarioId) throws Exception {
        final TransactionRef t = TransactionContext.retrieveRead();
        DKULogger.getLogger("dku").info("Will copy project : " + projectKey);
        DKUFileUtils.mkdirs(attemptFolder);
        File localConfigFolder = FlowJobUtils.jobLocalConfigFolder(attemptFolder);
        File localConfigArchive = FlowJobUtils.jobLocalConfigArchive(attemptFolder);

        return copyJobLocalConfig(ctx, t, Sets.newHashSet(projectKey), localConfigFolder, localConfigArchive, scenarioId);
    }

    /**
     * Zipped local config is the default unless the parameter turns it off.
     */
    public static boolean useZippedJobLocalConfig() {
        return DKUApp.getParams().getBoolParam("dku.jobs.localconfig.zipped", true);
    }

    /**
     * Chooses the destination, sets its ACL, and snapshots the filtered transaction content.
     * Nothing is written to that destination here; the caller must call copyConfigOnDisk on the
     * result. The choice made here is read back later through localConfigArchive.isFile().
     */
    public static JobLocalConfigSnapshot copyJobLocalConfig(AuthCtx ctx,
                                                            TransactionRef t,
                                                            Set<String> usefulProjects,
                                                            File localConfigFolder,
                                                            File localConfigArchive,
                                                            @Nullable String scenarioId) throws Exception {
        final InMemoryDiff fileContents = new InMemoryDiff();

        if (useZippedJobLocalConfig()) {
            // If the archive already exists, it is reused as is; only a debug line is logged.
            if (!localConfigArchive.createNewFile()) {
                logger.debug("Unable to create new file " + localConfigArchive.getAbsolutePath() + ". It already exists.");
            }
        } else {
           // A failed mkdirs, for example because the folder already exists, only logs a warning,
           // and the copy goes ahead.
           if (!localConfigFolder.mkdirs()) {
                logger.warn("Unable to create directory " + localConfigFolder.getAbsolutePath());
           }
        }

        // create the local config ACLed
        ImpersonationResolverService impersonationService = SpringUtils.getBean(ImpersonationResolverService.class);
        // With impersonation enabled, whichever destination exists as a file, or else the folder,
        // is made private to the studio before any content is written.
        if (impersonationService.isEnabled()) {
            FilesystemACLHandler aclHandler = new FilesystemACLHandler();
            if (localConfigArchive.isFile()) {
                aclHandler.ensureStudioPrivate(localConfigArchive);
            } else {
                aclHandler.ensureStudioPrivate(localConfigFolder);
            }
        }

        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.jobs.snapshotConfig")) {
            logger.info("Snapshotting local config");
            // Every path of the transaction goes through getConfigFilter, and accepted paths are
            // copied into the in-memory diff.
            FSUtils.newRecursiveCopy().from(t).to(fileContents)
                    .filter(getConfigFilter(ctx, usefulProjects, scenarioId))
                    .dryRun(false)
                    .copyMethod(FSUtils.COPY_COMPRESSED_BYTES_REF)
                    .run();

            // put app manifests in here
            AppsService appsService = SpringUtils.getBean(AppsService.class);
            // Manifests are keyed by id, so a later manifest with the same id replaces an earlier
            // one.
            RecipeAppManifests appsManifest = new RecipeAppManifests();
            for (AppManifest mf : appsService.listRecipeAppManifests_T()) {
                appsManifest.manifests.put(mf.id, mf);
            }
            // The run directory is created before the manifests file is written into it.
            fileContents.makeDirectory(new RelFile("run"));
            fileContents.writeObject("run/app-manifests.json", appsManifest);
            logger.info("Snapshotting local config done");
        }
        return new JobLocalConfigSnapshot(fileContents, localConfigFolder, localConfigArchive);
    }

    /**
     * Depth-first walk upstream through the graph. It adds the project of each computable, and the
     * project of each recipe that produces it, then recurses into that recipe's sources. For
     * example, dataset C in P3, built by a recipe in P2 reading dataset A in P1, gives {P3, P2,
     * P1}. The visited check comes first, so cycles and shared ancestors do not repeat work. An
     * unknown id throws.
     */
    private static void collectUsefulProjects(FlowGraph graphUnsafe, String computableId, Set<String> projects, Set<String> visitedId, boolean collectDownstreamProjectsOfExposedObjects) throws IOException {
        if (visitedId.contains(computableId)) {
            return;
        }
        visitedId.add(computableId);
        FlowComputable fcUnsafe = graphUnsafe.getComputable(computableId);
        if (fcUnsafe == null) {
            throw ErrorContext.iaef("Computable not found or not buildable: %s", computableId);
        }
        switch (fcUnsafe.getType()) {
            case SAVED_MODEL:
            case MANAGED_FOLDER:
            case MODEL_EVALUATION_STORE:
            case RETRIEVABLE_KNOWLEDGE:
            case STREAMING_ENDPOINT: projects.add(AnyLoc.resolveFull(fcUnsafe.getFullId()).getProjectKey()); break;
            case DATASET:
                DatasetLoc loc = DatasetLocUtils.resolveFull(((FlowDataset) fcUnsafe).getFullId());
                projects.add(loc.getProjectKey());
                // For a dataset, projects named as targets by this project's exposure rules for
                // that dataset are added too. These are only added to the set; the walk does not
                // go into them.
                if (collectDownstreamProjectsOfExposedObjects) {
                    ProjectsDAO projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
                    SerializedProject sp = projectsDAO.getOrNull(loc.getProjectKey());

                    if (sp != null) {
                        for (ExposedObject eo : sp.exposedObjects.objects) {
                            // Only DATASET exposures whose local name equals this dataset's name
                            // count, and rules with a null target project are skipped.
                            if (eo.type == ITaggingService.TaggableType.DATASET && eo.localName != null && eo.localName.equals(loc.getName())) {
                                for (Rule rule : eo.rules) {
                                    if (rule.targetProject != null) {
                                        projects.add(rule.targetProject);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default: break;
        }
        for (GraphNode ancestorUnsafe : fcUnsafe.getPredecessors()) {
            // Every predecessor must be a FlowRunnable; any other kind of node throws
            // NotImplementedException.
            if (ancestorUnsafe instanceof FlowRunnable) {
                projects.add(((FlowRunnable) ancestorUnsafe).getProjectKey());
                for (FlowComputable src : ((FlowRunnable) ancestorUnsafe).getSources()) {
                    collectUsefulProjects(graphUnsafe, src.getFullId(), projects, visitedId, collectDownstreamProjectsOfExposedObjects);
                }
            } else {
                throw new NotImplementedException();
            }
        }
    }

    /**
     * Adds the starting point's project, then the project of every computable in the whole graph,
     * not only those reachable from the starting point.
     */
    private static void collectUsefulProjectsFromStartingPoint(FlowGraph graphUnsafe, AnyLoc spLoc, Set<String> projects) throws IOException {
        projects.add(spLoc.getProjectKey());

        for (GraphNode gn : graphUnsafe.getNodesMap().values()) {
            if (gn instanceof FlowComputable) {
                String projectOfTheComputable = AnyLoc.resolveFull(gn.getFullId()).getProjectKey();
                projects.add(projectOfTheComputable);
            }
        }
    }

    /**
     * The static methods and the nested snapshot class all log through this shared logger.
     */
    private static DKULogger logger =  DKULogger.getLogger("dku.jobs.utils");
}
