/*
 * Sorts the files and folders of a data directory into size buckets. A tree of NodeBucket folder
 * matchers leads down to AggregatingBucket leaves, and the leaves add file sizes into a shared
 * DatadirFootprint model. When a node bucket matches a folder it sets the current project, code
 * env or plugin and a display path in a BucketingContext, and it restores them on exit, so the
 * leaves below know where to add sizes. transformRecursively rebuilds a tree bottom-up: visitors
 * swap leaves to keep only project, global or unknown data, and simplifiers prune subtrees that
 * became all skips or narrow project lists to one project or a key list.
 */
package com.daltetra.dip.datadirectories;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.CodeEnvFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.DatadirFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.GenericFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.PluginFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.ProjectFootprint;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.Size;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.SizeWithLocation;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.Sizes;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.UnknownData;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintModel.UnknownFiles;

public class DataDirectoriesBucketer {

    /**
     * Contract shared by every bucket. handles may change the BucketingContext as a side effect
     * (project lists pick a project footprint there), so a recurse that reads that state only
     * answers meaningfully after handles ran for the same path; onEnter and onExit bracket use on
     * a folder, with exit undoing what enter and handles set.
     */
    public static interface Bucket {
        boolean handles(Path p, boolean isFile);
        void onEnter(Path p);
        void onExit(Path p);
        boolean recurse();
    }

    /**
     * Mutable state shared by all buckets of one tree. global is the model being filled; project,
     * codeEnv and plugin are set by the matching node bucket and cleared in its onExit;
     * currentNodeBucketPath is the display path built by node buckets and recorded as a location
     * by leaves.
     */
    public static class BucketingContext {
        public final DatadirFootprint global;
        public ProjectFootprint project;
        public CodeEnvFootprint codeEnv;
        public PluginFootprint plugin;
        /**
         * The unknown entry being filled and the UnknownAggregation instance that owns it; another
         * UnknownAggregation instance always starts its own entry.
         */
        public UnknownData unknownData;
        public Bucket unknownBucket;
        public String currentNodeBucketPath;
        /**
         * A null collector means that kind of project (known or unknown) is not being gathered,
         * and AbstractProjectList then uses a fresh footprint that is stored nowhere.
         */
        public Sizes<ProjectFootprint> knownProjects, unknownProjects;

        public BucketingContext(DatadirFootprint global) {
            this.global = global;
        }
    }

    /* Visitors */
    public static interface BucketVisitor {
        /**
         * Maps one leaf to its replacement: returning the argument keeps it, while returning a
         * skip keeps the slot without counting.
         */
        Bucket apply(AggregatingBucket bucket);
    }
    /**
     * Rebuilds a tree bottom-up: each NodeBucket's children are transformed first and the
     * simplifier then builds the replacement node from that list, while leaves go through the
     * visitor. The simplifiers here create new nodes through copyWithoutChildren or wrap the old
     * one in SkipLike. Any bucket that is neither a node nor a leaf raises
     * IllegalArgumentException.
     */
    public static Bucket transformRecursively(Bucket bucket, BucketVisitor visitor, NodeBucketSimplifier simplifier) {
        if (bucket instanceof NodeBucket nodeBucket) {
            // Children are mapped in order, so the list handed to the simplifier lines up index
            // for index with the original children.
            List<Bucket> transformed = nodeBucket.children.stream()
                    .map(b -> transformRecursively(b, visitor, simplifier))
                    .toList();
            return simplifier.simplify(nodeBucket, transformed);
        } else if (bucket instanceof AggregatingBucket aggregatingBucket) {
            return visitor.apply(aggregatingBucket);
        } else {
            throw new IllegalArgumentException("Bucket type " + bucket.getClass() + " is not supported");
        }

    }
    /**
     * Keeps only per-project counting: ProjectAggregation and existing skips survive, and every
     * other leaf becomes SkipAll, which claims any path but neither counts nor recurses.
     */
    public static class KeepProjectDataVisitor implements BucketVisitor {
        @Override
        public Bucket apply(AggregatingBucket bucket) {
            if (bucket instanceof ProjectAggregation)
                return bucket;
            else if (bucket instanceof AbstractSkip)
                return bucket;
            else
                return new SkipAll();
        }
    }
    /**
     * Keeps the directory-wide counters: global ones (SpecificFilesGlobalAggregation included,
     * being a GlobalAggregation subclass), plugin and code env aggregations, plus existing skips;
     * project and unknown counters, TechnicalFiles and Blackhole become SkipAll.
     */
    public static class KeepGlobalDataVisitor implements BucketVisitor {
        @Override
        public Bucket apply(AggregatingBucket bucket) {
            if (bucket instanceof GlobalAggregation)
                return bucket;
            else if (bucket instanceof PluginAggregation)
                return bucket;
            else if (bucket instanceof CodeEnvAggregation)
                return bucket;
            else if (bucket instanceof AbstractSkip)
                return bucket;
            else
                return new SkipAll();
        }
    }
    /**
     * Turns the catch-all Blackhole into an UnknownAggregation so unclaimed data is recorded.
     * TechnicalFiles and SpecificFilesGlobalAggregation become SkipLike, so the names they matched
     * are still claimed but no longer counted, while every other known counter becomes SkipAll.
     */
    public static class KeepUnknownDataVisitor implements BucketVisitor {
        private final BucketingContext context;

