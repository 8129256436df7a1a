/*
 * Renders runnable subgraphs and flow recipes as indented plain-text listings. Each print method
 * builds a header line, then one line per source and one per target, each naming that node's full
 * id. The subgraph version also lists its id and any partition ids. Nesting uses the shared indent
 * helper.
 */
package com.daltetra.dip.dataflow.graph.utils;

import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.partitioning.Partition;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SubgraphPrinter {

    /**
     * Two spaces per level, so zero or a negative level gives an empty string.
     */
    private static String indent(int indent) {
        String s = "";
        for (int i = 0; i < indent; ++i)
            s += "  ";
        return s;
    }

    /**
     * The optional SUBGRAPH header sits at startIndent and every detail line one level deeper;
     * startIndent 1 gives a two-space header and four-space details.
     */
    public static String print(RunnableSubgraph subgraph, int startIndent, boolean header) {
        StringBuilder sb = new StringBuilder();
        if (header)
            sb.append(indent(startIndent) + "SUBGRAPH\n");
        sb.append(indent(startIndent + 1) + "SGID: " + subgraph.id() + "\n");

        for (FlowComputable ds : subgraph.getSources()) {
            sb.append(indent(startIndent + 1) + "SRC: " + ds.getFullId());
            // Both the overall source-partition lookup and this source's own list must be
            // non-null, or the SRC line gets no suffix.
            if (subgraph.getSourcePartitions() != null && subgraph.getSourcePartitions(ds) != null) {
                List<String> l = new ArrayList<String>();
                for (Partition p: subgraph.getSourcePartitions(ds))
                    l.add(p.id());
                // Ids are comma-joined, e.g. "(partitions: p1, p2)".
                sb.append(" (partitions: " + StringUtils.join(l, ", ") + ")");
            }
            sb.append("\n");
        }
        for (FlowComputable ds : subgraph.getTargets()) {
            sb.append(indent(startIndent + 1) + "DST: " + ds.getFullId());
            if (subgraph.getTargetPartition(ds) != null)
                sb.append(" (partition: " + subgraph.getTargetPartition(ds).id() + ")");
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Unlike the subgraph version, the RECIPE header is always written.
     */
    public static String print(FlowRecipe subgraph, int startIndent) {
        StringBuilder sb = new StringBuilder();
        sb.append(indent(startIndent) + "RECIPE\n");

        for (GraphNode src : subgraph.getSources()) {
            // Recipe lines carry an extra space before SRC/DST.
            sb.append(indent(startIndent + 1) + " SRC: " + src.getFullId());
            sb.append("\n");
        }
        for (FlowComputable target : subgraph.getTargets()) {
            sb.append(indent(startIndent + 1) + " DST: " + target.getFullId());
            sb.append("\n");
        }
        return sb.toString();
    }
}
