/*
 * Presents several file systems as one tree by mounting each at a path, and sends every read,
 * write, delete and resolve call to the mount that covers the path, after stripping the mount
 * prefix. The mounts list is the only state, and the order of mount() calls decides which mount
 * handles a path, because findActiveMount lets the latest covering mount win. A mount point and
 * every ancestor of one are shown as directories, even when the underlying file system lacks them.
 * Those paths cannot be read, written or deleted as files. Write operations check the mount's
 * writable flag at call time through requireWritableFS.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.ifaces.RelFileResolver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class MountedReadWriteFS extends ReadWriteFSBase implements RelFileResolver {

    /**
     * Mounts in the order they were added; setMountWritability and setMountFS address them by this
     * index.
     */
    private final List<Mount> mounts = new ArrayList<>();

    public MountedReadWriteFS() {
        super(FileContentFactory.DEFAULT);
    }

    /**
     * Rejects the new mount when an existing mount path is at or below the new path, so a mount
     * may only be added deeper than or beside existing ones. A null resolver is replaced with one
     * that throws IllegalStateException on resolve().
     */
    public void mount(RelFile path, ReadOnlyFS fs, @Nullable RelFileResolver resolver, boolean writable) {
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(fs, "fs");
        if (writable && !(fs instanceof ReadWriteFS)) {
            throw new IllegalArgumentException("Cannot mount non-writable filesystem as writable at path: " + path);
        }
        for (Mount mount : mounts) {
            if (mount.path.isChildOf(path)) {
                throw new IllegalArgumentException("Cannot mount parent path " + path + " over existing mount " + mount.path);
            }
        }
        if (resolver == null) {
            resolver = file -> {
                throw new IllegalStateException("No resolver for path: " + file);
            };
        }
        mounts.add(new Mount(path, fs, writable, resolver));
    }

    /**
     * The record is immutable, so it is replaced at the same index, keeping its path, fs and
     * resolver.
     */
    public void setMountWritability(int mountIndex, boolean writable) {
        Mount mount = mounts.get(mountIndex);
        if (writable && !(mount.fs instanceof ReadWriteFS)) {
            throw new IllegalArgumentException("Cannot set non-writable filesystem as writable at path: " + mount.path);
        }
        mounts.set(mountIndex, new Mount(mount.path, mount.fs, writable, mount.resolver));
    }

    /**
     * No writability check is done here; requireWritableFS still refuses writes if the new fs is
     * not a ReadWriteFS.
     */
    public void setMountFS(int mountIndex, ReadOnlyFS newFS) {
        Mount mount = mounts.get(mountIndex);
        mounts.set(mountIndex, new Mount(mount.path, newFS, mount.writable, mount.resolver));
    }

    public int getMountCount() {
        return mounts.size();
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // getAttributes reports DIRECTORY for mount points and their ancestors, so those pass this
        // check even when no delegate has them.
        RelFileAttribute attributes = getAttributes(directory);
        if (attributes == null || attributes.getFileType() != RelFileAttribute.FileType.DIRECTORY) {
            throw new IOException("Not a directory: " + directory);
        }

        Mount activeMount = findActiveMount(directory);
        RelFile mountedDirectory = toMountedPath(activeMount, directory);
        boolean hasDescendantMount = hasVisibleStrictDescendantMount(directory);

        List<RelFile> children = Collections.emptyList();
        // With a mount below this directory, the delegate is listed only if it really has the
        // directory, so a directory that exists only to reach a mount does not ask the delegate to
        // list a missing path.
        if (!hasDescendantMount || activeMount.fs.isDirectory(mountedDirectory)) {
            List<RelFile> delegateChildren = activeMount.fs.listFilesUnordered(mountedDirectory);
            if (!delegateChildren.isEmpty()) {
                children = new ArrayList<>(delegateChildren.size());
                for (RelFile child : delegateChildren) {
                    // Delegate results are relative to the mount, so the mount path is prepended
                    // to give paths in this tree.
                    children.add(activeMount.path.append(child));
                }
            }
        }

        // Built only when a mount point must be added, so the delegate list or the shared empty
        // list is never modified.
        List<RelFile> updatedChildren = null;
        List<RelFile> baseChildren = children;
        int childLength = directory.length() + 1;

        // Mount points below this directory show up as children even if the underlying fs lacks them
        if (hasDescendantMount) {
            for (Mount mount : mounts) {
                if (mount.path.isStrictChildOf(directory)) {
                    // Cuts the mount path down to the directory's direct child: for directory a
                    // (length 1) and mount a/b/c, childLength is 2 and the child is a/b.
                    RelFile child = mount.path.subPath(childLength);
                    List<RelFile> visibleChildren = updatedChildren != null ? updatedChildren : baseChildren;
                    // Skips names the delegate already listed, or that an earlier mount already
                    // added, such as two mounts a/b/c and a/b/d both giving a/b.
                    if (!visibleChildren.contains(child)) {
                        if (updatedChildren == null) {
                            updatedChildren = new ArrayList<>(visibleChildren.size() + 1);
                            updatedChildren.addAll(visibleChildren);
                        }
                        updatedChildren.add(child);
                    }
                }
            }
        }

        if (updatedChildren != null) {
            return updatedChildren;
        }
        return children;
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        // A mount point or an ancestor of one counts as a directory, so it cannot be read as a
        // file.
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        return activeMount.fs.readContentUnsafe(toMountedPath(activeMount, file));
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            // Synthetic directory entry; -1 stands for both last-modified time and length because
            // no single delegate owns the path.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
        }
        Mount activeMount = findActiveMount(file);

        RelFileAttribute attributes = activeMount.fs.getAttributes(toMountedPath(activeMount, file));
        // Null from the delegate means the path is missing and is passed on. Otherwise the
        // attributes are rebuilt so they carry this tree's path instead of the mounted one.
        return attributes == null ? null
                : new ConcreteRelFileAttribute(file, attributes.getFileType(), attributes.getLastModified(), attributes.getLength());
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        // The root and paths covering a mount return false without any delegate being touched.
        if (file.isRoot() || hasVisibleMountAtOrBelow(file)) {
            return false;
        }
        Mount activeMount = findActiveMount(file);
        return requireWritableFS(activeMount, file).deleteFile(toMountedPath(activeMount, file));
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        Mount activeMount = findActiveMount(directory);
        // A mount point or its ancestor cannot be removed itself, so only its contents are
        // deleted, recursively through this class so nested mounts are handled. The result is
        // false because the directory remains. Results of the recursive deletes are ignored.
        if (isVisibleMountAt(directory) || hasVisibleStrictDescendantMount(directory)) {
            for (RelFile child : listFilesUnordered(directory)) {
                if (isDirectory(child)) {
                    deleteDirectory(child);
                } else {
                    deleteFile(child);
                }
            }
            return false;
        }
        return requireWritableFS(activeMount, directory).deleteDirectory(toMountedPath(activeMount, directory));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (hasVisibleMountAtOrBelow(directory)) {
            // The path already shows as a directory because of the mount, so this counts as
            // success without writing anything.
            return true;
        }
        Mount activeMount = findActiveMount(directory);
        return requireWritableFS(activeMount, directory).makeDirectory(toMountedPath(activeMount, directory));
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        requireWritableFS(activeMount, file).writeContentUnsafeNoMkdir(toMountedPath(activeMount, file), content);
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        // The delegate stream carries the mounted path; wrapping it makes it report the path in
        // this tree.
        RelFileOutputStream os = requireWritableFS(activeMount, file).writeStreamNoMkdir(toMountedPath(activeMount, file));
        // Re-write the file name from the root fs
        return new RelFileOutputStream(file, os);
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        requireWritableFS(activeMount, file).writeBytes(toMountedPath(activeMount, file), bytes);
    }

    @Override
    public void writeStringUTF8NoMkdir(RelFile file, String content) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        requireWritableFS(activeMount, file).writeStringUTF8NoMkdir(toMountedPath(activeMount, file), content);
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        requireWritableFS(activeMount, file).writeObjectUnsafeNoMkdir(toMountedPath(activeMount, file), obj);
    }

    @Override
    public void writeCompressedBytesUnsafeNoMkdir(RelFile file, ReadOnlyFS.CompressedFileData compressedFileData) throws IOException {
        if (hasVisibleMountAtOrBelow(file)) {
            throw new IOException("Not a file: " + file);
        }
        Mount activeMount = findActiveMount(file);
        requireWritableFS(activeMount, file).writeCompressedBytesUnsafeNoMkdir(toMountedPath(activeMount, file), compressedFileData);
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        if (src == null) {
            throw new IOException("src is null");
        }
        if (dst == null) {
            throw new IOException("dst is null");
        }
        if (src.equals(dst)) {
            return;
        }
        // Moving a directory into its own subtree would copy it into itself.
        if (dst.isStrictChildOf(src)) {
            throw new IOException("Cannot move '" + src + "' to '" + dst + "' because cannot copy directory in subdirectory");
        }

        Mount srcMount = findActiveMount(src);
        Mount dstMount = findActiveMount(dst);
        // Both sides must be writable before anything changes, so a read-only side fails with no
        // partial effect.
        ReadWriteFS srcWritableFS = requireWritableFS(srcMount, src);
        requireWritableFS(dstMount, dst);

        if (!hasVisibleMountAtOrBelow(src) && !hasVisibleMountAtOrBelow(dst)) {
            if (srcMount == dstMount) {
                // Within one mount, the delegate moves the file with both paths made relative to
                // that mount.
                srcWritableFS.moveFile(toMountedPath(srcMount, src), toMountedPath(dstMount, dst));
                return;
            }

            // Across mounts: replace destination, copy, then remove source
            if (!exists(src)) {
                throw new IOException(src + " doesn't exist in source");
            }
            if (isDirectory(dst)) {
                // An existing destination is removed first so the copy replaces it rather than
                // merging into it. If the copy then throws, the destination is already gone and
                // the source is still in place.
                deleteDirectory(dst);
            } else if (isFile(dst)) {
                deleteFile(dst);
            }
            // Copies through this class on both sides, so reads and writes are routed to the
            // correct mounts by streaming content.
            FSUtils.newRecursiveCopy().from(this, src).to(this, dst).copyMethod(FSUtils.COPY_STREAM).run();
            if (isDirectory(src)) {
                deleteDirectory(src);
            } else if (isFile(src)) {
                deleteFile(src);
            }
            return;
        }

        // Reached when either path is a mount point or contains one, because such a subtree
        // belongs to more than one file system.
        throw new IOException("Cannot move '" + src + "' to '" + dst + "' because source or destination has visible mount points in their subtrees");
    }

    /**
     * True when some mount path is this path or lies under it.
     */
    private boolean hasVisibleMountAtOrBelow(RelFile file) {
        for (Mount mount : mounts) {
            if (mount.path.isChildOf(file)) {
                return true;
            }
        }
        return false;
    }

    private boolean isVisibleMountAt(RelFile file) {
        for (Mount mount : mounts) {
            if (mount.path.equals(file)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like hasVisibleMountAtOrBelow, but ignores a mount located exactly at this path.
     */
    private boolean hasVisibleStrictDescendantMount(RelFile file) {
        for (Mount mount : mounts) {
            if (mount.path.isStrictChildOf(file)) {
                return true;
            }
        }
        return false;
    }

    // The most recently added mount covering the path wins
    private Mount findActiveMount(RelFile file) {
        // Scans from the newest mount back. Since mount() refuses to add a mount above an existing
        // one, a later covering mount is nested deeper and shadows the earlier one. Paths no mount
        // covers throw IllegalStateException.
        for (int i = mounts.size() - 1; i >= 0; i--) {
            Mount mount = mounts.get(i);
            if (file.isChildOf(mount.path)) {
                return mount;
            }
        }
        throw new IllegalStateException("No mounted filesystem for path: " + file);
    }

    private ReadWriteFS requireWritableFS(Mount mount, RelFile path) throws IOException {
        // Both the flag and the runtime type are checked, so a writable flag on a non-writable fs
        // still fails here with an IOException.
        if (mount.writable && mount.fs instanceof ReadWriteFS rwfs) {
            return rwfs;
        }
        throw new IOException("Read-only mounted filesystem for path: " + path);
    }

    private RelFile toMountedPath(Mount mount, RelFile file) {
        // Drops the mount path from the front: with a mount at a/b, the file a/b/c becomes c in
        // the mounted fs.
        return file.skipHead(mount.path.length());
    }

    @Override
    public File resolve(RelFile file) {
        Mount activeMount = findActiveMount(file);
        // Resolved by the covering mount's own resolver, using the mount-relative path.
        return activeMount.resolver.resolve(toMountedPath(activeMount, file));
    }

    /**
     * One mount: its path in this tree, the delegate fs, whether writes are allowed, and the
     * resolver for mount-relative paths.
     */
    private record Mount(RelFile path, ReadOnlyFS fs, boolean writable, RelFileResolver resolver) {}
}
