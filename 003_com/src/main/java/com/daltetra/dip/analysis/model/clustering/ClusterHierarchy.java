/*
 * Plain data tree of clusters: each node links two son nodes recursively under the root.
 */
package com.daltetra.dip.analysis.model.clustering;

import java.util.List;

public class ClusterHierarchy {

    public String[] variable_names;
    public List<Integer> active_ids;
    public Node root;


    public static class Node {
        public int id;
        public double[] representative;
        public double[] squares;
        public double weight;
        public Node left_son;
        public Node right_son;

    }
}
