/*
 * In-memory tree of file and directory nodes keyed by path. A DirNode holds a Listing whose
 * contents are filled lazily: startInit marks it known, and endInit(Exception) records a failure.
 * Lookups treat an unknown listing as having no children, while a failed one rethrows its error.
 * RootNode.find walks a RelFile's elements from the root through these listings.
 */
package com.daltetra.dip.transactions.fs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

abstract class TreeNode {
    /**
     * Mutable path, rewritten by move.
     */
    public RelFile file;

    public TreeNode(RelFile f) {
        file = f;
    }

    // used to describe internal state
    abstract public String dump(int level) throws IOException;
    /**
     * Reassigns this node's path and, for directories, the paths of its descendants; returns the
     * same node.
     */
    abstract public TreeNode move(RelFile to) throws IOException;

    public String dump() throws IOException {
        return "Dump of \"" + file + "\" :\n" + dump(0);
    }

    public static class FileNode extends TreeNode {
        public boolean userModified;
        public long lastModified;
        public FileContent content;

        public FileNode(RelFile f, FileContent content, long lastModified, boolean userModified) {
            super(f);
            this.content = content;
            this.userModified = userModified;
            this.lastModified = lastModified;
        }

        @Override
        public String dump(int level) {
            return StringUtils.repeat("  ", level) + file + "\n";
        }

        @Override
        public TreeNode move(RelFile to) {
            file = to;
            return this;
        }
    }

    public static class Listing {
        public Map<String, TreeNode> contents = new HashMap<>();

        /**
         * When the listing is untouched : either has to be explored, or must be initialized as empty
         * When it is touched : may be empty or not. Obviously
         */
        private boolean touched = false;
        private IOException error = null;

        public void startInit(){
            touched = true;
        }

        public void endInit(){

        }

        /**
         * Non-IOException causes are wrapped, so usable always rethrows an IOException.
         */
        public void endInit(Exception e){
            if(e instanceof IOException)
                this.error = (IOException)e;
            else
                this.error = new IOException("Failed to init node listing", e);
        }

        public boolean needsInit(){
            return !touched;
        }

        /**
         * A recorded error wins over the touched flag: a failed listing throws even after
         * startInit.
         */
        public boolean usable() throws IOException {
            if(error != null)
                throw error;
            return touched;
        }
    }

    public static class DirNode extends TreeNode {
        public DirNode(RelFile f) {
            super(f);
        }
        public Listing listing = new Listing();

        /**
         * Returns null when the listing is not yet known or has no such name.
         */
        public TreeNode getChild(String name) throws IOException {
            TreeNode out = null;
            if(listing.usable()) {
                out = listing.contents.get(name);
            }
            return out;
        }

        @Override
        public String dump(int level) throws IOException {
            StringBuilder sb = new StringBuilder();

            sb.append(StringUtils.repeat("  ", level) + file + " => \n");

            // Untouched is tested before error, so a failure recorded without startInit still
            // shows as unknown. Children appear in HashMap order.
            if(listing.needsInit())
                sb.append(StringUtils.repeat("  ", level+1) + "[UNKNOWN LISTING]\n");
            else if(listing.error != null)
                sb.append(StringUtils.repeat("  ", level+1) + "[FAILED LISTING] " + listing.error.getMessage() + "\n");
            else if (listing.contents.size() == 0)
                sb.append(StringUtils.repeat("  ", level+1) + "[EMPTY LISTING]\n");
            else
                for (Map.Entry<String, TreeNode> tn : listing.contents.entrySet())
                    sb.append(tn.getValue().dump(level+1));
            return sb.toString();
        }

        @Override
        public TreeNode move(RelFile to) throws IOException {
            file = to;
            // Children are re-pathed recursively as the new path plus their map key, which is
            // their name.
            for (Map.Entry<String, TreeNode> e : listing.contents.entrySet())
                e.getValue().move(file.append(e.getKey()));
            return this;
        }
    }

    public static class RootNode extends DirNode {
        public RootNode() {
            super(new RelFile());
        }

        /**
         * Returns null as soon as a step is missing, is not a directory, or lies inside an unknown
         * listing; a failed listing on the way throws. With no elements, the root itself is
         * returned. For example, finding a/b gives null if a is a file.
         */
        public TreeNode find(RelFile f) throws IOException {
            TreeNode current = this;
            TreeNode next = null;

            for (String element :  f.getElements()) {
                next = null;

                if (current != null && current instanceof DirNode) {
                    DirNode dnode = (DirNode) current;
                    if (dnode.listing.usable()) {
                        next = dnode.listing.contents.get(element);
                    }
                }
                current = next;
            }
            return current;
        }
    }
}