        public KeepUnknownDataVisitor(BucketingContext context) {
            this.context = context;
        }

        @Override
        public Bucket apply(AggregatingBucket bucket) {
            if (bucket instanceof Blackhole)
                return new UnknownAggregation(context);
            else if (bucket instanceof AbstractSkip)
                return bucket;
            else if (bucket instanceof TechnicalFiles)
                return new SkipLike(bucket);
            else if (bucket instanceof SpecificFilesGlobalAggregation)
                return new SkipLike(bucket);
            else if (bucket instanceof UnknownAggregation)
                return bucket;
            else
                return new SkipAll();
        }
    }

    /* Contextual Simplifiers : they simplify the mappings model given the context */
    public static interface NodeBucketSimplifier {
        /**
         * Gets the original node plus its already transformed children and returns the bucket that
         * replaces the node.
         */
        Bucket simplify(NodeBucket nodeBucket, List<Bucket> transformed);
    }
    /**
     * Template for simplifiers that prune skip children; subclasses only decide how the node
     * itself is copied, which is where a project list may be narrowed.
     */
    abstract static class NodeBucketSkipReducer implements NodeBucketSimplifier {
        /**
         * Must return a node of the same role with no children; simplify then adds the kept
         * children to it.
         */
        abstract NodeBucket copy(NodeBucket bucket);

        @Override
        public Bucket simplify(NodeBucket nodeBucket, List<Bucket> transformed) {
            // Worked example: children [A, SkipAll, SkipLike(x), B, SkipLike(y)] give a copy
            // holding [A, SkipLike(x), B, SkipAll]. Everything after the last non-skip child B is
            // cut, SkipAll entries before it are removed, SkipLike entries keep their place, and
            // one SkipAll is appended at the end.
            List<Bucket> nonSkipped = transformed.stream()
                    .filter(b -> !(b instanceof AbstractSkip))
                    .toList();
            if (!nonSkipped.isEmpty()) {
                Bucket lastNonSkipped = nonSkipped.get(nonSkipped.size() - 1);
                // Position of the last counting child in the full list; every child after it is a
                // skip and is dropped.
                int lastNonSkippedIdx = transformed.indexOf(lastNonSkipped);
                // subList is bounded by that index, so trailing skips vanish; SkipAll entries
                // earlier in the list are also removed, while SkipLike entries stay in order.
                List<Bucket> filtered = transformed.subList(0, lastNonSkippedIdx + 1).stream()
                        .filter(b -> !(b instanceof SkipAll))
                        .toList();

                NodeBucket ret = copy(nodeBucket);
                for (Bucket b : filtered) {
                    ret = ret.then(b);
                }
                // SkipAll handles every path, so it is the final catch-all of the rebuilt node.
                return ret.then(new SkipAll());
            } else {
                // When every child is a skip, the wrapper keeps the node's own handles test, but
                // AbstractSkip gives recurse false and a handle that does nothing.
                return new SkipLike(nodeBucket);
            }
        }
    }
    /**
     * Copies each node as it is, so project lists keep their full key list.
     */
    public static class BasicSimplifier extends NodeBucketSkipReducer {
        private final BucketingContext context;

        public BasicSimplifier(BucketingContext context) {
            this.context = context;
        }

        @Override
        NodeBucket copy(NodeBucket bucket) {
            return bucket.copyWithoutChildren(context);
        }
    }
    /**
     * Narrows a tree to one project: project list nodes are copied as their single-project
     * counterparts bound to this footprint, and single-project nodes bound to another footprint
     * become SkipAll.
     */
    public static class SingleProjectSimplifier extends NodeBucketSkipReducer {
        private final BucketingContext context;
        private final ProjectFootprint project;

        public SingleProjectSimplifier(BucketingContext context, ProjectFootprint project) {
            this.context = context;
            this.project = project;
        }

        @Override
        NodeBucket copy(NodeBucket bucket) {
            return bucket.copyWithoutChildren(context, project);
        }

        @Override
        public Bucket simplify(NodeBucket nodeBucket, List<Bucket> transformed) {
            // This check runs before any pruning of the children. The comparison is by reference,
            // so only a node holding this exact ProjectFootprint instance is kept, even if its
            // transformed children would survive.
            if (nodeBucket instanceof AbstractSingleProject singleProject) {
                // We're well placed to tell if we're looking at the right project
                if (singleProject.project != project) {
                    return new SkipAll();
                }
            }
            // For the right project the usual pruning applies, with copy turning list nodes into
            // single-project nodes.
            return super.simplify(nodeBucket, transformed);
        }
    }
    /**
     * Rebuilds project list nodes over another key list; copying an AbstractSingleProject throws
     * UnsupportedOperationException, so the tree must hold no single-project nodes.
     */
    public static class OrphanProjectsSimplifier extends NodeBucketSkipReducer {
        private final BucketingContext context;
        private final List<String> projectKeys;

        public OrphanProjectsSimplifier(BucketingContext context, List<String> projectKeys) {
            this.context = context;
            this.projectKeys = projectKeys;
        }

