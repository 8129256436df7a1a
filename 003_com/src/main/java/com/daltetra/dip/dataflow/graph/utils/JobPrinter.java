/*
 * Renders a job's activity tree as text in two forms: an indented listing, and a Graphviz DOT
 * digraph of data partitions. Both walk from the job's top-level activity through each activity's
 * dependencies recursively, appending to one shared StringBuilder. Sets of strings carried through
 * the recursion record what was already emitted, so repeated activities, nodes and edges are
 * written once or marked as already printed.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.dataflow.Job;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.utils.CollectionUtils;

import java.util.HashSet;
import java.util.Set;

public class JobPrinter {

    /**
     * Two spaces per level, so indent(3) gives six spaces and indent(0) gives an empty string.
     */
    private static String indent(int indent) {
        String s = "";
        for (int i = 0; i < indent; i++) {
            s += "  ";
        }
        return s;
    }

    /**
     * Writes the activity, then its subgraph, then its dependencies two levels deeper, which nests
     * each dependency under a DEPS heading one level in.
     */
    private static void printRec(StringBuilder sb, JobActivity ja, int curIndent, Set<String> alreadyPrinted) {
        sb.append(indent(curIndent) + "ACTIVITY " + ja.id() + (ja.pruned ? " *** PRUNED ***" : "") + eol());
        if (ja.getSubgraph() != null) {
            sb.append(SubgraphPrinter.print(ja.getSubgraph(), curIndent, false));
            // Only activities with a subgraph are recorded, so an activity without one is written
            // again each time another activity depends on it.
            alreadyPrinted.add(ja.id());
        }
        // A pruned activity's dependencies are never visited, so nothing below it appears in the
        // output.
        if (ja.pruned) {
            sb.append(indent(curIndent + 1) + "DEPS: Not printed (pruned)" + eol());
        } else {
            if (ja.dependencies.size() != 0) {
                sb.append(indent(curIndent + 1) + "DEPS" + eol());
            }
            for (JobActivity ja2 : ja.dependencies) {
                if (alreadyPrinted.contains(ja2.id())) {
                    sb.append(indent(curIndent + 2) + "NON-PRINTED DEP (already printed): " + ja2.id() + eol());
                } else {
                    printRec(sb, ja2, curIndent + 2, alreadyPrinted);
                }
            }
        }
    }

    /**
     * The JOB header sits at startIndent and the top activity one level deeper.
     */
    public static String print(Job job, int startIndent) {
        Set<String> alreadyPrinted = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        sb.append(indent(startIndent) + "JOB" + eol());
        printRec(sb, job.topLevelActivity, startIndent + 1, alreadyPrinted);
        return sb.toString();
    }

    /**
     * For attrs ("style=filled", "shape=rectangle") this appends " [style=filled,
     * shape=rectangle]". With no attrs it appends nothing, not even empty brackets.
     */
    private static void appendAttrs(StringBuilder sb, String... attrs) {
        if (attrs.length == 0 ) {
            return;
        }
        boolean first = true;
        sb.append(" [");
        for (String attr : attrs) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            sb.append(attr);
        }
        sb.append("]");
    }
    
    private static void appendNodeName(StringBuilder sb, String nodeName, String... attrs) {
        sb.append("  " + nodeName);
        appendAttrs(sb, attrs);
        sb.append(";" + eol());
    }
    
    private static void link(StringBuilder sb, String source, String target, String... attrs) {
        sb.append("  " + source + " -> " + target);
        appendAttrs(sb, attrs);
        sb.append(";" + eol());
    }

    /**
     * The key joins the cleaned node names with a hyphen. cleanName leaves no hyphens in those
     * names, so each key maps to exactly one source and target pair.
     */
    private static void linkIfNeeded(Set<String> alreadyLinked, StringBuilder sb, String source, String target, String... attrs) {
        String linkName = source + "-" + target;
        if (!alreadyLinked.contains(linkName)) {
            link(sb, source, target);
            alreadyLinked.add(linkName);
        }
    }
    
    /**
     * Attribute values such as "#ccffcc" must be quoted in DOT.
     */
    private static String quoted(String str) {
        return '"' + str + '"';
    }

    /**
     * Only hyphens are replaced, e.g. "sales-db" becomes "sales_db".
     */
    private static String cleanName(String str) {
        return str.replace("-","_");
    }
    
    /**
     * Declares the activity's target partitions as green nodes first, then recurses into
     * dependencies, then adds blue source nodes and edges. Node names join the full id and the
     * partition id, e.g. id "sales-db" and partition "p-1" give "sales_db_p_1".
     */
    private static void printRecAsDOT(StringBuilder sb, JobActivity ja, Set<String> alreadyLinked, Set<String> alreadyPrintedDS) {
        if (ja.getSubgraph() != null) {
            for (FlowComputable fds : ja.getSubgraph().getTargets()) {
                Partition p = ja.getSubgraph().getTargetPartition(fds);
                String nodeName = cleanName(fds.getFullId()) + "_" + cleanName(p.id());
                if (!alreadyPrintedDS.contains(nodeName)) {
                    appendNodeName(sb, nodeName, "style=filled", "fillcolor=" + quoted("#ccffcc"));
                    alreadyPrintedDS.add(nodeName);
                }
            }
        }
        for (JobActivity ja2 : ja.dependencies) {
            printRecAsDOT(sb, ja2, alreadyLinked, alreadyPrintedDS);
        }
        if (ja.getSubgraph() != null) {
            for (FlowComputable fds: ja.getSubgraph().getSources()) {
                // Sources with no partition map are skipped, and no edge is drawn from them.
                if (ja.getSubgraph().getSourcePartitions(fds) == null) {
                    continue;
                }
                for (Partition ps : ja.getSubgraph().getSourcePartitions(fds)) {
                    String nodeName = cleanName(fds.getFullId()) + "_" + cleanName(ps.id());
                    if (!alreadyPrintedDS.contains(nodeName)) {
                        appendNodeName(sb, nodeName, "style=filled", "fillcolor=" + quoted("#ccccff"));
                    }
                    // Each source partition gets an edge to every target partition of the same
                    // subgraph.
                    alreadyPrintedDS.add(nodeName);
                    sb.append(eol());
                    for (FlowComputable target : ja.getSubgraph().getTargets()) {
                        Partition pt = ja.getSubgraph().getTargetPartition(target);
                        String targetNodeName = (cleanName(target.getFullId()) + "_" + cleanName(pt.id()));
                        linkIfNeeded(alreadyLinked, sb, nodeName, targetNodeName);
                    }
                }
            }
            // A generator recipe gets its own rectangular task node linked into its targets.
            if (ja.getSubgraph() instanceof RecipeRunnableSubgraph && ((RecipeRunnableSubgraph)ja.getSubgraph()).getRecipe().isGenerator()) {
                // This reads the first target and a single partition from the target-partition
                // map, so the subgraph is expected to have at least one target.
                FlowComputable onlyTarget = ja.getSubgraph().getTargets().get(0);
                String onlyPartition = CollectionUtils.getMapOnlyValue(ja.getSubgraph().getTargetPartitions()).id();
                String nodeName = "task_" + cleanName(((RecipeRunnableSubgraph)ja.getSubgraph()).getRecipe().getName()) + cleanName(onlyTarget.getFullId()) + "_" + cleanName(onlyPartition);
                if (!alreadyPrintedDS.contains(nodeName)) {
                    appendNodeName(sb, nodeName, "style=filled", "shape=rectangle");
                }
                alreadyPrintedDS.add(nodeName);
                sb.append(eol());
                for (FlowComputable target : ja.getSubgraph().getTargets()) {
                    Partition pt = ja.getSubgraph().getTargetPartition(target);
                    String targetNodeName = (cleanName(target.getFullId()) + "_" + cleanName(pt.id()));
                    linkIfNeeded(alreadyLinked, sb, nodeName, targetNodeName);
                }
            }
        }
    }

    /**
     * Uses the platform's line separator, so the output differs between systems.
     */
    private static String eol() {
        return System.getProperty("line.separator");
    }
    
    /**
     * Produces a left-to-right DOT graph whose nodes are data partitions and generator tasks,
     * linked from sources to targets.
     */
    public static String printAsDOT(Job job) {
        
        Set<String> alreadyPrinted = new HashSet<>();
        Set<String> alreadyLinked = new HashSet<>();
        StringBuilder sb = new StringBuilder();
        sb.append("digraph g {" + eol() + "  rankdir = LR;" + eol() + eol());
        printRecAsDOT(sb, job.topLevelActivity, alreadyPrinted, alreadyLinked);
        sb.append("}" + eol());
        return sb.toString();
    }    
    
}
