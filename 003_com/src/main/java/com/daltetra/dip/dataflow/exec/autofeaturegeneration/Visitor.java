/*
 * Declares one visit overload per graph element: node, backward edge and forward edge.
 */
package com.daltetra.dip.dataflow.exec.autofeaturegeneration;

public interface Visitor {
    void visit(RelationshipGraph.Node node);
    void visit(RelationshipGraph.BackwardEdge edge);
    void visit(RelationshipGraph.ForwardEdge edge);
}