        @Override
        NodeBucket copy(NodeBucket bucket) {
            return bucket.copyWithoutChildren(context, projectKeys);
        }
    }
    /**
     * Keeps only branches that can still record unknown data.
     */
    public static class KnownDataSkipper implements NodeBucketSimplifier {

        private final BucketingContext context;

        public KnownDataSkipper(BucketingContext context) {
            this.context = context;
        }

        @Override
        public Bucket simplify(NodeBucket nodeBucket, List<Bucket> transformed) {
            // Only direct children are inspected, and a child that is itself a node counts as no
            // match. When some child is an UnknownAggregation, every child, skips included, is
            // copied in order, with no trailing SkipAll added as NodeBucketSkipReducer does.
            if (transformed.stream().noneMatch(b -> b instanceof UnknownAggregation)) {
                return new SkipLike(nodeBucket);
            } else {
                NodeBucket ret = nodeBucket.copyWithoutChildren(context);
                for (Bucket b : transformed) {
                    ret = ret.then(b);
                }
                return ret;
            }
        }
    }

    /* Node buckets, the backbone of the bucket algorithm */
    public static abstract class NodeBucket implements Bucket {

        /**
         * Children in insertion order, filled through then.
         */
        private final List<Bucket> children = new ArrayList<>();
        protected final BucketingContext context;
        /**
         * The shared path as it was before this node was entered. There is one slot per instance,
         * so each onEnter must be followed by onExit before the same instance is entered again.
         */
        private String previousNodeBucketPath;

        public NodeBucket(BucketingContext context) {
            this.context = context;
        }

        /**
         * Returns this node, so trees are built by chaining then calls.
         */
        public NodeBucket then(Bucket child) {
            this.children.add(child);
            return this;
        }

        /**
         * Returns the live list rather than a copy, so changes made through it change the node.
         */
        public List<Bucket> possibilities() {
            return children;
        }

        @Override
        public boolean recurse() {
            return true;
        }

        @Override
        public void onEnter(Path p) {
            // Saves the parent's path so onExit can restore it; a null or blank parent path counts
            // as "". Example: the root yields "", SomeFolder("config") then yields "/config", and
            // a ProjectList that selected P1 yields "/config/P1".
            previousNodeBucketPath = context.currentNodeBucketPath;
            context.currentNodeBucketPath = buildPathFromParent(StringUtils.defaultIfBlank(previousNodeBucketPath, ""), p);
        }

        @Override
        public void onExit(Path p) {
            // Without this restore, sibling folders visited next would be prefixed with this
            // node's path.
            context.currentNodeBucketPath = previousNodeBucketPath;
        }

        /**
         * List nodes read the project, code env or plugin their handles just set here, and fall
         * back to the folder name when none is set.
         */
        protected abstract String buildPathFromParent(String parentPath, Path p);

