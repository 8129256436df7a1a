/*
 * Builds the text of a Graphviz DOT digraph from a SerializedJobStatus, in three passes over the
 * job's activities. The first pass emits each activity's target dataset partitions as nodes
 * coloured by that activity's state. The second emits source partitions in a flat blue. The third
 * emits an edge from every source partition of an activity to every one of its targets. The set of
 * printed node names is shared by the first two passes, so a partition that is both a target and a
 * source keeps the target colouring because targets are printed first.
 */
package com.daltetra.dip.dataflow.jobrunner.status;

import java.util.HashSet;
import java.util.Set;

public class StatusAsDOTPrinter {

    /**
     * Maps the activity state to DOT fill attributes; a state outside these four cases falls out
     * of the switch and throws an Error.
     */
    private static String getStatusStyle(SerializedJobActivityStatus ja) {
        switch(ja.state) {
        case FAILED:
            return "style=filled,fillcolor=\"#FF8888\"";
        case DONE:
            return "style=filled,fillcolor=\"#ccffcc\"";
        case NOT_STARTED:
            return "style=filled,fillcolor=white";
        case RUNNING:
            return "style=filled,fillcolor=\"#FFDD88\"";
        }
        throw new Error("oops");
    }

    private static String getNiceLabel(String ds, String p) {
        // The Java literal "\\n" puts a backslash and an n into the output, which DOT shows as a
        // line break, so dataset "P.x" with partition "a" gives label="P.x\na".
        return "label=\"" + ds + "\\n" + p + "\"";
    }
    
    public static String printAsDOT(SerializedJobStatus job) {
        StringBuilder sb = new StringBuilder();
        sb.append("digraph g {\n");
        // Lays the graph out left to right, so edges run from sources on the left to targets on
        // the right.
        sb.append("  rankdir = LR;\n\n");
        
        Set<String> alreadyPrinted = new HashSet<String>();
        // Print targets
        for (String activityId : job.activities.keySet()) {
            SerializedJobActivityStatus sja = job.activities.get(activityId);
            for (SerializedJobActivityStatus.SerializedTargetDS targetDS : sja.targets) {
                // Dashes, and the dots of the project-qualified dataset ids, become underscores
                // because a bare DOT identifier cannot contain them. For example, dataset "P.my-ds"
                // with partition "a-b" gives "P_my_ds_a_b". Ids that differ only by '-' or '.'
                // versus '_' map to the same node.
                String nodeName = targetDS.id.replaceAll("[-.]", "_") + "_" + targetDS.partition.id.replace("-", "_");
                // When several activities target the same partition, only the first one met in
                // keySet order sets the node's colour.
                if (!alreadyPrinted.contains(nodeName)) {
                    sb.append(nodeName + " [" + getStatusStyle(sja) + "," + getNiceLabel(targetDS.id, targetDS.partition.id) +  "];\n");
                    alreadyPrinted.add(nodeName);
                }
            }
        }
        
        // Print non-targets
        for (String activityId : job.activities.keySet()) {
            SerializedJobActivityStatus sja = job.activities.get(activityId);
            for (SerializedJobActivityStatus.SerializedSourceDS sourceDS : sja.sources) {
                for (SerializedJobActivityStatus.SourcePartitionStats partitionId : sourceDS.partitions) {
                    String nodeName = sourceDS.id.replaceAll("[-.]", "_") + "_" + partitionId.id.replace("-", "_");
                    // Skips partitions already printed as targets, so they keep their state colour
                    // instead of turning blue.
                    if (!alreadyPrinted.contains(nodeName)) {
                        sb.append(nodeName + " [style=filled, fillcolor=\"#ccccff\"," + getNiceLabel(sourceDS.id, partitionId.id) + "];\n");
                        alreadyPrinted.add(nodeName);
                    }
                }
            }
        }
        
        Set<String> alreadyLinked = new HashSet<String>();
        for (SerializedJobActivityStatus sja : job.activities.values()) {
            for (SerializedJobActivityStatus.SerializedTargetDS targetDS : sja.targets) {
                // Links each source partition to each target of the same activity, so 2 source
                // partitions and 3 targets give 6 edges.
                for (SerializedJobActivityStatus.SerializedSourceDS sourceDS : sja.sources) {
                    for (SerializedJobActivityStatus.SourcePartitionStats srcPartitionId: sourceDS.partitions) {
                        String srcNodeName = sourceDS.id.replaceAll("[-.]", "_") + "_" + srcPartitionId.id.replace("-", "_");
                        String tgtNodeName = targetDS.id.replaceAll("[-.]", "_") + "_" + targetDS.partition.id.replace("-", "_"); 
                        String linkName = srcNodeName + "_" + tgtNodeName;
                        // A source and target pair linked by more than one activity is still drawn
                        // as a single edge.
                        if (!alreadyLinked.contains(linkName)) {
                            sb.append(srcNodeName + " -> " + tgtNodeName + ";\n");
                            alreadyLinked.add(linkName);
                        }
                    }
                }
            }
        }
        // Closes the digraph block opened at the start.
        sb.append("}\n");
        
        return sb.toString();
    }
}
