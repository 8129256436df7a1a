/*
 * Builds zip archives from directory trees and single files, and extracts zip files back onto
 * disk. Each zipping entry point opens a ZipBuilder over a new file or a caller's stream and
 * passes its directories to one recursive walker. The walker writes directory entries and streams
 * regular files through a reusable buffer. The builder is closed at the end of the try block,
 * which closes the ZipOutputStream and so the stream under it. ZipBuilderWithBasePath derives
 * entry names from a file's position under a fixed base path, and a size-gated helper zips
 * directories next to the first one and then deletes the originals.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class ZipUnzipDir {

    /**
     * Size in bytes of the copy buffers used both when zipping and when extracting.
     */
    private static final int BUFFER_SIZE = 8192;
    
    /**
     * Puts the contents of dir at the archive root, because the base path is empty and the walk is
     * recursive; FileOutputStream replaces any existing zipFile.
     */
    public static void zipDirectory(File dir, File zipFile) throws IOException {
        try(ZipBuilder zipBuilder = (new ZipBuilder(new FileOutputStream(zipFile)))) {
            zipBuilder.addDirectory("", dir, true, null, null, new DefaultFileInputStreamProvider());
        }
    }
    
    /**
     * Each directory's contents go under a folder named after it, so /data/a/x.txt becomes
     * a/x.txt; ZipOutputStream rejects a repeated entry name with a ZipException, so two
     * directories with the same name fail.
     */
    public static void zipDirectoriesWithDirNamePrefix(List<File> dirs, File zipFile) throws IOException {
        try(ZipBuilder zipBuilder = (new ZipBuilder(new FileOutputStream(zipFile)))) {
            for (File dir: dirs) {
                zipBuilder.addDirectory(dir.getName() + "/", dir, true, null, null, new DefaultFileInputStreamProvider());
            }
        }
    }

    public static void zipDirectory(File dir, File zipFile, boolean recursive, Predicate<String> filter) throws IOException {
        zipDirectory("", dir, zipFile, recursive, filter);
    }

    /**
     * basePath is joined to names with plain string concatenation, so "out" gives "outx.txt" while
     * "out/" gives "out/x.txt".
     */
    public static void zipDirectory(String basePath, File dir, File zipFile, boolean recursive, Predicate<String> filter) throws IOException {
        try(ZipBuilder zipBuilder = (new ZipBuilder(new FileOutputStream(zipFile)))) {
            zipBuilder.addDirectory(basePath, dir, recursive, filter, null, new DefaultFileInputStreamProvider());
        }
    }

    /**
     * Closing the builder also closes outStream, so callers cannot append to it afterwards.
     */
    public static void zipDirectoryToStream(File dir, OutputStream outStream) throws IOException {
        zipDirectoryToStream(dir, outStream, "", null);
    }

    public static void zipDirectoryToStream(File dir, OutputStream outStream, String basePath, Pattern exclude) throws IOException {
        zipDirectoryToStream(dir, outStream, basePath, exclude, new DefaultFileInputStreamProvider());
    }

    /**
     * filter receives the full entry path including basePath, with a trailing "/" for directories,
     * while exclude is matched only against the bare file name.
     */
    public static void zipDirectoryToStream(File dir, OutputStream outStream, String basePath, Predicate<String> filter , Pattern exclude, FileInputStreamProvider fisp) throws IOException {
         try(ZipBuilder zipBuilder = (new ZipBuilder(outStream))) {
            zipBuilder.addDirectory(basePath, dir, true, filter, exclude, fisp);
        }
    }

    public static void zipDirectoryToStream(File dir, OutputStream outStream, String basePath, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
        zipDirectoryToStream(dir, outStream, basePath, null, exclude, fisp);
    }

    /**
     * Each map key is the entry prefix used for its directory, with the same concatenation rule as
     * a single basePath.
     */
    public static void zipDirectoriesToStream(Map<String,File> directories, OutputStream outStream, Pattern exclude) throws IOException {
        zipDirectoriesToStream(directories, outStream, exclude, new DefaultFileInputStreamProvider());
    }

    public static void zipDirectoriesToStream(Map<String,File> directories, OutputStream outStream, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
        try(ZipBuilder zipBuilder = (new ZipBuilder(outStream))) {
            zipBuilder.addDirectories(directories, true, filter, exclude, fisp);
        }
    }

    public static void zipDirectoriesToStream(Map<String,File> directories, OutputStream outStream, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
        zipDirectoriesToStream(directories, outStream, null, exclude, fisp);
    }

    /**
     * Lets callers supply the bytes written for each file; zipFile closes every returned stream
     * once it has copied it.
     */
    public static interface FileInputStreamProvider {
        InputStream getInputStream(File file) throws IOException;
    }

    public static class DefaultFileInputStreamProvider implements FileInputStreamProvider {
        public InputStream getInputStream(File file) throws IOException {
            return new FileInputStream(file);
        }
    }

    public static ZipBuilder zipBuilder(OutputStream outputStream) {
        return new ZipBuilder(outputStream);
    }

    public static ZipBuilderWithBasePath zipBuilder(OutputStream outputStream, Path basePath) {
        return new ZipBuilderWithBasePath(outputStream, basePath);
    }

    /**
     * Every add call appends to one ZipOutputStream, and close must run last so the archive's
     * central directory gets written.
     */
    public static class ZipBuilder implements AutoCloseable {
        private final ZipOutputStream zout;
        
        public ZipBuilder(OutputStream outputStream) {
            zout = new ZipOutputStream(outputStream);
        }
    
        public void addDirectory(String zipBasePath, File dir, boolean recursive, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
            zipSubDirectory(zipBasePath, dir, zout, recursive, filter, exclude, fisp);
        }

        /**
         * A missing dir is skipped without error; an existing non-directory makes listFiles return
         * null, so nothing is added either.
         */
        public void addDirectoryIfExists(String zipBasePath, File dir, boolean recursive) throws IOException {
            if(dir.exists()) {
                zipSubDirectory(zipBasePath, dir, zout, recursive, null, null, new DefaultFileInputStreamProvider());
            }
        }

        /**
         * Directories are written in the order of the map's entry set.
         */
        public void addDirectories(Map<String,File> directoriesByZipBasePath, boolean recursive, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
            for (Map.Entry<String, File> directory : directoriesByZipBasePath.entrySet()) {
                zipSubDirectory(directory.getKey(), directory.getValue(), zout, recursive, filter, exclude, fisp);
            }
        }
    
        /**
         * The stream is closed after its bytes are copied, even when writing fails.
         */
        public void addFile(String zipFilePath, InputStream inputStream) throws IOException {
            zipFile(zipFilePath, inputStream, zout);
        }

        /**
         * Opening the file happens before any entry is started, so a missing file throws
         * FileNotFoundException and leaves the archive unchanged.
         */
        public void addFile(String zipFilePath, File file) throws IOException {
            addFile(zipFilePath, new FileInputStream(file));
        }

        public void addFileIfExists(String zipFilePath, File file) throws IOException {
            if(file.exists()) {
                addFile(zipFilePath, file);
            }
        }

        @Override
        public void close() throws IOException {
            zout.close();
        }
    }

    /**
     * Adds files and directories under names taken from their location relative to basePath
     * instead of names chosen by the caller.
     */
    public static class ZipBuilderWithBasePath extends ZipBuilder{
        private final Path basePath;

        public ZipBuilderWithBasePath(OutputStream outputStream, Path basePath) {
            super(outputStream);
            this.basePath = basePath;
        }

        /**
         * For example, with basePath /data the directory /data/proj/conf becomes "proj/conf/"; a
         * file that DKUFileUtils.isWithin does not place under basePath throws
         * IllegalArgumentException.
         */
        private String toRelativeInnerPath(File file) throws IllegalArgumentException, IOException {
            Path filePath = file.toPath();
            if(DKUFileUtils.isWithin(basePath.toFile(), filePath.toFile())) {
                String relativePath = basePath.relativize(filePath).toString();
                if(!File.separator.equals("/")) {
                    // make sure we use inline '/' to avoid system dependencies
                    relativePath = relativePath.replace(File.separator, "/");
                }
                if(file.isDirectory()) {
                    relativePath = relativePath + "/";
                }
                return relativePath;

            } else {
                throw new IllegalArgumentException("Path ('" + filePath + "') not contained within provided base path ('" + basePath.toString() + "')");
            } 
        }

        public void addFileFromBasePath(File file) throws IOException, IllegalArgumentException {
            // The relative path from toRelativeInnerPath becomes the entry name.
            super.addFile(toRelativeInnerPath(file), file);
        }

        /**
         * A failure partway through leaves the files already added in the archive.
         */
        public void addFilesFromBasePath(Set<File> files) throws IOException, IllegalArgumentException {
            for(File file : files) {
                addFileFromBasePath(file);
            }
        }

        public void addDirectoryFromBasePath(File dir, boolean recursive, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException, IllegalArgumentException {
            // The directory's relative path, ending in "/", becomes the prefix of its children's
            // names; the directory itself gets no entry of its own here.
            super.addDirectory(toRelativeInnerPath(dir), dir, recursive, filter, exclude, fisp);
        }

        public void addDirectoriesFromBasePath(Set<File> directories, boolean recursive, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException, IllegalArgumentException {
            for(File directory : directories) {
                addDirectoryFromBasePath(directory, recursive, filter, exclude, fisp);
            }
        }
    }
    
    /**
     * Walks one directory level and recurses into subdirectories; listFiles returns null when dir
     * is not a readable directory, and then nothing is added.
     */
    private static void zipSubDirectory(String basePath, File dir, ZipOutputStream zout, boolean recursive, Predicate<String> filter, Pattern exclude, FileInputStreamProvider fisp) throws IOException {
        // One buffer per call is shared by every file at this level; each recursive call allocates
        // its own.
        byte[] buffer = new byte[BUFFER_SIZE];
        File[] files = dir.listFiles();

        if(files != null) {
            for (File file : files) {
                // Exclusion is tested before attributes are read and applies to directories too,
                // so an excluded directory's whole subtree is skipped.
                if(exclude != null && exclude.matcher(file.getName()).matches()) {
                    continue;
                }
                // With NOFOLLOW_LINKS, a symbolic link reports as neither a directory nor a
                // regular file, so links and other special files fall through both branches and
                // are left out.
                final BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                if (fileAttributes.isDirectory()) {
                    // When recursive is false, subdirectories are dropped completely and get no
                    // entry at all.
                    if (recursive) {
                        String path = basePath + file.getName() + "/";
                        // A filter that rejects a directory path prunes its whole subtree, because
                        // the recursion happens only inside this branch.
                        if (filter == null || filter.apply(path)) {
                            zout.putNextEntry(new ZipEntry(path));
                            zipSubDirectory(path, file, zout, recursive, filter, exclude, fisp);
                            zout.closeEntry();
                        }
                    }
                } else if (fileAttributes.isRegularFile()) {
                    String path = basePath + file.getName();
                    if (filter == null || filter.apply(path)) {
                        // The stream comes from fisp, so the entry's bytes may differ from what is
                        // on disk.
                        zipFile(path, fisp.getInputStream(file), zout, buffer);
                    }
                }
            }
        }
    }

    private static void zipFile(String zipPath, InputStream inputStream, ZipOutputStream zout, byte[] buffer) throws IOException {
        // try-with-resources closes the input even if putNextEntry or a write throws.
        try (InputStream fin = inputStream) {
            zout.putNextEntry(new ZipEntry(zipPath));

            int length;
            // The loop stops at -1 (end of stream); with a non-empty buffer, read blocks rather
            // than returning 0.
            while ((length = fin.read(buffer)) > 0) {
                zout.write(buffer, 0, length);
            }

            zout.closeEntry();
        }
    }

    private static void zipFile(String zipPath, InputStream inputStream, ZipOutputStream zout) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        zipFile(zipPath, inputStream, zout, buffer);
    }
    
    
    /**
     * Nested zip entries are expanded by default.
     */
    public static void extractFolder(File zipFile, File destinationDirectory) throws IOException {
        extractFolder(zipFile, destinationDirectory, true);
    }


    /**
     * When unZipContent is false, nested .zip entries are written as plain files only.
     */
    public static void extractFolder(File zipFile, File destinationDirectory, boolean unZipContent) throws IOException {
        Preconditions.checkNotNull(destinationDirectory, "destinationDirectory cannot be null");
        try (final ZipFile zip = new ZipFile(zipFile)) {
            // mkdir creates only the last level, but each entry's parent is created with mkdirs
            // below anyway.
            destinationDirectory.mkdir();
            Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();

            // Process each entry
            while (zipFileEntries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry entry = zipFileEntries.nextElement();
                // The entry name is resolved against destinationDirectory by
                // DKUFileUtils.getWithin rather than by plain path joining.
                File destFile = DKUFileUtils.getWithin(destinationDirectory, entry.getName());
                File destinationParent = destFile.getParentFile();

                // create the parent directory structure if needed
                destinationParent.mkdirs();
                if (!entry.isDirectory()) {
                    // An existing file at destFile is overwritten by FileOutputStream.
                    try (BufferedInputStream is = new BufferedInputStream(zip.getInputStream(entry))) {
                        int currentByte;
                        // establish buffer for writing file
                        byte[] data = new byte[BUFFER_SIZE];
                        // write the current file to disk
                        try (final BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(destFile), BUFFER_SIZE)) {
                            // read and write until last byte is encountered
                            while ((currentByte = is.read(data, 0, BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, currentByte);
                            }
                            dest.flush();
                        }
                    }
                } else {
                    // Directory entries may arrive with no file entries inside them, so they are
                    // created explicitly.
                    DKUFileUtils.mkdirs(destFile);
                }

                // Nested zip
                if (entry.getName().endsWith(".zip") && unZipContent) {
                    // For example, entry lib/deps.zip is written to dest/lib/deps.zip and then
                    // unpacked into dest/lib/deps/, while the .zip file stays; the nested call
                    // uses the two-argument form, so deeper zips expand too.
                    File destinationFolder = DKUFileUtils.getWithin(destFile.getParentFile(), com.google.common.io.Files.getNameWithoutExtension(destFile.getName()));
                    extractFolder(destFile, destinationFolder);
                }
            }
        }
    }

    /**
     * The zip is named after the directory and placed next to it: /work/out becomes /work/out.zip
     * holding out/..., and then /work/out is deleted.
     */
    public static void zipDirectoryIfLargerThanSize(File directory, long minSizeForCompressionKB) throws IOException {
        zipDirectoriesIfLargerThanSize(List.of(directory), minSizeForCompressionKB, directory.getName());
    }

    /**
     * Sizes are summed in bytes and compared strictly against the threshold converted from KB:
     * with a threshold of 100, 102400 bytes stays as is and 102401 is zipped.
     */
    public static void zipDirectoriesIfLargerThanSize(List<File> directories, long minSizeForCompressionKB, String prefix) throws IOException {
        long size = 0;
        List<String> directoriesNames = new ArrayList<>();
        for (File directory : directories) {
            size += FileUtils.sizeOfDirectory(directory);
            directoriesNames.add(directory.getName());
        }
        
        // Integer division truncates, so 1500 bytes is logged as 1 kb.
        logger.debug("Total folder size for " + directoriesNames.stream().collect(Collectors.joining("+")) + " is " + (size/1024L) + " kb");

        if (size > minSizeForCompressionKB * 1024L) {
            logger.debugV("Zipping it (minimum size for compression %d kb)", minSizeForCompressionKB);
            // The archive goes into the first directory's parent, even if the other directories
            // live elsewhere.
            zipDirectoriesWithDirNamePrefix(directories, new File(directories.get(0).getParentFile(), prefix + ".zip"));
            // Deletion runs only after the archive has been written and closed; if zipping throws,
            // the directories stay in place.
            for (File directory : directories) {
                DKUFileUtils.deleteDirectory(directory);
            }
        }
    }
    
    /**
     * The class holds only static helpers and nested types, so it is never instantiated.
     */
    private ZipUnzipDir() {
    }

    /**
     * The logger is used only for size reports by the size-gated zipping helpers.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.zipunzipdir");
}
