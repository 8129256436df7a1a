/*
 * Computes disk-usage footprints of the data directories under the application base folder as
 * background futures. Each public method wraps one subclass of AbstractDataDirectoriesFutureThread
 * and hands it to FutureService. The thread builds a bucket hierarchy from its own result object,
 * walks the base folder once with a visitor over that hierarchy, totals the result and, if asked,
 * trims it to a summary. The subclasses differ only in which result containers they create, which
 * hierarchy builder they call and what descriptions they report. Results come back as
 * FutureResponse values whose generic type is captured with Gson TypeTokens.
 */
package com.daltetra.dip.datadirectories;

import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildAllDSSDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildAllProjectsDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildGlobalDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildOrphanProjectsDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildSingleProjectDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildUnknownDatadirHierarchy;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.buildVisitor;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.defaultWalker;
import static com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.computeTotals;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.Bucket;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.DatadirFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.ProjectFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.Size;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.Sizes;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Stopwatch;
import com.google.gson.reflect.TypeToken;

import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataDirectoriesFootprintService {
    private static final DKULogger logger = DKULogger.getLogger("dku.directories-footprint");

    @Autowired private FutureService futureService;

    /**
     * Template for one footprint computation: subclasses supply the result object, the
     * descriptions, the hierarchy and the trimming, and execute drives them in a fixed order.
     */
    static abstract class AbstractDataDirectoriesFutureThread<F extends Size> extends FutureThread<F> {
        /**
         * Filled in place during the walk and created once in the constructor; getResult hands out
         * this same instance whether or not execute has finished.
         */
        protected final F computed;
        protected final FuturePayload futurePayload;
        protected final boolean summaryOnly;

        /**
         * makeComputed and makeFootprintDesc run here before the subclass constructor body, so
         * overrides cannot read their own fields yet. computed must be assigned before the payload
         * is built, because the project subclass's description reads computed.projectKey.
         */
        public AbstractDataDirectoriesFutureThread(DSSAuthCtx owner, boolean summaryOnly) {
            super(owner);
            this.summaryOnly = summaryOnly;
            this.computed = makeComputed();
            this.futurePayload = FuturePayload.newSimple(getFootprintTypeDesc(), "Computing the footprint of " + makeFootprintDesc());
        }

        /**
         * Called from the base constructor; it must create every Sizes container that
         * makeHierarchy later dereferences.
         */
        abstract F makeComputed();

        abstract String getFootprintTypeDesc();

        /**
         * Called twice: once in the constructor for the payload text and again in execute for
         * logging.
         */
        abstract String makeFootprintDesc();

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public F getResult() {
            return computed;
        }

        /**
         * Order matters: the hierarchy must exist before the visitor is built over it, totals are
         * computed only after the walk has filled the result, and trimming comes after totals.
         */
        public void execute() throws Exception {
            logger.infoV("Computing directories footprint of %s", makeFootprintDesc());
            Bucket hierarchy = makeHierarchy();

            Stopwatch watch = Stopwatch.createStarted();
            // Every footprint kind walks the same root; only the hierarchy differs between
            // subclasses.
            Path datadirRootPath = DKUApp.getBaseFolderF().toPath();

            FileVisitor<Path> visitor = buildVisitor(datadirRootPath, hierarchy);
            defaultWalker.walk(datadirRootPath, visitor);

            // Whole seconds, truncated, so a 1.9 second walk logs as 1.
            long duration = watch.elapsed(TimeUnit.SECONDS);
            logger.infoV("Footprint computed in %s seconds", duration);

            computeTotals(computed);

            if (summaryOnly) {
                trimToSummary();
            }
        }

        /**
         * Builders receive computed or one of its item collections, which ties the hierarchy to
         * the result being filled.
         */
        abstract Bucket makeHierarchy();

        /**
         * Only invoked when summaryOnly is true.
         */
        abstract void trimToSummary();

    }

    /**
     * Single-project results are never trimmed because that thread passes false for summaryOnly.
     * The 2000 argument goes to runFuture unchanged, and the anonymous TypeToken subclass keeps
     * the generic response type available at runtime for Gson.
     */
    public FutureResponse<ProjectFootprint> getProjectFootprint(DSSAuthCtx ctx, String projectKey) throws Exception {
        return futureService.runFuture(new ProjectDataDirectoriesFutureThread(ctx, projectKey),
                2000, new TypeToken<FutureResponse<ProjectFootprint>>() {
                });
    }

    /**
     * The project list is kept on the thread and only read by the hierarchy builder during
     * execute.
     */
    public FutureResponse<DatadirFootprint> getAllProjectsFootprint(DSSAuthCtx ctx, List<String> projects,
            boolean summaryOnly) throws Exception {
        return futureService.runFuture(new AllProjectsDataDirectoriesFutureThread(ctx, projects, summaryOnly),
                2000, new TypeToken<FutureResponse<DatadirFootprint>>() {
                });
    }

    public FutureResponse<DatadirFootprint> getOrphanProjectsFootprint(DSSAuthCtx ctx, List<String> projects,
            boolean summaryOnly) throws Exception {
        return futureService.runFuture(new OrphanProjectsDataDirectoriesFutureThread(ctx, projects, summaryOnly),
                2000, new TypeToken<FutureResponse<DatadirFootprint>>() {
                });
    }

    public FutureResponse<DatadirFootprint> getUnknownFootprint(DSSAuthCtx ctx, boolean summaryOnly) throws Exception {
        return futureService.runFuture(new UnknownDataDirectoriesFutureThread(ctx, summaryOnly),
                2000, new TypeToken<FutureResponse<DatadirFootprint>>() {
                });
    }

    /**
     * Always returns an untrimmed result, since this thread fixes summaryOnly to false.
     */
    public FutureResponse<DatadirFootprint> getAllDSSFootprint(DSSAuthCtx ctx, List<String> projectKeys) throws Exception {
        return futureService.runFuture(new AllDSSDirectoriesFutureThread(ctx, projectKeys),
                2000, new TypeToken<FutureResponse<DatadirFootprint>>() {
                });
    }

    public FutureResponse<DatadirFootprint> getGlobalFootprint(DSSAuthCtx ctx) throws Exception {
        return futureService.runFuture(new GlobalDataDirectoriesFutureThread(ctx),
                2000, new TypeToken<FutureResponse<DatadirFootprint>>() {
                });
    }

    /**
     * summaryOnly is fixed to false, so execute never calls its empty trimToSummary.
     */
    private static class GlobalDataDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<DatadirFootprint> {
        public GlobalDataDirectoriesFutureThread(DSSAuthCtx owner) {
            super(owner, false);
        }

        @Override
        DatadirFootprint makeComputed() {
            return new DatadirFootprint();
        }

        @Override
        String getFootprintTypeDesc() {
            return "global_data";
        }

        @Override
        String makeFootprintDesc() {
            return "global DSS data directories";
        }

        @Override
        Bucket makeHierarchy() {
            return buildGlobalDatadirHierarchy(computed);
        }

        @Override
        void trimToSummary() {

        }
    }

    private static class AllProjectsDataDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<DatadirFootprint> {
        private final List<String> projectKeys;

        public AllProjectsDataDirectoriesFutureThread(DSSAuthCtx owner, List<String> projectKeys, boolean summaryOnly) {
            super(owner, summaryOnly);
            this.projectKeys = projectKeys;
        }

        @Override
        DatadirFootprint makeComputed() {
            DatadirFootprint footprint = new DatadirFootprint();
            // Must exist before execute, because makeHierarchy reads computed.projects.items.
            footprint.projects = new Sizes<>();
            return footprint;
        }

        @Override
        String getFootprintTypeDesc() {
            return "all_projects_data";
        }

        @Override
        String makeFootprintDesc() {
            return "all projects' DSS data directories";
        }

        @Override
        Bucket makeHierarchy() {
            // projectKeys is set by now, unlike during the base constructor, because makeHierarchy
            // is only called from execute.
            return buildAllProjectsDatadirHierarchy(computed.projects.items, projectKeys);
        }

        @Override
        void trimToSummary() {
            DataDirectoriesFootprintModel.trimToSummary(computed.projects);
        }
    }

    private static class ProjectDataDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<ProjectFootprint> {
        /**
         * Carries the project key into makeComputed, which runs inside the base constructor before
         * this class can assign any field. Being per-thread, constructions on different threads do
         * not see each other's keys.
         */
        private static final ThreadLocal<String> pendingProjectKey = new ThreadLocal<>();

        public ProjectDataDirectoriesFutureThread(DSSAuthCtx owner, String projectKey) {
            // stashProjectKey runs as an argument expression, so the key is stored before super
            // starts; returning false makes single-project results untrimmed. The slot is cleared
            // immediately afterwards so the key does not remain on the calling thread.
            super(owner, stashProjectKey(projectKey));
            pendingProjectKey.remove();
            // computed is already set here because the base constructor ran makeComputed(), which
            // read the key stashed before the base constructor ran.
            computed.projectKey = projectKey;
        }

        private static boolean stashProjectKey(String projectKey) {
            pendingProjectKey.set(projectKey);
            return false;
        }

        @Override
        ProjectFootprint makeComputed() {
            ProjectFootprint footprint = new ProjectFootprint();
            // Only holds the key while called from the base constructor after stashProjectKey; the
            // slot is empty at any other time.
            footprint.projectKey = pendingProjectKey.get();
            return footprint;
        }

        @Override
        String getFootprintTypeDesc() {
            return "single_project_data";
        }

        @Override
        String makeFootprintDesc() {
            // Works during construction because the base constructor assigns computed before
            // building the payload description.
            return "project " + computed.projectKey + " data";
        }

        @Override
        Bucket makeHierarchy() {
            return buildSingleProjectDatadirHierarchy(computed);
        }

        @Override
        void trimToSummary() {

        }
    }

    private static class OrphanProjectsDataDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<DatadirFootprint> {
        private final List<String> projectKeys;

        public OrphanProjectsDataDirectoriesFutureThread(DSSAuthCtx owner, List<String> projectKeys, boolean summaryOnly) {
            super(owner, summaryOnly);
            this.projectKeys = projectKeys;
        }

        @Override
        DatadirFootprint makeComputed() {
            DatadirFootprint footprint = new DatadirFootprint();
            // Created here because makeHierarchy dereferences computed.orphanProjects.items.
            footprint.orphanProjects = new Sizes<>();
            return footprint;
        }

        @Override
        String getFootprintTypeDesc() {
            return "orphan_projects_data";
        }

        @Override
        String makeFootprintDesc() {
            return "orphaned projects";
        }

        @Override
        Bucket makeHierarchy() {
            // As with all projects, projectKeys is assigned by the time execute calls this.
            return buildOrphanProjectsDatadirHierarchy(computed.orphanProjects.items, projectKeys);
        }

        @Override
        void trimToSummary() {
            DataDirectoriesFootprintModel.trimToSummary(computed.orphanProjects);
        }
    }

    private static class UnknownDataDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<DatadirFootprint> {

        public UnknownDataDirectoriesFutureThread(DSSAuthCtx owner, boolean summaryOnly) {
            super(owner, summaryOnly);
        }

        @Override
        DatadirFootprint makeComputed() {
            DatadirFootprint footprint = new DatadirFootprint();
            // Created here because makeHierarchy dereferences computed.unknown.items.
            footprint.unknown = new Sizes<>();
            return footprint;
        }

        @Override
        String getFootprintTypeDesc() {
            return "unknown_data";
        }

        @Override
        String makeFootprintDesc() {
            return "unknown data directories";
        }

        @Override
        Bucket makeHierarchy() {
            // Unlike the project-based builders, this one takes no project list.
            return buildUnknownDatadirHierarchy(computed.unknown.items);
        }

        @Override
        void trimToSummary() {
            DataDirectoriesFootprintModel.trimToSummary(computed.unknown);
        }
    }

    /**
     * Full footprint across all directories; summaryOnly is fixed to false, so it is never
     * trimmed.
     */
    private static class AllDSSDirectoriesFutureThread extends AbstractDataDirectoriesFutureThread<DatadirFootprint> {
        private final List<String> projectKeys;

        public AllDSSDirectoriesFutureThread(DSSAuthCtx owner, List<String> projectKeys) {
            super(owner, false);
            this.projectKeys = projectKeys;
        }

        @Override
        DatadirFootprint makeComputed() {
            // No Sizes containers are created up front, unlike the all-projects, orphan and
            // unknown threads; the builder receives the whole result object instead.
            return new DatadirFootprint();
        }

        @Override
        String getFootprintTypeDesc() {
            return "all_data";
        }

        @Override
        String makeFootprintDesc() {
            return "all data";
        }

        @Override
        Bucket makeHierarchy() {
            // Receives both the result object and the project keys, which are assigned by the time
            // execute runs this.
            return buildAllDSSDatadirHierarchy(computed, projectKeys);
        }

        @Override
        void trimToSummary() {

        }
    }

}
