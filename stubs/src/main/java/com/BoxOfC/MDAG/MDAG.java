package com.BoxOfC.MDAG;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the MDAG library's word graph (not served by the registries of this build): a
 * plain trie over the given words, with only the members the product calls. simplify() keeps the
 * trie as it is, since lookups give the same answers on the unminimised graph.
 */
public class MDAG {

    /** One node of the graph: outgoing transitions by character, and whether a word ends here. */
    public static class Node {
        final Map<Character, Node> children = new TreeMap<>();
        boolean accept;

        public Map<Character, Node> getChildren() {
            return children;
        }

        public boolean isAcceptNode() {
            return accept;
        }
    }

    private final Node root = new Node();

    public MDAG(Collection<String> words) {
        for (String w : words) {
            addString(w);
        }
    }

    public void addString(String word) {
        Node n = root;
        for (int i = 0; i < word.length(); i++) {
            n = n.children.computeIfAbsent(word.charAt(i), c -> new Node());
        }
        n.accept = true;
    }

    public void simplify() {
    }

    public boolean contains(String word) {
        Node n = root;
        for (int i = 0; i < word.length() && n != null; i++) {
            n = n.children.get(word.charAt(i));
        }
        return n != null && n.accept;
    }

    public Node getSourceNode() {
        return root;
    }
}
