/*
 * Records, in a sorted map, the changes made on top of a read-only base filesystem: each entry
 * holds a path's current type, or its deletion, and the type the path had before the change. Every
 * query first looks for the nearest recorded path at or above the target through longestPrefix. If
 * one is found, the map alone decides, because a recorded path hides the base's whole subtree
 * below it; otherwise the base answers, overlaid with any recorded descendants. buildJournal turns
 * the map into lists of deletions, created directories and written files. moveFile stages its work
 * on a copy and swaps the map in only at the end.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.Journal.WrittenFile;
import com.daltetra.dip.transactions.fs.ReadWriteFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute.FileType;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dss.shadelib.com.google.api.client.util.Lists;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class InMemoryDiff extends ReadWriteFSBase {
    static class EndMark extends RelFile {
        public EndMark(RelFile rf) {
            super(rf);
        }
    }

    /**
     * Orders plain paths by RelFile.compareTo. An EndMark sorts after every descendant of its own
     * path, so a tailMap starting at EndMark(d) begins just past d's subtree. Against unrelated
     * paths an EndMark falls back to the normal ordering.
     */
    static final Comparator<RelFile> comparator = new Comparator<RelFile>() {
        @Override
        public int compare(RelFile rf1, RelFile rf2) {
            boolean isEnd1 = rf1 instanceof EndMark, isEnd2 = rf2 instanceof EndMark;
            if (!isEnd1 && !isEnd2) return rf1.compareTo(rf2);

            if (isEnd1 && rf1.isAncestorOf(rf2)) return 1;
            if (isEnd2 && rf2.isAncestorOf(rf1)) return -1;
            return rf1.compareTo(rf2);
        }
    };

    private final ReadOnlyFS base;
    /**
     * Keyed with the EndMark-aware comparator. removeDescendants and findDirectChildsOf rely on a
     * path's descendants sorting contiguously right after it.
     */
    private TreeMap<RelFile, Node> diffMap = new TreeMap<>(comparator);

    /**
     * One recorded change, and also the attributes returned for a recorded path. All fields are
     * final, so a changed path gets a new Node rather than a mutated one.
     */
    static class Node implements RelFileAttribute {
        final RelFile file;
        final long lastModified;
        final FileContent content;
        final FileType type;
        // null if the node did not exist
        final FileType previousType;
        // deleted unwritten file: type == null && previousType == FILE
        // deleted unwritten directory: type == null && previousType == DIRECTORY
        // written unwritten file: type == FILE && previousType == null
        // written replace file: type == FILE && previousType == FILE
        // written unwritten directory: type == DIRECTORY && previousType == null

        private Node(FileType type, RelFile file, FileContent content, FileType previousType, long lastModified) {
            this.type = type;
            this.file = file;
            this.content = content;
            this.previousType = previousType;
            this.lastModified = lastModified;
        }

        /**
         * A deletion carries no content and a lastModified of -1, and it must remember what it
         * removed.
         */
        static Node delete(RelFile path, FileType previousType) {
            assert previousType != null;
            return new Node(null, path, null, previousType, -1);
        }

        /**
         * New files are stamped with the wall-clock time of the write. Directories get -1 instead.
         */
        static Node addFile(RelFile path, FileContent content) {
            assert content != null;
            return new Node(FileType.FILE, path, content, null, System.currentTimeMillis());
        }

        static Node replaceWithFile(RelFile path, FileContent content, FileType previousType) {
            assert content != null;
            assert previousType != null;
            return new Node(FileType.FILE, path, content, previousType, System.currentTimeMillis());
        }

        static Node addDir(RelFile path) {
            return new Node(FileType.DIRECTORY, path, null, null, -1);
        }

        static Node replaceWithDir(RelFile path, FileType previousType) {
            assert previousType != null;
            return new Node(FileType.DIRECTORY, path, null, previousType, -1);
        }

        boolean isWritten() {
            return type != null;
        }

        @Override
        public RelFile getFile() {
            return file;
        }

        @Override
        public FileType getFileType() {
            return type;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public long getLength() {
            // Directories and deletions report -1, because only file nodes carry content.
            return content == null ? -1 : content.getLength();
        }
    }

    /** Changes over an empty filesystem: everything it holds is written to it */
    public InMemoryDiff() {
        this(new BlackHoleFS());
    }

    public InMemoryDiff(ReadOnlyFS base) {
        this(base, base.getFileContentFactory());
    }

    public InMemoryDiff(ReadOnlyFS base, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        this.base = base;
    }

    /**
     * The TreeMap copy constructor keeps the source's comparator, so EndMark lookups still work on
     * the copy. The Nodes are shared, which is harmless because they are immutable.
     */
    private InMemoryDiff copy() {
        InMemoryDiff ret = new InMemoryDiff(base, fileContentFactory);
        ret.diffMap = new TreeMap<>(diffMap);
        return ret;
    }

    /**
     * Walks the nodes in map order. Example: a base directory replaced by a file has previousType
     * DIRECTORY and type FILE, so it lands in deletedDirectories and in writtenFiles. A base file
     * rewritten as a file (FILE over FILE) appears only in writtenFiles.
     */
    public synchronized Journal buildJournal() throws IOException {
        Journal journal = new Journal();
        for (Node node : diffMap.values()) {
            if (node.previousType == FileType.DIRECTORY) {
                journal.deletedDirectories.add(node.file);
            } else if (node.previousType == FileType.FILE && node.type != FileType.FILE) {
                journal.deletedFiles.add(node.file);
            }
            if (node.isWritten()) {
                switch (node.type) {
                    case DIRECTORY: {
                        journal.createdDirectories.add(node.file);
                    } break;
                    case FILE: {
                        WrittenFile wf = new WrittenFile(node.file, node.content);
                        journal.writtenFiles.add(wf);

                    } break;
                    default:
                    break;
                }
            }
        }
        return journal;
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        if (file.isRoot()) {
            return false;
        }

        Node prefix = longestPrefix(file);
        if (prefix != null) {
            // A deletion node, or a recorded ancestor without its own entry, means the path is
            // already hidden from the base and therefore absent.
            if (!prefix.isWritten() || !prefix.file.equals(file)) {
                return true; // already deleted
            }
            if (prefix.type != FileType.FILE) {
                return false;
            }
            // The file existed only in the diff, so dropping the node restores the base's own
            // state of absence. Otherwise a delete node keeps the original previousType, so the
            // journal still reports the base deletion.
            if (prefix.previousType == null) {
                diffMap.remove(prefix.file);
            } else {
                diffMap.put(file, Node.delete(file, prefix.previousType));
            }
            return true;
        }

        if (base.isFile(file)) {
            diffMap.put(file, Node.delete(file, FileType.FILE));
            return true;
        } else if (base.exists(file)) {
            return false;
        } else {
            return true; // already deleted
        }
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) {
            return false;
        }

        Node prefix = longestPrefix(directory);
        if (prefix != null) {
            if (!prefix.isWritten() || !prefix.file.equals(directory)) {
                return true; // already deleted
            }
            if (prefix.type != FileType.DIRECTORY) {
                return false;
            }
            removeDescendants(directory);
            if (prefix.previousType == null) {
                diffMap.remove(directory);
            } else {
                diffMap.put(directory, Node.delete(directory, prefix.previousType));
            }
        } else {
            if (base.isFile(directory)) {
                return false;
            } else if (base.exists(directory)) {
                removeDescendants(directory);
                diffMap.put(directory, Node.delete(directory, FileType.DIRECTORY));
            } else {
                // already deleted
            }
        }
        return true;
    }

    private void removeDescendants(RelFile directory) {
        // Stops at the first key that is not a descendant. This is correct only because
        // descendants sort contiguously right after the directory.
        Iterator<Entry<RelFile, Node>> iterator = diffMap.tailMap(directory, false).entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<RelFile, Node> entry = iterator.next();
            if (entry.getKey().isChildOf(directory)) {
                iterator.remove();
            } else {
                break;
            }
        }
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) return true;

        Node prefix = longestPrefix(directory);
        if (prefix != null) {
            if (prefix.type == FileType.FILE) {
                return false;
            } else {
                // Re-creating a deleted path turns it back into a directory while keeping
                // previousType, so the journal still records the base deletion.
                if (prefix.type == null) { // was deleted
                    diffMap.put(prefix.file, Node.replaceWithDir(prefix.file, prefix.previousType));
                }
                if (prefix.file.equals(directory)) {
                    return true;
                } else {
                    // Adds every missing level below the recorded prefix, starting one level past
                    // the prefix and ending at the target. For example, prefix a and target a/b/c
                    // add a/b and a/b/c.
                    for (RelFile current : directory.walk(prefix.file.length() + 1, directory.length())) {
                        diffMap.put(current, Node.addDir(current));
                    }
                    return true;
                }
            }
        }

        // Collects nodes from the target upward and stops at the first path the base has. Nothing
        // is written until that path is confirmed to be a directory, so a failure leaves the map
        // unchanged.
        List<Node> todo = new ArrayList<>(directory.length());
        for (RelFile current: directory.walk(directory.length(), 1)) {
            if (!base.exists(current)) {
                todo.add(Node.addDir(current));
            } else {
                if (!base.isDirectory(current)) {
                    return false;
                } else {
                    break;
                }
            }
        }
        for (Node n: todo) {
            diffMap.put(n.file, n);
        }
        return true;
    }

    @Nullable
    private Node longestPrefix(RelFile input) {
        RelFile key = input;
        while (!key.isRoot()) {
            Node node = diffMap.get(key);
            if (node != null) return node;
            key = key.getParent();
        }
        return null;
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        if (file.isRoot()) {
            throw new IOException("The root is not a file");
        }

        Node prefix = longestPrefix(file);
        if (prefix != null) {
            if (prefix.file.equals(file)) {
                if (prefix.type == FileType.DIRECTORY) {
                    throw new IOException("Cannot write file " + file + " because it's a directory");
                }
                // Keeping previousType matters when rewriting over a deletion: a base file that
                // was deleted and then rewritten still counts as a replacement, not a new file.
                if (prefix.previousType == null) {
                    diffMap.put(file, Node.addFile(file, content));
                } else {
                    diffMap.put(file, Node.replaceWithFile(file, content, prefix.previousType));
                }
            } else if (prefix.isWritten() && prefix.file.isParentOf(file) && FileType.DIRECTORY.equals(prefix.type)){
                diffMap.put(file, Node.addFile(file, content));
            } else {
                throw new IOException("Parent is not a directory: " + file);
            }
        } else {
            if (!base.isDirectory(file.getParent())) {
                throw new IOException("Parent is not a directory: " + file);
            } else if (base.isDirectory(file)) {
                throw new IOException("Cannot write file " + file + " because it's a directory");
            } else {
                // The base decides whether this replaces an existing file or adds a new one.
                diffMap.put(file, base.isFile(file) ? Node.replaceWithFile(file, content, FileType.FILE) : Node.addFile(file, content)); 
            }
        }
    }

    /**
     * Write permissions are not tracked by the diff.
     */
    public synchronized void setWritable(RelFile file, boolean canWrite) {
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The TreeSet removes duplicates between base and diff entries, and the result comes back
        // sorted.
        TreeSet<RelFile> output = new TreeSet<>();

        Node prefix = longestPrefix(directory);
        if (prefix != null) {
            // When a recorded ancestor hides the path, or the recorded entry is not a directory,
            // the path is not a listable directory.
            if (!prefix.file.equals(directory) || !FileType.DIRECTORY.equals(prefix.type)) {
                throw new IOException("Not a directory: " + directory);
            }
            for (Entry<RelFile, Node> subNode: findDirectChildsOf(directory)) {
                output.add(subNode.getKey());
            }
        } else {
            // Starts from the base listing, then adds the written children and removes the deleted
            // ones.
            output.addAll(base.listFilesUnordered(directory));
            for (Entry<RelFile, Node> subNode: findDirectChildsOf(directory)) {
                if (subNode.getValue().isWritten()) {
                    output.add(subNode.getKey());
                } else {
                    output.remove(subNode.getKey());
                }
            }
        }

        return Lists.newArrayList(output);
    }

    /**
     * Returns only map entries that are direct children. Deeper entries are skipped a whole
     * subtree at a time.
     */
    private List<Entry<RelFile, Node>> findDirectChildsOf(RelFile directory) {
        List<Entry<RelFile, Node>> output = new ArrayList<>();

        NavigableMap<RelFile, Node> tailMap = diffMap.tailMap(directory, false);
        Iterator<Entry<RelFile, Node>> tailMapIterator = tailMap.entrySet().iterator();
        while (tailMapIterator.hasNext()) {
            Entry<RelFile, Node> entry = tailMapIterator.next();
            if (directory.isParentOf(entry.getKey())) {
                output.add(entry);
            } else if (entry.getKey().isChildOf(directory)) {
                // Skip the whole subtree of the direct child containing this descendant
                RelFile dir = entry.getKey().getParent();
                // Climbs from the deep entry up to the direct child of directory that contains it.
                // For example, with directory a and keys a/b/x, a/b/y and a/c, the key a/b/x leads
                // to a/b.
                while (!directory.isParentOf(dir)) {
                    dir = dir.getParent();
                }
                // Restarts just past a/b's subtree, so a/b/y is never visited and a/c is the next
                // entry examined.
                tailMap = tailMap.tailMap(new EndMark(dir), false);
                tailMapIterator = tailMap.entrySet().iterator();
            } else {
                break;
            }
        }
        return output;
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        Node prefix = longestPrefix(file);
        if (prefix != null) {
            if (!prefix.file.equals(file) || prefix.type != FileType.FILE) {
                throw new IOException("Not a file: " + file);
            }
            return prefix.content;
        } else {
            return base.readContentUnsafe(file);
        }
    }

    /**
     * Every path reports as writable, to match setWritable ignoring its argument.
     */
    public synchronized boolean getCanWrite(RelFile file) {
        return true;
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()) {
            return base.getAttributes(file);
        }

        Node prefix = longestPrefix(file);
        if (prefix != null) {
            // Null here means the path is deleted or hidden by a recorded ancestor. Otherwise the
            // Node itself serves as the attribute object.
            if (!prefix.isWritten() || !prefix.file.equals(file)) {
                return null; // file not found or deleted
            }
            return prefix;
        } else {
            return base.getAttributes(file);
        }
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        if (src == null) {
            throw new IOException("src is null");
        }
        if (dst == null) {
            throw new IOException("dst is null");
        }
        if (src.equals(dst)) {
            return;
        }
        if (dst.isStrictChildOf(src)) {
            throw new IOException("Cannot move '"+src+"' to '"+dst+"' because cannot copy directory in subdirectory");
        }
        InMemoryDiff tempDiff = copy();
        // The destination is cleared first, then the source. The copy reads from this unchanged
        // diff, so the source content is still readable while tempDiff is rewritten.
        tempDiff.delete(dst);
        tempDiff.delete(src);
        FSUtils.recursiveCopy(this, src, tempDiff, dst);
        // The map is replaced only after the recursive copy succeeds. An exception from the copy
        // leaves this diff as it was.
        diffMap = tempDiff.diffMap;
    }

    /**
     * Removes whatever kind of entry is at the path. A missing path is ignored.
     */
    private void delete(RelFile file) throws IOException {
        RelFileAttribute attributes = getAttributes(file);
        if (attributes != null) {
            switch (attributes.getFileType()) {
                case DIRECTORY: {
                    deleteDirectory(file);
                } break;
                case FILE: {
                    deleteFile(file);
                } break;
                default:
                break;
            }
        }
    }

    @VisibleForTesting
    public void checkInvariants() {
        checkWrittenDirectoryDoesNotHaveDeletedChildren();
        checkDeletedDirectoryDoesNotHaveChildren();
    }

    private void checkWrittenDirectoryDoesNotHaveDeletedChildren() {
        for (Node parent: diffMap.values()) {
            if (parent.isWritten()) {
                for (Node child: diffMap.values()) {
                    if (child.file.isStrictChildOf(parent.file)) {
                        if (!child.isWritten()) {
                            throw new RuntimeException(parent.file + " contain deleted child " + child.file);
                        }
                    }
                }
            }
        }
    }

    private void checkDeletedDirectoryDoesNotHaveChildren() {
        for (Node parent: diffMap.values()) {
            // Matches only nodes that recorded a deleted directory, meaning type is null and
            // previousType is DIRECTORY.
            if (parent.type == null && parent.previousType == FileType.DIRECTORY) {
                for (Node child: diffMap.values()) {
                    if (child.file.isStrictChildOf(parent.file)) {
                        throw new RuntimeException("Deleted directory " + parent.file + " cannot contain deleted child " + child.file);
                    }
                }
            }
        }
    }
}
