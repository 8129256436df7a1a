/*
 * Builds a tree of buckets that maps the known folders of a data dir to size fields of footprint
 * objects, and supplies a FileVisitor that walks a directory tree and sends each directory and
 * file to a bucket. Each public build method creates a BucketingContext over a DatadirFootprint
 * and picks the project Sizes the context shares with that footprint. Most build methods then
 * reshape the full tree through a HierarchyType, which pairs a bucket visitor with a simplifier,
 * to get one view such as a single project, orphan projects, global or unknown data. A
 * HierarchyVisitor keeps a stack of entered directories, so each postVisitDirectory pops what the
 * matching preVisitDirectory pushed. The Walker in defaultWalker, Files.walkFileTree unless
 * replaced, is the hook that drives such a visitor from a start path.
 */
package com.daltetra.dip.datadirectories;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.AggregatingBucket;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.BasicSimplifier;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.Blackhole;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.Bucket;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.BucketVisitor;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.BucketingContext;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.CodeEnvAggregation;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.CodeEnvList;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.DatadirRoot;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.GlobalAggregation;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.KeepGlobalDataVisitor;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.KeepProjectDataVisitor;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.KeepUnknownDataVisitor;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.KnownDataSkipper;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.NodeBucket;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.NodeBucketSimplifier;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.OrphanProjectsSimplifier;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.PluginAggregation;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.PluginList;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.ProjectAggregation;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.ProjectDotStuffList;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.ProjectList;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.ProjectUnderscoreStuffList;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.SingleProjectSimplifier;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.SomeFolder;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.SomeFolderByPattern;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.SpecificFilesGlobalAggregation;
import com.daltetra.dip.datadirectories.DataDirectoriesBucketer.TechnicalFiles;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.DatadirFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.ProjectFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.SizeWithLocation;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.Sizes;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.UnknownData;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Build a hierarchical footprint of a DSS data dir.
 */
public class DataDirectoriesFootprintHierarchy {
    /**
     * Shared by every HierarchyVisitor. Trace calls take lambdas so the messages are only
     * formatted when trace logging is on.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.directories-footprint.hierarchy");

    /**
     * Public and mutable, so whatever Walker is stored here is seen by every later reader until
     * forceDefaultWalker replaces it.
     */
    public static Walker defaultWalker = makeRealWalker();
    /**
     * The method reference fits Walker because Files.walkFileTree takes a Path and a FileVisitor
     * and throws IOException. Its returned Path is dropped, since Walker.walk returns void.
     */
    private static Walker makeRealWalker() {
        return Files::walkFileTree;
    }
    /**
     * Passing null restores the real walker rather than storing null, so defaultWalker is never
     * left null by this method.
     */
    public static void forceDefaultWalker(Walker walker) {
        defaultWalker = walker != null ? walker : makeRealWalker();
    }
    /**
     * One-method interface over a tree walk. It lets a different traversal, such as a scripted
     * sequence of visitor calls, stand in for Files.walkFileTree.
     */
    public interface Walker {
        void walk(Path start, FileVisitor<Path> visitor) throws IOException;
    }

    /**
     * Stack frame pairing a directory, relative to the visit root, with the bucket that took it.
     * The bucket on top decides how the entries of that directory are routed.
     */
    private static class VisitStep {
        DataDirectoriesBucketer.Bucket bucket;
        Path path;
        VisitStep(Path path, DataDirectoriesBucketer.Bucket bucket) {
            this.path = path;
            this.bucket = bucket;
        }
    }

    /**
     * Routes the walk down the bucket tree. For each directory it picks a bucket below the bucket
     * of the enclosing directory, and for each file it picks the aggregating bucket that gets its
     * byte size. Any path that no bucket accepts throws IOException, and Files.walkFileTree then
     * stops the walk and rethrows it.
     */
    private static class HierarchyVisitor implements FileVisitor<Path> {
        /**
         * All paths handed to buckets are relativized against this root, so buckets only see paths
         * relative to it.
         */
        private final Path visitRoot;
        /**
         * Root bucket. It must accept the first directory the walk enters.
         */
        private final DataDirectoriesBucketer.Bucket hierarchy;
        private final Pattern hangPattern;
        /**
         * Depth of the walk below the root. For example, entering /data, /data/jobs and
         * /data/jobs/P1 leaves three steps, and the bucket for P1 is on top. The stack is empty
         * before the first directory and after the last exit.
         */
        private final Stack<VisitStep> steps;

        /**
         * The hang pattern is compiled once here rather than on each visited path.
         */
        public HierarchyVisitor(Path visitRoot, DataDirectoriesBucketer.Bucket hierarchy, String hangPattern) {
            this.steps = new Stack<>();
            this.visitRoot = visitRoot;
            this.hierarchy = hierarchy;
            // A null, empty or whitespace-only pattern turns hanging off, so hangIfAppropriate
            // needs only a null check.
            this.hangPattern = StringUtils.isBlank(hangPattern) ? null : Pattern.compile(hangPattern);
        }

