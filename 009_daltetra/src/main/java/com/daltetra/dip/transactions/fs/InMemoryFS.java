/*
 * Keeps an in-memory image of a read-only base filesystem and applies writes, moves and deletions
 * to that image instead of to the base. Every query first calls populate, which walks the path
 * from the root and fills each directory listing it reaches with entries read from the base,
 * skipping protected paths. File nodes start with only their length and get their bytes on first
 * read. buildJournal compares the image with the base directory by directory and returns the
 * differences as a Journal, ordered so it can be replayed onto another filesystem. All public
 * methods except the attribute and writability ones are synchronized on the instance.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;

/**
 * Implement on top of an other filesystem. 
 * All queries are intercepted and forwarded to the decorated FS by keeping a local
 * image of the hierarchy as it is requested.
 * The hierarchy can recursively be forced to get loaded in memory.
 * Alterations to the FS are cached in memory and the hierarchy is then scanned
 * before commit.
 */
public class InMemoryFS extends ReadWriteFSBase implements JournalizedFS {
    /**
     * Filesystem that unloaded parts of the image are read from, and the "original" side of every
     * comparison in recursiveDiff.
     */
    private ReadOnlyFS readFrom;
    /**
     * Root of the image; nodes are added lazily by populate, and all pending changes live only
     * here.
     */
    private TreeNode.RootNode partialTree = new TreeNode.RootNode();
    private ProtectedFiles protectedFiles = new ProtectedFiles();

    /**
     * Reads go straight to readFrom; nothing is loaded until the first query.
     */
    public InMemoryFS(ReadOnlyFS readFrom) {
        this.readFrom = readFrom;
        this.diff = null;
    }

    /**
     * With cacheInput, the base is wrapped in a second InMemoryFS that is never written, so
     * repeated reads of base listings and contents, including those made by buildJournal, are
     * answered from memory.
     */
    public InMemoryFS(ReadOnlyFS readFrom, boolean cacheInput) {
        if (cacheInput) {
            this.readFrom = new InMemoryFS(readFrom, false);
        } else {
            this.readFrom = readFrom;
        }
        this.diff = null;
    }
    
    @Override
    public synchronized void setProtectedFiles(ProtectedFiles pf) {
        this.protectedFiles = pf;
    }

    public synchronized String dumpPartialTree() throws IOException {
        return partialTree.dump();
    }

    /** Empty the current cached data */
    public synchronized void clear() {
        // Dropping the tree discards both the cached base data and every pending change; the
        // protected set is kept.
        partialTree = new TreeNode.RootNode();
    }

    /**
     * Forces the caching of an entire subtree (only accessible objects),
     * including the content of its files.
     */
    public synchronized void forceLoad(RelFile path) throws IOException {
        // Throws on a protected root; protected children never reach the recursion because
        // populate leaves them out of listings.
        protectedFiles.assertNotProtected(path);
        if (isDirectory(path)) {
            for (RelFile file : listFilesUnordered(path)) {
                forceLoad(file);
            }
        } else if (isFile(path)) {
            // Called only for its side effect of loading the bytes into the file node.
            readContentUnsafe(path);
        }
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        // Must run before find, otherwise a directory whose listing was never loaded would not be
        // found or would list as empty.
        populate(directory);
        TreeNode node = partialTree.find(directory);
        if (node == null || !(node instanceof TreeNode.DirNode)) {
            throw new IOException("Not a directory: \"" + directory + "\"");
        }
        TreeNode.DirNode dnode = (TreeNode.DirNode) node;
        // When populate fails on the base listing, the failure is passed to endInit instead of
        // thrown, so this assertion is what reports it if assertions are enabled.
        assert dnode.listing.usable() : "In-memory listing of directory \"" + directory + "\" is null";
        // A new list is built on every call, so callers may change it without touching the image.
        ArrayList<RelFile> out = new ArrayList<RelFile>();
        for (Map.Entry<String, TreeNode> tn : dnode.listing.contents.entrySet()) {
            out.add(tn.getValue().file);
        }
        return out;
    }