        /**
         * Three copy forms, used by the simplifiers: bound to one project
         * (SingleProjectSimplifier), plain (BasicSimplifier and KnownDataSkipper), and over a key
         * list (OrphanProjectsSimplifier).
         */
        protected abstract NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project);
        protected abstract NodeBucket copyWithoutChildren(BucketingContext context);
        protected abstract NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys);
    }
    /**
     * Matches the starting point of a walk: a path with no name elements, or one whose single name
     * is empty, as for the path of "". Its display path is always "", so child paths begin with
     * "/".
     */
    public static class DatadirRoot extends NodeBucket {
        public DatadirRoot(BucketingContext context) {
            super(context);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return p.getNameCount() == 0 || (p.getNameCount() == 1 && (p.getFileName() == null || p.getFileName().toString().isEmpty()));
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return "";
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new DatadirRoot(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new DatadirRoot(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new DatadirRoot(context);
        }
    }
    /**
     * Matches one directory by exact name and shows that name in the display path.
     */
    public static class SomeFolder extends NodeBucket {
        private final String name;

        public SomeFolder(BucketingContext context, String name) {
            super(context);
            this.name = name;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            // Files never match, even when their name is equal.
            return !isFile && name.equals(p.getFileName().toString());
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + name;
        }


        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SomeFolder(context, name);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new SomeFolder(context, name);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new SomeFolder(context, name);
        }
    }
    /**
     * Matches directories whose whole name fits a regex, since matches is used rather than find.
     */
    public static class SomeFolderByPattern extends NodeBucket {
        private final String patternStr;
        private final boolean keepPattern;
        private final Pattern pattern;

        public SomeFolderByPattern(BucketingContext context, String pattern, boolean keepPattern) {
            super(context);
            this.patternStr = pattern;
            this.keepPattern = keepPattern;
            this.pattern = Pattern.compile(pattern);
        }

        /**
         * Lets copies share the compiled Pattern instead of compiling it again.
         */
        public SomeFolderByPattern(BucketingContext context, Pattern pattern, String patternStr, boolean keepPattern) {
            super(context);
            this.patternStr = patternStr;
            this.keepPattern = keepPattern;
            this.pattern = pattern;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return !isFile && pattern.matcher(p.getFileName().toString()).matches();
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            // With keepPattern every ".*" in the pattern text is written as "*", so pattern
            // "tmp.*" gives "/tmp*" for every matching folder and groups them; otherwise the real
            // folder name is used.
            if (keepPattern) {
                return parentPath + "/" + patternStr.replace(".*", "*");
            } else {
                return parentPath + "/" + p.getFileName().toString();
            }
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SomeFolderByPattern(context, pattern, patternStr, keepPattern);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new SomeFolderByPattern(context, pattern, patternStr, keepPattern);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new SomeFolderByPattern(context, pattern, patternStr, keepPattern);
        }
    }
    /**
     * Base for nodes whose child folders are named after project keys; projectKeys is the known
     * key list, and a key outside it is an unknown project.
     */
    static abstract class AbstractProjectList extends NodeBucket {
        final List<String> projectKeys;

        public AbstractProjectList(BucketingContext context, List<String> projectKeys) {
            super(context);
            this.projectKeys = projectKeys;
        }

        /**
         * Points context.project at the footprint for this key. When the matching collector is
         * null, a new unstored footprint is used. Otherwise the collector is searched by key (the
         * last equal entry wins, since the loop never breaks) and a new footprint is appended if
         * none exists, so repeated folders of one project add to a single footprint.
         */
        void handlesInternal(String projectKey, boolean known) {
            // Not aggregating known/unknown ? or unknown element ? => Don't care of context
            if ((known && context.knownProjects == null) || (!known && context.unknownProjects == null)) {
                context.project = new ProjectFootprint();
                context.project.projectKey = projectKey;
            } else {
                Sizes<ProjectFootprint> projectsHolder = known ? context.knownProjects : context.unknownProjects;
                ProjectFootprint project = null;
                for (ProjectFootprint footprint: projectsHolder.items) {
                    if (projectKey.equals(footprint.projectKey)) {
                        project = footprint;
                    }
                }
                if (project == null) {
                    project = new ProjectFootprint();
                    project.projectKey = projectKey;
                    projectsHolder.items.add(project);
                }
                context.project = project;
            }
        }

        @Override
        public void onExit(Path p) {
            super.onExit(p);
            // Drops the project chosen in handles, so nothing after this folder is counted against
            // it.
            context.project = null;
        }

        @Override
        public boolean recurse() {
            // Example: with knownProjects set, unknownProjects null and keys [A], folder A selects
            // key A and recurse is true; folder B selects key B, neither collector condition
            // holds, and recurse is false. With no project selected the answer is true.
            return context.project == null ||
                    context.project.projectKey == null ||
                    (context.knownProjects != null && projectKeys.contains(context.project.projectKey)) ||
                    (context.unknownProjects != null && !projectKeys.contains(context.project.projectKey));
        }
    }
    /**
     * Project folders whose whole name is the key.
     */
    public static class ProjectList extends AbstractProjectList {
        public ProjectList(BucketingContext context, List<String> projectKeys) {
            super(context, projectKeys);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;

            String projectKey = p.getFileName().toString();
            // Names with characters other than letters, digits or underscore are rejected before
            // the context changes.
            if (!PROJECT_KEY_PATTERN.matcher(projectKey).matches()) return false;
            boolean known = projectKeys.contains(projectKey);

            // Though handles acts as a test, it sets context.project, and that stays in place
            // until onExit.
            handlesInternal(projectKey, known);
            return true;
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            // Uses the key selected in handles, falling back to the folder name when no project is
            // set.
            return parentPath + "/" + (context.project != null ?  context.project.projectKey : p.getFileName().toString());
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            // The project-bound copy turns a list into a SingleProject for that footprint.
            return new SingleProject(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new ProjectList(context, projectKeys);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new ProjectList(context, projectKeys);
        }
    }
    public static class ProjectDotStuffList extends AbstractProjectList {
        /**
         * The key is everything before the first dot: "P1.foo.bar" gives key P1, while a name with
         * no dot, or one starting with a dot, does not match.
         */
        private final Pattern namePattern = Pattern.compile("([^.]+)\\.(.*)");

        public ProjectDotStuffList(BucketingContext context, List<String> projectKeys) {
            super(context, projectKeys);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;

            String projectKeyStuffName = p.getFileName().toString();
            Matcher matcher = namePattern.matcher(projectKeyStuffName);
            if (!matcher.matches()) return false;
            String projectKey = matcher.group(1);
            if (!PROJECT_KEY_PATTERN.matcher(projectKey).matches()) return false;
            boolean known = projectKeys.contains(projectKey);

            handlesInternal(projectKey, known);
            return true;
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            // All such folders of one project share one display path, e.g. "/config/P1.*".
            return parentPath + "/" + (context.project != null ?  context.project.projectKey : p.getFileName().toString()) + ".*";
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SingleProjectDotStuff(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new ProjectDotStuffList(context, projectKeys);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new ProjectDotStuffList(context, projectKeys);
        }
    }
    /**
     * Folders named key_something, where known keys come from the list and, when unknown projects
     * are collected, unknown keys are derived from the name.
     */
    public static class ProjectUnderscoreStuffList extends AbstractProjectList {
        public ProjectUnderscoreStuffList(BucketingContext context, List<String> projectKeys) {
            super(context, projectKeys);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;

            String projectKeyStuffName = p.getFileName().toString();
            boolean known;
            String projectKey = null;
            // Known keys are tried in list order and the first whose key plus "_" starts the name
            // wins, so with keys [A, A_B] the name "A_B_x" goes to A.
            for (String test: projectKeys) {
                if (projectKeyStuffName.startsWith(test + "_")) {
                    projectKey = test;
                    break;
                }
            }
            if (projectKey == null) {
                known = false;
                // Without an unknown-project collector, names that match no known key are refused.
                if (context.unknownProjects == null)
                    return false;
                // Let's define unknown project as something_with_underscores
                String[] parts = projectKeyStuffName.split("_");
                // Tries underscore-joined prefixes from shortest up, never the whole name, and
                // takes the first that does not itself begin with a known key. Keys [AB] and name
                // "XY_Z_data" give XY. With keys [A], the name "AB_C_d" tries AB and then AB_C,
                // and both begin with A, so it is refused. A name with no "_" yields no candidate.
                for (int l=1; l < parts.length; l++) {
                    String test = String.join("_", Arrays.copyOf(parts, l));
                    // Needs to NOT match the beginning of a known project key !
                    if (!projectKeys.stream().anyMatch(test::startsWith)) {
                        projectKey = test;
                        break;
                    }
                }
                if (projectKey == null)
                    return false;

            } else {
                known = true;
            }
            // Applied to known and derived keys alike.
            if (!PROJECT_KEY_PATTERN.matcher(projectKey).matches()) return false;

            handlesInternal(projectKey, known);
            return true;
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            // Display path "<parent>/KEY_*" for every folder of that project.
            return parentPath + "/" + (context.project != null ?  context.project.projectKey : p.getFileName().toString()) + "_*";
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SingleProjectUnderscoreStuff(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new ProjectUnderscoreStuffList(context, projectKeys);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new ProjectUnderscoreStuffList(context, projectKeys);
        }
    }
    /**
     * Base for nodes bound to one footprint: any folder accepted by handlesFolderName selects that
     * footprint as context.project, and onExit clears it.
     */
    public static abstract class AbstractSingleProject extends NodeBucket {
        final ProjectFootprint project;

        public AbstractSingleProject(BucketingContext context, ProjectFootprint project) {
            super(context);
            this.project = project;
        }

        abstract boolean handlesFolderName(String name);

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;

            if (handlesFolderName(p.getFileName().toString())) {

                // Unlike the list nodes, this reuses the bound footprint and never reads or fills
                // knownProjects or unknownProjects.
                context.project = project;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onExit(Path p) {
            super.onExit(p);
            context.project = null;
        }

        /**
         * No key-list form exists for single-project nodes, so OrphanProjectsSimplifier fails on
         * reaching one.
         */
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            throw new UnsupportedOperationException("Cannot filter by project then projects");
        }
    }
    static abstract class AbstractSingleProjectByPrefix extends AbstractSingleProject {
        protected final String expectedPrefix;

        public AbstractSingleProjectByPrefix(BucketingContext context, ProjectFootprint project) {
            super(context, project);
            // makeExpectedPrefix runs inside this constructor, after the superclass has set
            // project but before any subclass field is initialised, so implementations may only
            // rely on project.
            this.expectedPrefix = makeExpectedPrefix();
        }

        abstract String makeExpectedPrefix();

        @Override
        public boolean handlesFolderName(String name) {
            return name.startsWith(expectedPrefix);
        }
    }
    public static class SingleProject extends AbstractSingleProject {
        public SingleProject(BucketingContext context, ProjectFootprint project) {
            super(context, project);
        }

        @Override
        public boolean handlesFolderName(String name) {
            // Exact, case-sensitive equality with the bound key.
            return project.projectKey.equals(name);
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + (context.project != null ? context.project.projectKey : p.getFileName().toString());
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SingleProject(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new SingleProject(context, project);
        }
    }
    public static class SingleProjectDotStuff extends AbstractSingleProjectByPrefix {
        public SingleProjectDotStuff(BucketingContext context, ProjectFootprint project) {
            super(context, project);
        }

        @Override
        String makeExpectedPrefix() {
            // For key P1 the prefix is "P1.", so "P1.x" matches but "P10.x" does not.
            return project.projectKey + ".";
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + (context.project != null ? context.project.projectKey : p.getFileName().toString()) + ".*";
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SingleProjectDotStuff(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new SingleProjectDotStuff(context, project);
        }
    }
    public static class SingleProjectUnderscoreStuff extends AbstractSingleProjectByPrefix {
        public SingleProjectUnderscoreStuff(BucketingContext context, ProjectFootprint project) {
            super(context, project);
        }

        @Override
        String makeExpectedPrefix() {
            // For key P1 the prefix is "P1_", so "P1_x" matches but "P1x" does not.
            return project.projectKey + "_";
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + (context.project != null ? context.project.projectKey : p.getFileName().toString()) + "_*";
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new SingleProjectUnderscoreStuff(context, project);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new SingleProjectUnderscoreStuff(context, project);
        }
    }
    /**
     * Matches code env folders and selects their footprint in global.codeEnvs, creating the list
     * on first use.
     */
    public static class CodeEnvList extends NodeBucket {
        public CodeEnvList(BucketingContext context) {
            super(context);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;
            String codeEnvName = p.getFileName().toString();
            if (!CODE_ENV_PATTERN.matcher(codeEnvName).matches()) return false;

            CodeEnvFootprint codeEnv = null;
            List<CodeEnvFootprint> codeEnvs;
            if (context.global.codeEnvs == null) {
                context.global.codeEnvs = new Sizes<>();
            }
            codeEnvs = context.global.codeEnvs.items;
            // Lookup is by name alone, and the last equal entry wins.
            for (CodeEnvFootprint footprint: codeEnvs) {
                if (codeEnvName.equals(footprint.name)) {
                    codeEnv = footprint;
                }
            }
            if (codeEnv == null) {
                codeEnv = new CodeEnvFootprint();
                codeEnv.name = codeEnvName;
                // language is the parent folder's name, so x/python/env1 gives "python"; an env
                // with the same name under another parent reuses the first footprint and keeps its
                // language.
                codeEnv.language = p.getParent().getFileName().toString();
                codeEnvs.add(codeEnv);
            }
            context.codeEnv = codeEnv;
            return true;
        }

        @Override
        public void onExit(Path p) {
            super.onExit(p);
            // Outside this folder CodeEnvAggregation has no leaf to add to.
            context.codeEnv = null;
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + (context.codeEnv != null ? context.codeEnv.name : p.getFileName().toString());
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new CodeEnvList(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new CodeEnvList(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new CodeEnvList(context);
        }
    }
    /**
     * Works like CodeEnvList but for plugins, accepting any folder name with no pattern check and
     * taking the plugin type from the parent folder's name.
     */
    public static class PluginList extends NodeBucket {
        public PluginList(BucketingContext context) {
            super(context);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            if (isFile) return false;
            String pluginName = p.getFileName().toString();

            PluginFootprint plugin = null;
            List<PluginFootprint> plugins;
            if (context.global.plugins == null) {
                context.global.plugins = new Sizes<>();
            }
            plugins = context.global.plugins.items;
            for (PluginFootprint footprint: plugins) {
                if (pluginName.equals(footprint.name)) {
                    plugin = footprint;
                }
            }
            if (plugin == null) {
                plugin = new PluginFootprint();
                plugin.name = pluginName;
                plugin.type = p.getParent().getFileName().toString();
                plugins.add(plugin);
            }
            context.plugin = plugin;
            return true;

        }

        @Override
        public void onExit(Path p) {
            super.onExit(p);
            context.plugin = null;
        }

        @Override
        protected String buildPathFromParent(String parentPath, Path p) {
            return parentPath + "/" + (context.plugin != null ? context.plugin.name : p.getFileName().toString());
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, ProjectFootprint project) {
            return new PluginList(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context) {
            return new PluginList(context);
        }

        @Override
        protected NodeBucket copyWithoutChildren(BucketingContext context, List<String> projectKeys) {
            return new PluginList(context);
        }
    }

    /* Aggregating buckets, the leaves of the bucket algorithm */
    public static interface AggregatingBucket extends Bucket {
        /**
         * The shown implementations record each call as a file, never as a folder, in their Size.
         */
        void handle(Path p, long size, boolean hasError);
    }
    /**
     * Leaves that keep no per-folder state get empty enter and exit steps.
     */
    public static abstract class BaseAggregatingBucket implements AggregatingBucket {

        @Override
        public void onEnter(Path p) {

        }

        @Override
        public void onExit(Path p) {

        }
    }
    /**
     * Matches everything, counts nothing and still allows recursion; KeepUnknownDataVisitor turns
     * it into an UnknownAggregation.
     */
    public static class Blackhole extends BaseAggregatingBucket {
        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        @Override
        public void handle(Path p, long size, boolean hasError) {

        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    /**
     * Skip leaves count nothing and refuse recursion.
     */
    static abstract class AbstractSkip extends BaseAggregatingBucket {
        @Override
        public void handle(Path p, long size, boolean hasError) {

        }

        @Override
        public boolean recurse() {
            return false;
        }
    }
    public static class SkipAll extends AbstractSkip {
        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }
    }
    /**
     * Claims what the wrapped bucket claims, calling its handles and so any context changes it
     * makes, but keeps AbstractSkip's no-op handle and false recurse; the wrapped bucket's onEnter
     * and onExit are not called.
     */
    public static class SkipLike extends AbstractSkip {
        private final Bucket original;

        public SkipLike(Bucket original) {
            this.original = original;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return original.handles(p, isFile);
        }
    }
    public static class TechnicalFiles extends BaseAggregatingBucket {
        /**
         * The whole name must equal ".ts", ".mainlock" or ".wlock"; "a.ts" does not match. Files
         * and folders are matched alike.
         */
        private final Pattern pattern = Pattern.compile("((\\.ts)|(\\.mainlock)|(\\.wlock))");

        @Override
        public boolean handles(Path p, boolean isFile) {
            return pattern.matcher(p.getFileName().toString()).matches();
        }

        @Override
        public void handle(Path p, long size, boolean hasError) {
            // Skip, we don't care
        }

        @Override
        public boolean recurse() {
            return false;
        }
    }
    /**
     * Leaves that add into a Size chosen by getLeaf and record currentNodeBucketPath as a location
     * when that Size is a SizeWithLocation.
     */
    public static abstract class AggregatingBucketToSizeWithLocation extends BaseAggregatingBucket {
        protected final BucketingContext context;

        AggregatingBucketToSizeWithLocation(BucketingContext context) {
            this.context = context;
        }

        /**
         * Code env and plugin leaves return null outside their list node; onEnter skips counting
         * in that case.
         */
        abstract Size getLeaf();

        @Override
        public void handle(Path p, long size, boolean hasError) {
            Size leaf = getLeaf();
            // The location is the enclosing node's display path, not the file's name, so every
            // file under "/config/P1" reports "/config/P1".
            leaf.add(size, false /*not a folder*/, hasError);
            if (leaf instanceof SizeWithLocation) {
                ((SizeWithLocation) leaf).addLocation(context.currentNodeBucketPath);
            }
        }

        @Override
        public void onEnter(Path p) {
            Size leaf = getLeaf();
            if (leaf != null) {
                // A folder is counted with zero size.
                leaf.add(0L, true /*folder*/, false);
                if (leaf instanceof SizeWithLocation) {
                    ((SizeWithLocation) leaf).addLocation(context.currentNodeBucketPath);
                }
            }
        }
    }
    public static interface SizeAccessor<T extends GenericFootprint> {
        /**
         * Returns the Size a bucket adds into, creating it first when absent.
         */
        Size getOrCreate(T footprint);
    }
    public static interface SizeGetter<T extends GenericFootprint> {
        Size get(T footprint);
    }
    public static interface SizeCreator<T extends GenericFootprint> {
        /**
         * Must store the new Size where the paired getter reads it, because getOrCreate reads
         * again after create and returns whatever the getter yields then.
         */
        void create(T footprint);
    }
    public static class GlobalSizeFieldAccessor implements SizeAccessor<DatadirFootprint> {
        private final SizeGetter<DatadirFootprint> getter;
        private final SizeCreator<DatadirFootprint> creator;

        public GlobalSizeFieldAccessor(SizeGetter<DatadirFootprint> getter, SizeCreator<DatadirFootprint> creator) {
            this.getter = getter;
            this.creator = creator;
        }

        @Override
        public Size getOrCreate(DatadirFootprint global) {
            Size size = getter.get(global);
            if (size == null) {
                creator.create(global);
            }
            return getter.get(global);
        }
    }
    public static class ProjectSizeFieldAccessor implements SizeAccessor<ProjectFootprint> {
        private final SizeGetter<ProjectFootprint> getter;
        private final SizeCreator<ProjectFootprint> creator;

        public ProjectSizeFieldAccessor(SizeGetter<ProjectFootprint> getter, SizeCreator<ProjectFootprint> creator) {
            this.getter = getter;
            this.creator = creator;
        }

        @Override
        public Size getOrCreate(ProjectFootprint project) {
            Size size = getter.get(project);
            if (size == null) {
                creator.create(project);
            }
            return getter.get(project);
        }
    }
    /**
     * Adds everything it meets to one global Size field, matching any path and allowing recursion.
     */
    public static class GlobalAggregation extends AggregatingBucketToSizeWithLocation {
        protected final SizeAccessor<DatadirFootprint> sizeAccessor;

        public GlobalAggregation(BucketingContext context, SizeGetter<DatadirFootprint> sizeGetter, SizeCreator<DatadirFootprint> sizeCreator) {
            this(context, new GlobalSizeFieldAccessor(sizeGetter, sizeCreator));
        }

        public GlobalAggregation(BucketingContext context, SizeAccessor<DatadirFootprint> sizeAccessor) {
            super(context);
            this.sizeAccessor = sizeAccessor;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        @Override
        Size getLeaf() {
            return sizeAccessor.getOrCreate(context.global);
        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    /**
     * Matches files and folders by whole-name regex, does not recurse, and records each file's own
     * location: node path "/config" and file "x.json" give "/config/x.json".
     */
    public static class SpecificFilesGlobalAggregation extends GlobalAggregation {
        private final Pattern accepts;

        public SpecificFilesGlobalAggregation(BucketingContext context, SizeGetter<DatadirFootprint> sizeGetter, SizeCreator<DatadirFootprint> sizeCreator, String accepts) {
            super(context, new GlobalSizeFieldAccessor(sizeGetter, sizeCreator));
            this.accepts = Pattern.compile(accepts);
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return accepts.matcher(p.getFileName().toString()).matches();
        }

        @Override
        public boolean recurse() {
            return false;
        }

        @Override
        public void handle(Path p, long size, boolean hasError) {
            Size leaf = getLeaf();
            leaf.add(size, false /*not a folder*/, hasError);
            if (leaf instanceof SizeWithLocation) {
                ((SizeWithLocation) leaf).addLocation(context.currentNodeBucketPath + "/" + p.getFileName().toString());
            }
        }
    }
    /**
     * Adds into a field of context.project, so it needs a node above it that selected a project.
     */
    public static class ProjectAggregation extends AggregatingBucketToSizeWithLocation {
        private final SizeAccessor<ProjectFootprint> sizeAccessor;

        public ProjectAggregation(BucketingContext context, SizeGetter<ProjectFootprint> sizeGetter, SizeCreator<ProjectFootprint> sizeCreator) {
            this(context, new ProjectSizeFieldAccessor(sizeGetter, sizeCreator));
        }

        public ProjectAggregation(BucketingContext context, SizeAccessor<ProjectFootprint> sizeAccessor) {
            super(context);
            this.sizeAccessor = sizeAccessor;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        @Override
        Size getLeaf() {
            return sizeAccessor.getOrCreate(context.project);
        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    public static class CodeEnvAggregation extends AggregatingBucketToSizeWithLocation {
        public CodeEnvAggregation(BucketingContext context) {
            super(context);
        }

        @Override
        Size getLeaf() {
            // The code env footprint is itself the Size counted into.
            return context.codeEnv;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    public static class PluginAggregation extends AggregatingBucketToSizeWithLocation {
        public PluginAggregation(BucketingContext context) {
            super(context);
        }

        @Override
        Size getLeaf() {
            // The plugin footprint is itself the Size counted into.
            return context.plugin;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    /**
     * Groups unclaimed data into UnknownData entries in global.unknown, which must exist
     * beforehand, since unlike code envs and plugins it is never created here. A folder becomes
     * one entry covering everything below it, while loose files directly in a folder go to that
     * entry's UnknownFiles part.
     */
    public static class UnknownAggregation implements AggregatingBucket {
        private final BucketingContext context;

        public UnknownAggregation(BucketingContext context) {
            this.context = context;
        }

        @Override
        public boolean handles(Path p, boolean isFile) {
            return true;
        }

        UnknownData getOrStartUnknownData(Path p, boolean isFolder) {
            // A new current entry is picked when this instance does not own the current one, there
            // is none, p does not start with its path string, or a folder other than the entry's
            // own path is met while the entry only holds loose files. With entry "a" holding
            // files, entering "a/sub" starts entry "a/sub", while entering "a" keeps "a".
            if (context.unknownBucket == null || context.unknownBucket != this
                    || context.unknownData == null || !p.toString().startsWith(context.unknownData.path)
                    || (isFolder && !context.unknownData.folder && !p.toString().equals(context.unknownData.path))) {
                context.unknownBucket = this;
                String unknownDataPath = p.toString();
                UnknownData unknownDataToUse = null;
                // Entries are reused by exact path, so a folder met again adds to the same entry.
                for (UnknownData known: context.global.unknown.items) {
                    if (known.path.equals(unknownDataPath)) {
                        unknownDataToUse = known;
                        break;
                    }
                }
                if (unknownDataToUse == null) {
                    unknownDataToUse = new UnknownData();
                    unknownDataToUse.path = unknownDataPath;
                    context.global.unknown.items.add(unknownDataToUse);
                }
                context.unknownData = unknownDataToUse;
            }
            if (isFolder) {
                // Example: entry "a" has loose files of size 3 and 5 in UnknownFiles; when "a"
                // becomes a folder entry, those totals are added to the entry itself and files is
                // dropped, since folder entries count their files directly.
                if (!context.unknownData.folder && context.unknownData.files != null) {
                    // Re account files under folder
                    context.unknownData.add(context.unknownData.files);
                    context.unknownData.files = null;
                }
                context.unknownData.folder = true;
            }
            return context.unknownData;
        }

        @Override
        public void onEnter(Path p) {
            UnknownData unknownData = getOrStartUnknownData(p, true);
            // The entry's own root folder is not counted as a folder inside itself; only
            // subfolders are.
            if (!p.toString().equals(unknownData.path)) {
                unknownData.add(0L, true /*folder*/, false);
            }
        }

        @Override
        public void onExit(Path p) {
            // Leaving the entry's root ends it, so the next sibling starts fresh; leaving a
            // subfolder keeps the entry.
            if (context.unknownData != null && p.toString().equals(context.unknownData.path)) {
                context.unknownData = null;
            }
        }

        @Override
        public void handle(Path p, long size, boolean hasError) {
            Path parent = p.getParent();
            // A file with no parent is grouped under the empty path.
            if (parent == null) {
                parent = new File("").toPath();
            }
            // Files are grouped by their parent folder; isFolder false keeps a loose-file entry
            // from turning into a folder entry.
            UnknownData unknownData = getOrStartUnknownData(parent, false);
            Size aggregate;
            // In a folder entry every file adds to the entry. In a loose-file entry, files sitting
            // directly in its path go to the UnknownFiles part, and deeper files add to the entry
            // itself.
            if (unknownData.folder) {
                aggregate = unknownData;
            } else {
                if (parent.toString().equals(context.unknownData.path)) {
                    if (context.unknownData.files == null) {
                        context.unknownData.files = new UnknownFiles();
                    }
                    aggregate = context.unknownData.files;
                } else {
                    aggregate = unknownData;
                }
            }
            aggregate.add(size, false /*not a folder*/, hasError);
            // Only the first ten names are kept, while sizes keep accumulating past that.
            if (aggregate instanceof UnknownFiles && ((UnknownFiles) aggregate).names.size() < 10) {
                ((UnknownFiles) aggregate).names.add(p.getFileName().toString());
            }
        }

        @Override
        public boolean recurse() {
            return true;
        }
    }
    /**
     * Project keys are one or more ASCII letters, digits or underscores.
     */
    public static Pattern PROJECT_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");
    /**
     * Code env names also allow hyphens.
     */
    public static Pattern CODE_ENV_PATTERN = Pattern.compile("^[_A-Za-z0-9-]+$");

}