        /**
         * Picks the bucket for a directory. The first directory seen is checked against the root
         * bucket. A deeper one goes to the first possibility of the enclosing NodeBucket that
         * handles it, or to the enclosing bucket itself when that is not a NodeBucket. A directory
         * is pushed onto the stack only when it is entered, never when its subtree is skipped.
         */
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // The hang check runs before the bounds check, so it applies to every directory the
            // walk reports, inside the root or not.
            hangIfAppropriate(dir);
            // Handle names that are out of bounds
            if (!dir.startsWith(visitRoot)) {
                logger.warnV("preVisitDirectory outside %s", dir);
                return FileVisitResult.CONTINUE;
            }
            // For a root of /data, /data/managed_datasets/P1 becomes managed_datasets/P1. The root
            // itself becomes the empty path, and that empty path is what the root bucket is asked
            // to handle.
            Path relativeDir = visitRoot.relativize(dir);
            logger.trace(() -> String.format("preVisitDirectory inside %s depth %s", relativeDir, steps.size()));
            // An empty stack means this is the walk's start directory. If the root bucket rejects
            // it, the IOException ends the whole walk before anything is counted.
            if (steps.isEmpty()) {
                // The second argument to handles is false for directories here and true for files
                // in getAggregator, so one bucket can accept a name as a folder but not as a file,
                // or the other way round.
                if (hierarchy.handles(relativeDir, false)) {
                    return enterDirectory(relativeDir, hierarchy);
                } else {
                    throw new IOException("Unable to visit, can't start from " + relativeDir);
                }
            } else {
                // Peek, not pop: the enclosing directory stays on the stack until its own
                // postVisitDirectory.
                final VisitStep top = steps.peek();
                // A NodeBucket only chooses among its possibilities and gets no entries of its
                // own. Any other bucket takes every subdirectory below it, so a whole subtree
                // under an aggregation is charged to that same bucket.
                if (top.bucket instanceof NodeBucket) {
                    // Try to find a child able to handle this directory; fail if none matches.
                    for (Bucket node : ((NodeBucket)top.bucket).possibilities()) {
                        // The loop returns on the first possibility that handles the directory.
                        // Where several could match, for example a named folder and a catch-all
                        // pattern, the one listed first wins, so the order of possibilities
                        // matters.
                        if (node.handles(relativeDir, false)) {
                            // does this directory require recursing into ?
                            if (node.recurse()) {
                                return enterDirectory(relativeDir, node);
                            } else {
                                // Do NOT continue to entry.
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                        }
                    }
                    // No possibility matched. The exception names both the path and the enclosing
                    // bucket, and it stops the walk.
                    throw new IOException("Unable to visit, no bucketing possible for " + relativeDir + " inside " + top);
                } else {
                    /*
                     * Not a node bucket: the directory is attributed to the current bucket
                     */
                    return enterDirectory(relativeDir, top.bucket);
                }
            }
        }

        /**
         * onEnter is called before the push and onExit after the pop, so a bucket sees each
         * directory it takes opened and closed in stack order.
         */
        private FileVisitResult enterDirectory(Path relativeDir, DataDirectoriesBucketer.Bucket bucket) {
            bucket.onEnter(relativeDir);
            steps.push(new VisitStep(relativeDir, bucket));
            return FileVisitResult.CONTINUE;
        }

        /**
         * Picks the AggregatingBucket for a file from the bucket of its directory. A NodeBucket
         * hands the file to its first possibility that accepts it as a file, and that possibility
         * must itself aggregate. An aggregating bucket takes the file directly. Any other bucket
         * cannot hold files, so the file fails the walk.
         */
        private AggregatingBucket getAggregator(Path relativeFile, DataDirectoriesBucketer.Bucket bucket) throws IOException {
            if (bucket instanceof NodeBucket) {
                // Try to find a child able to handle this file; fail if none matches.
                for (Bucket node : ((NodeBucket) bucket).possibilities()) {
                    if (node.handles(relativeFile, true)) {
                        // A match that is not aggregating, such as a folder-only bucket that
                        // accepts a file name, is an error rather than a reason to try the next
                        // possibility.
                        if (node instanceof AggregatingBucket) {
                            return (AggregatingBucket) node;
                        } else {
                            throw new IOException("Unable to visit, bucketing for " + relativeFile + " is not handled by " + node);
                        }
                    }
                }
                throw new IOException("Unable to visit, no bucketing possible for " + relativeFile + " inside " + bucket);
            } else if (bucket instanceof AggregatingBucket) {
                return (AggregatingBucket) bucket;
            } else {
                throw new IOException("File in unexpected location : " + relativeFile + " but bucket is " + bucket);
            }
        }