    /**
     * Reads the content of a file, loading it from the original FS if it is
     * not cached yet.
     * <p>
     * This method returns a readonly data, which has to be copied before any
     * modification is made. This restriction is not forced, so take care of the
     * original content.
     * </p>
     */
    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        TreeNode.FileNode fnode = getReadableFileNode(file);
        // Nodes created by populate carry only a length placeholder; the bytes are fetched from
        // the base once and kept in the node.
        if (!fnode.content.hasContent()) {
            fnode.content = readFrom.readContentUnsafe(file);
        }
        return fnode.content;
    }

    @Override
    public synchronized boolean isFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        TreeNode node = partialTree.find(file);
        return node != null && node instanceof TreeNode.FileNode;
    }

    @Override
    public synchronized boolean isDirectory(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        TreeNode node = partialTree.find(file);
        return node != null && node instanceof TreeNode.DirNode;
    }

    @Override
    public synchronized long getLastModified(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        TreeNode node = partialTree.find(file);
        if (node == null || !(node instanceof TreeNode.FileNode)) {
            throw new IOException(file + " is not a file");
        }
        TreeNode.FileNode fn = (TreeNode.FileNode) node;
        // This is the base timestamp copied by populate, or the time of the last write through
        // getWritableFileNode.
        return fn.lastModified;
    }

    @Override
    public synchronized long getLength(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        TreeNode node = partialTree.find(file);
        if (node == null || !(node instanceof TreeNode.FileNode)) {
            throw new IOException(file + " is not a file");
        }
        TreeNode.FileNode fn = (TreeNode.FileNode) node;
        // Works for unloaded files too, since the placeholder from emptyWithLength carries the
        // base length.
        return fn.content.getLength();
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);

        TreeNode node = partialTree.find(file);
        // A path that is already absent counts as deleted, so repeated deletes return true.
        if (node == null) {
            return true;
        } else {
            if (node instanceof TreeNode.FileNode) {
                RelFile parentFile = file.getParent();
                // Only the root has no parent, and the root is never a file, so this is a
                // defensive exit.
                if (parentFile == null) {
                    return false;
                }
                TreeNode parent = partialTree.find(parentFile);
                assert (parent != null && parent instanceof TreeNode.DirNode) : 
                    "Inconsistant partial tree state: " + parentFile + " should be a directory. The underlying filesystem may have changed ?";
                TreeNode.DirNode dparent = (TreeNode.DirNode) parent;
                assert dparent.listing.usable() : "Directory listing should not be null at this point";
                // Only the entry in the parent listing is removed; buildJournal later finds the
                // name in the base listing but not in the image and records a deletion.
                dparent.listing.contents.remove(file.getLeafName());
                return true;
            } else {
                // Directories must go through deleteDirectory; this returns false rather than
                // throwing.
                return false;
            }
        }
    }

    /**
     * Walks from the root to path one element at a time and loads the listing of each directory
     * reached that is not loaded yet. The walk stops at the first missing element, so only
     * existing ancestors are loaded. Each new directory entry starts with an unloaded listing of
     * its own, and each file entry gets length, modification time and userModified false from the
     * base.
     */
    private void populate(RelFile path) throws IOException {
        TreeNode previousNode = null;
        for (RelFile currentFile : path.walk()) {
            TreeNode currentNode;
            // When the previous step was a directory, its child is looked up directly; find from
            // the root is needed only for the first element or after a file.
            if (previousNode != null && previousNode instanceof TreeNode.DirNode) {
                currentNode = ((TreeNode.DirNode) previousNode).getChild(currentFile.getLeafName());
            } else {
                currentNode = partialTree.find(currentFile);
            }
            previousNode = currentNode;
            if (currentNode == null) {
                return;
            }
            if (currentNode instanceof TreeNode.DirNode) {
                TreeNode.DirNode currentDirNode = (TreeNode.DirNode) currentNode;
                // startInit comes before the base is read, so the listing is marked as in progress
                // while entries are added.
                if (currentDirNode.listing.needsInit()) {
                    currentDirNode.listing.startInit();
                    try {
                        List<RelFile> files = readFrom.listFilesUnordered(currentDirNode.file);
                        for (RelFile rf : files) {
                            // Protected entries are left out entirely, so every later lookup
                            // treats them as absent.
                            if (protectedFiles.isProtected(rf)) {
                                continue;
                            } else if (readFrom.isDirectory(rf)) {
                                currentDirNode.listing.contents.put(rf.getLeafName(), new TreeNode.DirNode(rf));
                            } else if (readFrom.isFile(rf)) {
                                long length = readFrom.getLength(rf);
                                long lastModified = readFrom.getLastModified(rf);
                                TreeNode.FileNode fn = new TreeNode.FileNode(rf, FileContent.emptyWithLength(length),
                                        lastModified, false);
                                currentDirNode.listing.contents.put(rf.getLeafName(), fn);
                            } else {
                                // An entry that is neither file nor directory in the base is
                                // logged and left out of the image.
                                logger.warn("Inconsistent read: " + rf + " seems to exist but is neither a file nor a directory");
                            }
                        }
                        currentDirNode.listing.endInit();
                    } catch (Exception e) {
                        currentDirNode.listing.endInit(e);
                    }
                }
            }
        }
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        populate(directory);
        TreeNode node = partialTree.find(directory);
        // A missing directory counts as deleted, like in deleteFile.
        if (node == null) {
            return true;
        }

        if (!(node instanceof TreeNode.DirNode)) {
            return false;
        }
        RelFile parentDir = directory.getParent();
        if (parentDir == null) {
            return false;
        }
        TreeNode parentNode = partialTree.find(parentDir);
        if (!(parentNode instanceof TreeNode.DirNode)) {
            return false;
        }
        TreeNode.DirNode dparent = (TreeNode.DirNode) parentNode;
        // Removing the entry drops the whole subtree, contents included; buildJournal records the
        // directory and its loaded descendants as deleted.
        dparent.listing.contents.remove(directory.getLeafName());
        return true;
    }

    @Override
    public synchronized boolean makeDirectory(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        // The root cannot be created; it already exists.
        if (file.getParent() == null) {
            return false;
        }
        // Each element is appended to currentFile, so for "a/b/c" the loop looks up "a", then
        // "a/b", then "a/b/c".
        RelFile currentFile = new RelFile();
        String[] elements = file.getElements();
        TreeNode.DirNode parentNode = partialTree;
        for (int i = 0; i < elements.length; i++) {
            currentFile = currentFile.append(elements[i]);
            TreeNode node = partialTree.find(currentFile);
            // A new directory gets an empty listing marked as loaded through startInit and
            // endInit, so populate never asks the base about a path the base does not have.
            if (node == null) {
                TreeNode.DirNode dirNode = new TreeNode.DirNode(currentFile);
                dirNode.listing.startInit();
                dirNode.listing.endInit();
                parentNode.listing.contents.put(dirNode.file.getLeafName(), dirNode);
                parentNode = dirNode;
            } else {
                if (node instanceof TreeNode.FileNode) {
                    // Found a file, cannot continue
                    return false;
                } else if (node instanceof TreeNode.DirNode) {
                    parentNode = (TreeNode.DirNode) node;
                } else {
                    assert false : "Unreachable";
                }
            }
        }
        // Also true when every element already existed as a directory.
        return true;
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        protectedFiles.assertNotProtected(file);
        populate(file);
        // A file that does not exist yet needs an existing parent directory; no directories are
        // created here.
        getWritableFileNode(file).content = content;
    }

    /**
     * Returns the node to write into. An existing file node is marked userModified and stamped
     * with the current time; a missing file gets a new node in its parent listing. Throws for the
     * root, a directory, or a missing parent.
     */
    private TreeNode.FileNode getWritableFileNode(RelFile file) throws IOException {
        RelFile parentDirectory = file.getParent();
        if (parentDirectory == null) {
            // Only the root has no parent
            throw new IOException("The root is not a file");
        }
        TreeNode node = partialTree.find(file);
        if (node != null) {
            if (node instanceof TreeNode.FileNode) {
                TreeNode.FileNode fnode = (TreeNode.FileNode) node;
                fnode.userModified = true;
                fnode.lastModified = System.currentTimeMillis();
                return fnode;
            } else {
                throw new IOException("Cannot write file " + file + " because it's a directory");
            }
        }

        TreeNode parentNode = partialTree.find(parentDirectory);
        if (parentNode == null || !(parentNode instanceof TreeNode.DirNode)) {
            throw new IOException("Cannot write " + file.getLeafName() + " into " + file.getParent() + " because this is not a directory");
        }

        TreeNode.DirNode dparent = (TreeNode.DirNode) parentNode;
        // The new node starts with null content and userModified true; writeContentUnsafeNoMkdir
        // sets the content right after this returns.
        TreeNode.FileNode fnode = new TreeNode.FileNode(file, null, System.currentTimeMillis(), true);
        dparent.listing.contents.put(file.getLeafName(), fnode);
        return fnode;
    }

    private TreeNode.FileNode getReadableFileNode(RelFile file) throws IOException {
        TreeNode node = partialTree.find(file);
        if (node != null && node instanceof TreeNode.FileNode) {
            TreeNode.FileNode fnode = (TreeNode.FileNode) node;
            return fnode;
        } else {
            throw new IOException("Not a file: \"" + file + "\"");
        }
    }

    /**
     * Orders paths by the length of the full path string alone; Collections.sort is stable, so
     * paths of equal length keep the order recursiveDiff added them in.
     */
    private void sortRelFilesByLength(List<RelFile> rfs, final boolean asc) {
        Collections.sort(rfs, new Comparator<RelFile>() {
            @Override
            public int compare(RelFile a, RelFile b) {
                String ap = a.getFullPath();
                String bp = b.getFullPath();
                if (ap.length() < bp.length()) {
                    return asc ? -1 : 1;
                }
                if (ap.length() > bp.length()) {
                    return asc ? 1 : -1;
                }
                return 0;
            }
        });
    }

    private void sortWrittenFilesByLength(List<Journal.WrittenFile> rfs, final boolean asc) {
        Collections.sort(rfs, new Comparator<Journal.WrittenFile>() {
            @Override
            public int compare(Journal.WrittenFile a, Journal.WrittenFile b) {
                String ap = a.file.getFullPath();
                String bp = b.file.getFullPath();
                if (ap.length() < bp.length()) {
                    return asc ? -1 : 1;
                }
                if (ap.length() > bp.length()) {
                    return asc ? 1 : -1;
                }
                return 0;
            }
        });
    }

    @Override
    public synchronized Journal buildJournal() throws IOException {
        Journal out = new Journal();
        recursiveDiff(out, RelFile.root(), partialTree);
        // Deletions go longest path first so children come before their parents: "a/b" (3
        // characters) is deleted before "a" (1).
        sortRelFilesByLength(out.deletedFiles, false);
        sortRelFilesByLength(out.deletedDirectories, false);
        // Creations and writes go shortest path first, so "x" is created before "x/y" and
        // directories exist before the files written into them.
        sortRelFilesByLength(out.createdDirectories, true);
        sortWrittenFilesByLength(out.writtenFiles, true);
        return out;
    }

    /**
     * Records the differences between the image directory node and the base directory file as
     * three set operations on their listings: names only in the image are added, names only in the
     * base are deleted, and names in both are compared by type and by userModified.
     */
    private void recursiveDiff(Journal out, RelFile file, TreeNode.DirNode node) throws IOException {
        // A directory whose listing was never loaded cannot have been changed through this class,
        // so its subtree adds nothing.
        if (!node.listing.usable()) {
            return;
        }
        // deleted = original - new
        // added = new - original
        // updated = new inter original
        Set<RelFile> nodeListing = new HashSet<RelFile>();
        for (Map.Entry<String, TreeNode> rf : node.listing.contents.entrySet()) {
            nodeListing.add(rf.getValue().file);
        }
        Set<RelFile> originalListing;
        // For a directory that is new in the image the base has no listing, so the original set is
        // empty and every child counts as added.
        if (readFrom.isDirectory(file)) {
            originalListing = new HashSet<RelFile>(readFrom.listFilesUnordered(file));
        } else {
            originalListing = new HashSet<RelFile>();
        }
        Set<RelFile> filesToAdd = new HashSet<RelFile>(nodeListing);
        filesToAdd.removeAll(originalListing);
        for (RelFile rf : filesToAdd) {
            TreeNode tn = node.getChild(rf.getLeafName());
            if (tn instanceof TreeNode.FileNode) {
                TreeNode.FileNode fn = (TreeNode.FileNode) tn;
                Journal.WrittenFile wf = new Journal.WrittenFile(rf, fn.content);
                out.writtenFiles.add(wf);
            } else if (tn instanceof TreeNode.DirNode) {
                out.createdDirectories.add(rf);
                recursiveDiff(out, rf, (TreeNode.DirNode) tn);
            }
        }
        Set<RelFile> filesToRemove = new HashSet<RelFile>(originalListing);
        filesToRemove.removeAll(nodeListing);
        // Names missing from the image are classified by what they are in the base, not in the
        // image.
        for (RelFile rf : filesToRemove) {
            if (readFrom.isFile(rf)) {
                out.deletedFiles.add(rf);
            } else if (readFrom.isDirectory(rf)) {
                out.deletedDirectories.add(rf);
            }
        }
        Set<RelFile> filesToCheck = new HashSet<RelFile>(originalListing);
        filesToCheck.retainAll(nodeListing);
        for (RelFile rf : filesToCheck) {
            TreeNode tn = node.getChild(rf.getLeafName());
            if (tn instanceof TreeNode.DirNode) {
                if (readFrom.isDirectory(rf)) {
                    recursiveDiff(out, rf, (TreeNode.DirNode) tn);
                } else if (readFrom.isFile(rf)) {
                    out.deletedFiles.add(rf);
                    out.createdDirectories.add(rf);
                    recursiveDiff(out, rf, (TreeNode.DirNode) tn);
                }
            } else if (tn instanceof TreeNode.FileNode) {
                TreeNode.FileNode fn = (TreeNode.FileNode) tn;
                if (readFrom.isFile(rf)) {
                    // Unchanged base files are left out; only files written through
                    // getWritableFileNode are recorded.
                    if (fn.userModified) {
                        Journal.WrittenFile wf = new Journal.WrittenFile(rf, fn.content);
                        out.writtenFiles.add(wf);
                    }
                } else if (readFrom.isDirectory(rf)) {
                    out.deletedDirectories.add(rf);
                    Journal.WrittenFile wf = new Journal.WrittenFile(rf, fn.content);
                    out.writtenFiles.add(wf);
                }
            }
        }
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        protectedFiles.assertNotProtected(src);
        protectedFiles.assertNotProtected(dst);
        // Both paths are loaded first so the lookups below see the base entries.
        populate(src);
        populate(dst);

        if (dst.getParent() == null) {
            throw new IOException("Cannot move file/folder to be the root");
        }
        if (src.getParent() == null) {
            throw new IOException("Cannot move the root");
        }

        TreeNode srcNode = partialTree.find(src);
        if (srcNode == null) {
            throw new IOException("File/folder to move doesn't exist");
        }

        // detach from old parent
        RelFile parentFile = src.getParent();
        TreeNode parent = partialTree.find(parentFile);
        assert parent != null && parent instanceof TreeNode.DirNode :
            "Inconsistant partial tree state: " + parentFile + " should be a directory. The underlying filesystem may have changed ?";
        TreeNode.DirNode dparent = (TreeNode.DirNode) parent;
        assert dparent.listing.usable() : "Directory listing should not be null at this point";
        // The whole source subtree, file contents included, is loaded before the nodes are
        // re-rooted under the new path.
        forceLoad(src); // reroot only loaded folders.

        // attach in dst's new parent
        makeDirectory(dst.getParent());
        TreeNode dstNode = partialTree.find(dst.getParent());
        if (dstNode == null) {
            throw new IOException("File/folder to move to doesn't exist");
        }
        if (dstNode instanceof TreeNode.DirNode) {
            // The source is detached only once the destination is known to be a directory; a node
            // already at dst with the same leaf name is replaced by the put below.
            dparent.listing.contents.remove(src.getLeafName());
            TreeNode movedNode = srcNode.move(dst);
            ((TreeNode.DirNode) dstNode).listing.contents.put(movedNode.file.getLeafName(), movedNode);
        } else {
            throw new IOException("Destination for move is not a folder");
        }
    }

    /**
     * Writability is not tracked in the image, so this does nothing.
     */
    @Override
    public void setWritable(RelFile file, boolean canWrite) throws IOException {
        // nop, does not apply to virtual fs
    }

    @Override
    public boolean getCanWrite(RelFile file) throws IOException {
        // Taken from the base, since setWritable records nothing.
        return readFrom.getCanWrite(file);
    }

    @Override
    @Deprecated
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (isFile(file)) {
            // Each of these calls populates and looks up the path again, so a file costs three
            // lookups here.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, getLastModified(file), getLength(file));
        } else if (isDirectory(file)) {
            // Directories carry no time or length, so both are reported as -1.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
        } else {
            return null;
        }
    }

    private static Logger logger = Logger.getLogger("dku.transactions");

    
    /** @param cached if true, the base is wrapped in an InMemoryCache */
    public InMemoryFS(ReadOnlyFS base, boolean cached, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        this.readFrom = cached ? new InMemoryFS(base, false) : base;
        this.diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base, fileContentFactory);
    }

    private final InMemoryDiff diff;

}