        /**
         * Adds a regular file's size to the bucket chosen by getAggregator. It needs an enclosing
         * directory on the stack, which a walk started from a directory always provides.
         */
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            hangIfAppropriate(file);
            // Here, the current node is a) either a directory node b) or an aggregation node
            final VisitStep top = steps.peek();
            final Path relativeFile = visitRoot.relativize(file);
            logger.trace(() -> String.format("visitFile %s depth %s", relativeFile, steps.size()));
            final AggregatingBucket aggregator = getAggregator(relativeFile, top.bucket);
            // attrs.size() is the size in bytes from the file's attributes. The false flag marks
            // it as a normal read rather than a failed one.
            aggregator.handle(relativeFile, attrs.size(), false);
            return FileVisitResult.CONTINUE;
        }

        /**
         * Files.walkFileTree calls this for entries whose attributes cannot be read and for
         * directories it cannot open, so an unreadable directory is bucketed here as if it were a
         * file.
         */
        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            // The log keeps the exception's class and the messages of its cause chain, while the
            // walk itself continues.
            logger.trace(() -> String.format("visitFileFailed %s depth %s : %s : %s", file, steps.size(), exc.getClass().getSimpleName(), ExceptionUtils.getMessageWithCauses(exc)));
            // Here, the current node is a) either a directory node b) or an aggregation node
            final VisitStep top = steps.peek();
            final Path relativeFile = visitRoot.relativize(file);
            final AggregatingBucket aggregator = getAggregator(relativeFile, top.bucket);
            // A failed entry adds zero bytes with the failed flag set. Returning CONTINUE instead
            // of throwing exc lets the walk go on past unreadable entries.
            aggregator.handle(relativeFile, 0, true);
            return FileVisitResult.CONTINUE;
        }

        /**
         * Closes the directory opened by the matching preVisitDirectory. The step is popped
         * whether or not exc is set, which keeps the stack in line with the walk.
         */
        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            // Handle names that are out of bounds
            if (!dir.startsWith(visitRoot)) {
                logger.trace(() ->String.format("postVisitDirectory outside %s", dir));
                return FileVisitResult.CONTINUE;
            }
            final Path relativeDir = visitRoot.relativize(dir);
            logger.trace(() -> String.format("postVisitDirectory inside  %s depth %s", relativeDir, steps.size()));
            // The popped step belongs to this directory, because entries are pushed and popped in
            // walk order. Its bucket, not the one now on top, gets onExit.
            final VisitStep popped = steps.pop();
            popped.bucket.onExit(relativeDir);
            return FileVisitResult.CONTINUE;
        }

        /**
         * Test hook that blocks the walking thread for 60 seconds on any path whose full toString
         * matches the pattern. Matching is on the whole string, so ".*P1.*" matches
         * /data/jobs/P1/log but "P1" alone does not.
         */
        private void hangIfAppropriate(Path file) {
            if (hangPattern != null && hangPattern.matcher(file.toString()).matches()) {
                logger.infoV("Hanging 60s on %s", file);
                DKUtils.unsafeSleep(60_000);
            }
        }
    }

    /**
     * Selects one view of the full data dir tree. getHierarchyOfType hands the visitor and the
     * simplifier to DataDirectoriesBucketer.transformRecursively, which rebuilds the tree with
     * them.
     */
    public interface HierarchyType {
        BucketVisitor visitor();
        NodeBucketSimplifier simplifier(BucketingContext context);
    }

    /**
     * Describes the expected layout of the data dir: each known folder is mapped to a bucket
     * which aggregates its size into a field of the footprint.
     */
    private static Bucket buildFullDatadirHierarchy(BucketingContext context, List<String> projectKeys) {
        // Nests SomeFolder, SomeFolderByPattern, ProjectList and similar buckets through chained
        // then calls, with aggregations at the leaves. Each aggregation gets two lambdas: one
        // reads a footprint field, the other assigns a new SizeWithLocation to it. Several folders
        // share a field: tmp gets uploads/tmp_upload_box, most-used-datasets and tmp, and git gets
        // .gitignore files and .git folders in several places. Since the visitor takes the first
        // matching possibility, order matters. Under config/projects, a project's .git folder is
        // listed before its config aggregation, and under lib, named folders come before the ".*"
        // pattern.
        return
                new DatadirRoot(context)
                .then(new SomeFolder(context, "analysis-data")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.analysis, (fp) -> fp.analysis = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "apinode-packages")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.apiNodePackages, (fp) -> fp.apiNodePackages = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "insights-data")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.insights, (fp) -> fp.insights = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "code-reports")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.codeReports, (fp) -> fp.codeReports = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "managed_datasets")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.managedDatasets, (fp) -> fp.managedDatasets = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "managed_folders")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.managedFolders, (fp) -> fp.managedFolders = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "dataset_resources")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.datasetResources, (fp) -> fp.datasetResources = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "model_evaluation_stores")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.modelEvaluationStores, (fp) -> fp.modelEvaluationStores = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "prepared_bundles")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.preparedBundles, (fp) -> fp.preparedBundles = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "agent-tools")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.agentTools, (fp) -> fp.agentTools = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "agent-skills")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.agentSkills, (fp) -> fp.agentSkills = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "agent-operational-metrics")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.agentMetrics, (fp) -> fp.agentMetrics = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "ai-assistants")
                        .then(new TechnicalFiles())
                        .then(new SomeFolder(context, "projects")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.aiAssistants, (fp) -> fp.aiAssistants = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "prompt-studios")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.promptStudios, (fp) -> fp.promptStudios = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "python-guardrails")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.pythonGuardrails, (fp) -> fp.pythonGuardrails = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "saved_models")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.savedModels, (fp) -> fp.savedModels = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "scenarios")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.scenarios, (fp) -> fp.scenarios = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "streaming-logs")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.continuousActivities, (fp) -> fp.continuousActivities = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "wiki-attachments")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.wikiAttachments, (fp) -> fp.wikiAttachments = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "document-templating")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.documentTemplating, (fp) -> fp.documentTemplating = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "webappruns")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.webApps, (fp) -> fp.webApps = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "uploads")
                        .then(new SomeFolder(context, "tmp_upload_box")
                                .then(new GlobalAggregation(context, (fp) -> fp.tmp, (fp) -> fp.tmp = new SizeWithLocation())))
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.uploadedDatasets, (fp) -> fp.uploadedDatasets = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "thumbnails")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.thumbnails, (fp) -> fp.thumbnails = new SizeWithLocation())))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "workspace-thumbnails")
                        .then(new GlobalAggregation(context, (fp) -> fp.workspaces, (fp) -> fp.workspaces = new SizeWithLocation())))
                .then(new SomeFolder(context, "stories")
                        .then(new GlobalAggregation(context, (fp) -> fp.stories, (fp) -> fp.stories = new SizeWithLocation())))

                .then(new SomeFolder(context, "business-apps")
                        .then(new GlobalAggregation(context, (fp) -> fp.businessApps,(fp) -> fp.businessApps = new SizeWithLocation())))
                .then(new SomeFolder(context, "semantic-models")
                        .then(new GlobalAggregation(context, (fp) -> fp.semanticModels,(fp) -> fp.semanticModels = new SizeWithLocation())))
                .then(new SomeFolderByPattern(context, "_pre_migration_backup_.*", true)
                        .then(new GlobalAggregation(context, (fp) -> fp.migrationBackups,(fp) -> fp.migrationBackups = new SizeWithLocation())))

                .then(new SomeFolder(context, "bin")
                        .then(new GlobalAggregation(context, (fp) -> fp.bin,(fp) -> fp.bin = new SizeWithLocation())))

                .then(new SpecificFilesGlobalAggregation(context, (fp) -> fp.globalFiles, (fp) -> fp.globalFiles = new SizeWithLocation(), "((dss-version.json)|(install.ini)|(instance-id.txt))"))

                .then(new SomeFolder(context, "install-support")
                        .then(new GlobalAggregation(context, (fp) -> fp.installSupport, (fp) -> fp.installSupport = new SizeWithLocation())))

                .then(new SomeFolder(context, "html-apps")
                        .then(new GlobalAggregation(context, (fp) -> fp.installSupport, (fp) -> fp.installSupport = new SizeWithLocation()))) // Same as install-support

                .then(new SomeFolder(context, "enterprise_asset_library")
                        .then(new GlobalAggregation(context, (fp) -> fp.enterpriseAssetLibrary,(fp) -> fp.enterpriseAssetLibrary = new SizeWithLocation())))

                .then(new SomeFolder(context, "run")
                        .then(new GlobalAggregation(context, (fp) -> fp.run,(fp) -> fp.run = new SizeWithLocation())))
                // Counted as tmp
                .then(new SomeFolder(context, "most-used-datasets")
                        .then(new GlobalAggregation(context, (fp) -> fp.tmp, (fp) -> fp.tmp = new SizeWithLocation())))

                .then(new SomeFolder(context, "tmp")
                        .then(new GlobalAggregation(context, (fp) -> fp.tmp, (fp) -> fp.tmp = new SizeWithLocation())))
                .then(new SomeFolder(context, "privtmp")
                        .then(new GlobalAggregation(context, (fp) -> fp.privtmp, (fp) -> fp.privtmp = new SizeWithLocation())))
                .then(new SomeFolder(context, "uif-tmp")
                        .then(new GlobalAggregation(context, (fp) -> fp.uiftmp, (fp) -> fp.uiftmp = new SizeWithLocation())))
                .then(new SomeFolder(context, "pyenv")
                        .then(new GlobalAggregation(context, (fp) -> fp.pyenv, (fp) -> fp.pyenv = new SizeWithLocation())))
                .then(new SomeFolder(context, "databases")
                        .then(new GlobalAggregation(context, (fp) -> fp.runtimeDatabases, (fp) -> fp.runtimeDatabases = new SizeWithLocation())))
                .then(new SomeFolder(context, "data-catalog")
                        .then(new GlobalAggregation(context, (fp) -> fp.dataCatalog, (fp) -> fp.dataCatalog = new SizeWithLocation())))

                .then(new SomeFolder(context, "cost-limiting")
                        .then(new GlobalAggregation(context, (fp) -> fp.costLimiting, (fp) -> fp.costLimiting = new SizeWithLocation())))

                .then(new SomeFolder(context, "resources")
                        .then(new GlobalAggregation(context, (fp) -> fp.resources, (fp) -> fp.resources = new SizeWithLocation())))

                .then(new SomeFolder(context, "clusters")
                        .then(new GlobalAggregation(context, (fp) -> fp.clusters, (fp) -> fp.clusters = new SizeWithLocation())))

                .then(new SomeFolder(context, "code-envs")
                        .then(new SomeFolderByPattern(context, "(desc|logs|resources)", false)
                                .then(new TechnicalFiles())
                                .then(new SpecificFilesGlobalAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation(), "\\..*gitignore"))
                                .then(new SomeFolder(context, ".git")
                                        .then(new GlobalAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation())))

                                .then(new SomeFolderByPattern(context, "(python|R|julia)", false)
                                        .then(new CodeEnvList(context)
                                                .then(new CodeEnvAggregation(context)))
                                        .then(new Blackhole()))

                                .then(new Blackhole()))

                        .then(new SomeFolderByPattern(context, "(python|R|julia)", false)
                                .then(new CodeEnvList(context)
                                        .then(new CodeEnvAggregation(context)))
                                .then(new Blackhole()))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "acode-envs")
                        .then(new SomeFolder(context, "logs")
                                .then(new SomeFolderByPattern(context, "(python|R|julia)", false)
                                        .then(new CodeEnvList(context)
                                                .then(new CodeEnvAggregation(context)))
                                        .then(new Blackhole()))
                                .then(new Blackhole()))
                        .then(new SomeFolderByPattern(context, "(python|R|julia)", false)
                                .then(new CodeEnvList(context)
                                        .then(new CodeEnvAggregation(context)))
                                .then(new Blackhole()))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "diagnosis")
                        .then(new GlobalAggregation(context, (fp) -> fp.diagnosis, (fp) -> fp.diagnosis = new SizeWithLocation())))

                .then(new SomeFolder(context, "exports")
                        .then(new GlobalAggregation(context, (fp) -> fp.exports, (fp) -> fp.exports = new SizeWithLocation())))

                .then(new SomeFolder(context, "local")
                        .then(new GlobalAggregation(context, (fp) -> fp.local, (fp) -> fp.local = new SizeWithLocation())))

                .then(new SomeFolder(context, "story")
                        .then(new GlobalAggregation(context, (fp) -> fp.story, (fp) -> fp.story = new SizeWithLocation())))

                .then(new SomeFolder(context, "bundle_activation_backups")
                        .then(new GlobalAggregation(context, (fp) -> fp.bundleActivationBackups,(fp) -> fp.bundleActivationBackups = new SizeWithLocation())))

                .then(new SomeFolder(context, "R.lib")
                        .then(new GlobalAggregation(context, (fp) -> fp.RLib, (fp) -> fp.RLib = new SizeWithLocation())))

                .then(new SomeFolder(context, "unified-monitoring")
                        .then(new GlobalAggregation(context, (fp) -> fp.unifiedMonitoring, (fp) -> fp.unifiedMonitoring = new SizeWithLocation())))

                .then(new SomeFolder(context, "timelines")
                        .then(new GlobalAggregation(context, (fp) -> fp.timelines, (fp) -> fp.timelines = new SizeWithLocation())))

                .then(new SomeFolder(context, "popular-datasets")
                        .then(new GlobalAggregation(context, (fp) -> fp.popularDatasets, (fp) -> fp.popularDatasets = new SizeWithLocation())))

                .then(new SomeFolder(context, "model_cache")
                        .then(new GlobalAggregation(context, (fp) -> fp.modelCache, (fp) -> fp.modelCache = new SizeWithLocation())))

                .then(new SomeFolder(context, "plugins")
                        .then(new SomeFolder(context, "dev")
                                .then(new TechnicalFiles())
                                .then(new SpecificFilesGlobalAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation(), "\\..*gitignore"))
                                .then(new PluginList(context)
                                        .then(new PluginAggregation(context)))
                                .then(new Blackhole()))
                        .then(new SomeFolder(context, "installed")
                                .then(new PluginList(context)
                                        .then(new PluginAggregation(context)))
                                .then(new Blackhole()))
                        .then(new Blackhole()))
                .then(new SomeFolder(context, "api-deployer")
                        .then(new GlobalAggregation(context, (fp) -> fp.apiDeployer, (fp) -> fp.apiDeployer = new SizeWithLocation())))
                .then(new SomeFolder(context, "features-usage")
                        .then(new GlobalAggregation(context, (fp) -> fp.featuresUsage, (fp) -> fp.featuresUsage = new SizeWithLocation())))
                .then(new SomeFolder(context, "code-studio-templates")
                        .then(new GlobalAggregation(context, (fp) -> fp.codeStudioTemplates, (fp) -> fp.codeStudioTemplates = new SizeWithLocation())))

                .then(new SomeFolder(context, "jupyter-run")
                        .then(new SomeFolder(context, "dku-workdirs")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.dkuWorkdirs, (fp) -> fp.dkuWorkdirs = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new SomeFolderByPattern(context, "(ipython|jupyter)", false)
                                .then(new GlobalAggregation(context, (fp) -> fp.jupyterRun, (fp) -> fp.jupyterRun = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "notebook_results")
                        .then(new SomeFolderByPattern(context, "(sql|jupyter)", false)
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.notebookResults, (fp) -> fp.notebookResults = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "caches")
                        .then(new SomeFolder(context, "shaker-full-pivot-lino")
                                .then(new ProjectUnderscoreStuffList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.shakerFullPivot, (fp) -> fp.shakerFullPivot = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new SomeFolder(context, "shaker-samples")

                                .then(new ProjectDotStuffList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.shakerSamples, (fp) -> fp.shakerSamples = new SizeWithLocation())))

                                .then(new Blackhole()))
                        .then(new GlobalAggregation(context, (fp) -> fp.caches, (fp) -> fp.caches = new SizeWithLocation())))
                .then(new SomeFolder(context, "lib")
                        .then(new SomeFolder(context, "projects")
                                .then(new TechnicalFiles())
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.libResources, (fp) -> fp.libResources = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new SomeFolder(context, "code_studio")
                                .then(new TechnicalFiles())
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.codeStudioResources, (fp) -> fp.codeStudioResources = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new SomeFolder(context, "user-data")
                                .then(new TechnicalFiles())

                                .then(new GlobalAggregation(context, (fp) -> fp.lib, (fp) -> fp.lib = new SizeWithLocation())))
                        .then(new SomeFolderByPattern(context, ".*", false)
                                .then(new GlobalAggregation(context, (fp) -> fp.lib, (fp) -> fp.lib = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "jobs")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.jobs, (fp) -> fp.jobs = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "imported_bundles")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.importedBundles, (fp) -> fp.importedBundles = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "project-standards")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.projectStandards, (fp) -> fp.projectStandards = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "workload-folders")
                        .then(new SomeFolderByPattern(context, ".*", false)
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.workloadFolders, (fp) -> fp.workloadFolders = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "docportal")
                        .then(new SomeFolder(context, "global")
                                .then(new GlobalAggregation(context, (fp) ->fp.docportal, (fp) -> fp.docportal = new SizeWithLocation())))
                        .then(new SomeFolder(context, "projects")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.docportal, (fp) -> fp.docportal = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new Blackhole()))

                .then(new SomeFolder(context, "config")
                        .then(new TechnicalFiles())
                        .then(new SpecificFilesGlobalAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation(), "\\..*gitignore"))
                        .then(new SomeFolder(context, ".git")
                                .then(new GlobalAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation())))
                        .then(new SomeFolder(context, "projects")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new SomeFolder(context, ".git")
                                                .then(new ProjectAggregation(context, (fp) -> fp.git, (fp) -> fp.git = new SizeWithLocation())))
                                        .then(new ProjectAggregation(context, (fp) -> fp.config, (fp) -> fp.config = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new SomeFolder(context, "ipython_notebooks")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.notebooks, (fp) -> fp.notebooks = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new SomeFolderByPattern(context, "(clusters|code_studio_templates|project_folders|plugins|user-data|api-deployer|code-snippets|enterprise_asset_library|workspaces|project-deployer|data-collections|meanings|user-pictures|stories|enterprise_store|data-quality-templates|theming|promoted-content-pictures)", false)
                                .then(new GlobalAggregation(context, (fp) -> fp.globalConfig, (fp) -> fp.globalConfig = new SizeWithLocation())))
                        .then(new SpecificFilesGlobalAggregation(context, (fp) -> fp.globalConfig, (fp) -> fp.globalConfig = new SizeWithLocation(), "((dip.properties)|(.*\\.json))"))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "code_studios")
                        .then(new SomeFolder(context, "exec")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.codeStudios, (fp) -> fp.codeStudios = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new Blackhole()))

                .then(new SomeFolder(context, "merge_requests")
                        .then(new SomeFolder(context, "projects")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.mergeRequests, (fp) -> fp.mergeRequests = new SizeWithLocation())))
                                .then(new Blackhole()))

                        .then(new Blackhole()))

                .then(new SomeFolder(context, "knowledge-banks")
                        .then(new ProjectList(context, projectKeys)
                                .then(new ProjectAggregation(context, (fp) -> fp.knowledgeBanks, (fp) -> fp.knowledgeBanks = new SizeWithLocation())))
                        .then(new Blackhole()))

                .then(new SomeFolder(context, "project-deployer")
                        .then(new SomeFolder(context, "projects")
                                .then(new ProjectList(context, projectKeys)
                                        .then(new ProjectAggregation(context, (fp) -> fp.projectDeployer, (fp) -> fp.projectDeployer = new SizeWithLocation())))
                                .then(new Blackhole()))
                        .then(new SomeFolder(context, "last-updates")
                                .then(new GlobalAggregation(context, (fp) -> fp.projectDeployer, (fp) -> fp.projectDeployer = new SizeWithLocation())))
                        .then(new Blackhole()))

                // Anything else at the root of the data dir
                .then(new Blackhole());

    }

    /**
     * View of a single known project: project data is kept and SingleProjectSimplifier reduces the
     * tree for the given footprint.
     */
    public static class SingleKnownProjectHierarchyType implements HierarchyType {
        /**
         * The footprint the simplifier reduces the tree for. The build method also stores it in
         * the global footprint's projects.
         */
        private final ProjectFootprint project;
        public SingleKnownProjectHierarchyType(ProjectFootprint project) {
            this.project = project;
        }

        @Override
        public BucketVisitor visitor() {
            return new KeepProjectDataVisitor();
        }

        @Override
        public NodeBucketSimplifier simplifier(BucketingContext context) {
            return new SingleProjectSimplifier(context, project);
        }
    }

    /**
     * View of all known projects: the project-data visitor together with the simplifier that takes
     * only the context.
     */
    public static class AllKnownProjectsHierarchyType implements HierarchyType {

        @Override
        public BucketVisitor visitor() {
            return new KeepProjectDataVisitor();
        }

        @Override
        public NodeBucketSimplifier simplifier(BucketingContext context) {
            return new BasicSimplifier(context);
        }
    }

    /**
     * View of orphan projects. The key list given here goes to OrphanProjectsSimplifier and is the
     * same list the full tree's ProjectList buckets are built with.
     */
    public static class OrphanProjectsHierarchyType implements HierarchyType {
        /**
         * Kept only to build the simplifier each time simplifier() is called.
         */
        private final List<String> projectKeys;
        public OrphanProjectsHierarchyType(List<String> projectKeys) {
            this.projectKeys = projectKeys;
        }

        @Override
        public BucketVisitor visitor() {
            return new KeepProjectDataVisitor();
        }

        @Override
        public NodeBucketSimplifier simplifier(BucketingContext context) {
            return new OrphanProjectsSimplifier(context, projectKeys);
        }
    }

    /**
     * View of global data: KeepGlobalDataVisitor is paired with the same simplifier the
     * all-projects view uses.
     */
    public static class GlobalDataHierarchyType implements HierarchyType {
        public GlobalDataHierarchyType() {
        }

        @Override
        public BucketVisitor visitor() {
            return new KeepGlobalDataVisitor();
        }

        @Override
        public NodeBucketSimplifier simplifier(BucketingContext context) {
            return new BasicSimplifier(context);
        }
    }

    /**
     * View of data outside the known layout: KnownDataSkipper simplifies the tree, and the visitor
     * is built from a context held by this type.
     */
    public static class UnknownDataHierarchyType implements HierarchyType {
        /**
         * Stored because visitor() has no context parameter. getHierarchyOfType passes the same
         * context to simplifier(), so both sides share one context there.
         */
        private final BucketingContext context;
        public UnknownDataHierarchyType(BucketingContext context) {
            this.context = context;
        }

        @Override
        public BucketVisitor visitor() {
            return new KeepUnknownDataVisitor(context);
        }

        @Override
        public NodeBucketSimplifier simplifier(BucketingContext context) {
            return new KnownDataSkipper(context);
        }
    }

    /**
     * Builds a new full tree on each call and then applies the type's visitor and simplifier.
     * projectKeys are the keys the full tree's ProjectList buckets are built with.
     */
    private static Bucket getHierarchyOfType(HierarchyType hierarchyType, BucketingContext context, List<String> projectKeys) {
        final Bucket hierarchy = buildFullDatadirHierarchy(context, projectKeys);
        return DataDirectoriesBucketer.transformRecursively(hierarchy,  hierarchyType.visitor(), hierarchyType.simplifier(context));
    }

    /**
     * Returns the full tree untransformed, with an empty knownProjects Sizes that is not attached
     * to the global footprint. unknownProjects is left as the context constructor sets it.
     */
    public static Bucket buildFullDatadirHierarchyForTests(DatadirFootprint global, List<String> projectKeys) {
        final BucketingContext context = new BucketingContext(global);
        context.knownProjects = new Sizes<>();
        return buildFullDatadirHierarchy(context, projectKeys);
    }

    /**
     * Counts into a new, empty DatadirFootprint. Use the overload to share an existing one.
     */
    public static Bucket buildSingleProjectDatadirHierarchy(ProjectFootprint project) {
        return buildSingleProjectDatadirHierarchy(new DatadirFootprint(), project);
    }

    /**
     * Replaces global.projects with a Sizes holding only this project and points the context at
     * that same instance, so sizes found for it reach the global footprint. The key list holds
     * just this project's key.
     */
    static Bucket buildSingleProjectDatadirHierarchy(DatadirFootprint global, ProjectFootprint project) {
        global.projects = Sizes.of(project);
        final BucketingContext context = new BucketingContext(global);
        context.knownProjects = global.projects;
        return getHierarchyOfType(new SingleKnownProjectHierarchyType(project), context, ImmutableList.of(project.projectKey));
    }

    /**
     * Same as the overload below, with a new DatadirFootprint as the global footprint.
     */
    public static Bucket buildAllProjectsDatadirHierarchy(List<ProjectFootprint> projects, List<String> projectKeys) {
        return buildAllProjectsDatadirHierarchy(new DatadirFootprint(), projects, projectKeys);
    }

    /**
     * The given footprints become global.projects, and knownProjects is the same Sizes.
     * projectKeys drive the ProjectList buckets and need not match the footprints one for one.
     */
    static Bucket buildAllProjectsDatadirHierarchy(DatadirFootprint global, List<ProjectFootprint> projects, List<String> projectKeys) {
        global.projects = new Sizes<>(projects);
        final BucketingContext context = new BucketingContext(global);
        context.knownProjects = global.projects;
        return getHierarchyOfType(new AllKnownProjectsHierarchyType(), context, projectKeys);
    }

    /**
     * An empty key list builds the tree with no project keys. The context's project Sizes are left
     * as its constructor sets them.
     */
    public static Bucket buildGlobalDatadirHierarchy(DatadirFootprint global) {
        final BucketingContext context = new BucketingContext(global);
        return getHierarchyOfType(new GlobalDataHierarchyType(), context, new ArrayList<>());
    }

    /**
     * Same as the overload below, with a new DatadirFootprint as the global footprint.
     */
    public static Bucket buildOrphanProjectsDatadirHierarchy(List<ProjectFootprint> projects, List<String> projectKeys) {
        return buildOrphanProjectsDatadirHierarchy(new DatadirFootprint(), projects, projectKeys);
    }

    /**
     * Unlike the known-project builders, this fills orphanProjects and sets
     * context.unknownProjects, leaving knownProjects as the constructor sets it.
     */
    static Bucket buildOrphanProjectsDatadirHierarchy(DatadirFootprint global, List<ProjectFootprint> projects, List<String> projectKeys) {
        global.orphanProjects = new Sizes<>(projects);
        final BucketingContext context = new BucketingContext(global);
        context.unknownProjects = global.orphanProjects;
        return getHierarchyOfType(new OrphanProjectsHierarchyType(projectKeys), context, projectKeys);
    }

    /**
     * Same as the overload below, with a new DatadirFootprint as the global footprint.
     */
    public static Bucket buildUnknownDatadirHierarchy(List<UnknownData> unknownData) {
        return buildUnknownDatadirHierarchy(new DatadirFootprint(), unknownData);
    }

    /**
     * The given unknown entries become global.unknown. One context is both given to
     * UnknownDataHierarchyType, which builds the visitor with it, and passed to
     * getHierarchyOfType, which builds the simplifier with it.
     */
    static Bucket buildUnknownDatadirHierarchy(DatadirFootprint global, List<UnknownData> unknownData) {
        global.unknown = new Sizes<>(unknownData);
        final BucketingContext context = new BucketingContext(global);
        return getHierarchyOfType(new UnknownDataHierarchyType(context), context, new ArrayList<>());
    }

    /**
     * Resets both project Sizes on the given footprint and returns the full tree without any view
     * transform, so known and orphan projects are both counted against the shared context.
     */
    public static Bucket buildAllDSSDatadirHierarchy(DatadirFootprint global, List<String> projectKeys) {
        global.projects = new Sizes<>();
        global.orphanProjects = new Sizes<>();
        final BucketingContext context = new BucketingContext(global);
        context.knownProjects = global.projects;
        context.unknownProjects = global.orphanProjects;
        return buildFullDatadirHierarchy(context, projectKeys);
    }

    /**
     * The hang pattern comes from the dku.testHarness.hangOnPath parameter. When it is unset the
     * default is null, and no hang happens.
     */
    public static FileVisitor<Path> buildVisitor(Path visitRoot, Bucket hierarchy) {
        final String hangOnPath = DKUApp.getParams().getParam("dku.testHarness.hangOnPath", null);
        return buildVisitor(visitRoot, hierarchy, hangOnPath);
    }

    /**
     * Package-level overload that takes the hang pattern directly instead of reading the
     * application parameter. A null or blank pattern disables hanging.
     */
    static FileVisitor<Path> buildVisitor(Path visitRoot, Bucket hierarchy, String hangPattern) {
        return new HierarchyVisitor(visitRoot, hierarchy, hangPattern);
    }

}
