/*
 * Replays a saved listing through a FileVisitor so that footprint code can be run against a
 * captured directory tree instead of a live disk. Paths are written in the listing under
 * datadirRoot and are rewritten under actualDatadirRoot before they reach the visitor. Only
 * entries at or below the starting point are replayed. walk() feeds each parsed line to handle(),
 * which shares one WalkState with the final drain loop. Any failure, whether opening the listing
 * or an IOException thrown by the visitor, ends the walk as a RuntimeException.
 */
package com.daltetra.dip.datadirectories;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.PathUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link DataDirectoriesFootprintHierarchy.Walker} that reads a listing (plain .txt, .gz,
 * or given as text) instead of the actual filesystem.
 * 
 * Each listing line gives a permission string, a size and a path; "Permission denied" lines from find are
 * reported as failed visits. The lines are replayed as a sequence of FileVisitor calls: folders are kept on
 * a stack, and a folder gets its postVisitDirectory once a line outside of it is met (or at the end of the
 * listing). Subtrees for which preVisitDirectory returns SKIP_SUBTREE are not replayed.
 */
public class DataDirectoriesFootprintListingWalker implements DataDirectoriesFootprintHierarchy.Walker {
    /**
     * Matches the nine-field layout of find -ls: group 1 is the third token (permissions), group 2
     * the fifth (owner), group 3 the seventh (size), group 4 the next three tokens, and group 5
     * the rest of the line, so a path containing spaces stays whole.
     */
    private static Pattern LINE_FORMAT = Pattern.compile("^\\s*[^\\s]+\\s+[^\\s]+\\s+([^\\s]+)\\s+[^\\s]+\\s+([^\\s]+)\\s+[^\\s]+\\s+([^\\s]+)\\s+([^\\s]+\\s+[^\\s]+\\s+[^\\s]+)\\s+(.*)$");
    /**
     * The single-character wildcards on each side of the captured group skip the quote marks that
     * find puts around the path.
     */
    private static Pattern PERMISSIONDENIED_FORMAT = Pattern.compile("^find: .(.*).: Permission denied$");
    private static final DKULogger logger = DKULogger.getLogger("dku.directories-footprint.fake-walker");
    private final File listing;
    private final String textual;
    /**
     * Prefix as written in the listing; walk() replaces it with actualDatadirRoot to build the
     * paths that are handed to the visitor.
     */
    private final String datadirRoot;
    private final String actualDatadirRoot;
    
    public DataDirectoriesFootprintListingWalker(File listing, String datadirRoot, String actualDatadirRoot) {
        this.listing = listing;
        this.textual = null;
        this.datadirRoot = datadirRoot;
        this.actualDatadirRoot = actualDatadirRoot;
    }
    
    public DataDirectoriesFootprintListingWalker(String textual, String datadirRoot, String actualDatadirRoot) {
        this.listing = null;
        this.textual = textual;
        this.datadirRoot = datadirRoot;
        this.actualDatadirRoot = actualDatadirRoot;
    }
    
    /**
     * The text given to the constructor takes precedence over the file; a file whose name ends in
     * neither .gz nor .txt is refused with an IOException, which walk() wraps.
     */
    private InputStream openListing() throws IOException {
        if (textual != null) {
            return new ByteArrayInputStream(textual.getBytes(StandardCharsets.UTF_8));
        }
        if (listing.getName().endsWith(".gz")) {
            return new GZIPInputStream(new FileInputStream(listing)); 
        } else if (listing.getName().endsWith(".txt")) {
            return new FileInputStream(listing);
        } else {
            throw new IOException("Unexpected listing name " + listing.getName() + ". Must be .txt or .gz");
        }
    }
    
    /**
     * current holds the folders still open, with the innermost on top. skip is the folder whose
     * subtree is being hidden; it is matched by reference (==) against popped entries, which works
     * because handle() pushes that same Path object.
     */
    private class WalkState {
        Stack<Path> current = new Stack<>();
        Path skip = null;
    }

    @Override
    public void walk(Path startingPoint, FileVisitor<Path> dog) {
        String datadirRootLNT = PathUtils.makeLeadingNoTrailing(datadirRoot);
        String realDatadirRoot = PathUtils.makeLeadingNoTrailing(actualDatadirRoot);
        String startingPointLNT = PathUtils.makeLeadingNoTrailing(startingPoint.toString());
        // Remembers the last well-formed entry so that a permission-denied line for the folder
        // just listed can be recognized and not replayed a second time.
        String lastName = null;
        Boolean lastIsFolder = null;

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openListing(), StandardCharsets.UTF_8))){

            WalkState state = new WalkState();
            for (String line = reader.readLine();line != null;line = reader.readLine()) {
                if (StringUtils.isBlank(line) || line.startsWith(">")) {
                    continue;
                }

                Matcher matcher = LINE_FORMAT.matcher(line);
                Matcher errMatcher = PERMISSIONDENIED_FORMAT.matcher(line);
                if (matcher.matches()) {
                    String perms = matcher.group(1);
                    String owner = matcher.group(2);
                    String size = matcher.group(3);
                    String name = matcher.group(5);
                    if (!name.startsWith(datadirRootLNT)) {
                        logger.warn("Line outside datadir root: " + line);
                        continue;
                    }
                    try {
                        // A non-numeric size throws here and is caught below, so a broken line
                        // never updates lastName or lastIsFolder.
                        long sizeB = Long.parseLong(size);
                        boolean isFolder = perms.startsWith("d");
                        lastName = name;
                        lastIsFolder = isFolder;
                        // With a datadirRoot of "/old/dd" and an actual root of "/new/dd",
                        // "/old/dd/projects/X" becomes "/new/dd/projects/X".
                        String fakeName = realDatadirRoot + name.substring(datadirRootLNT.length());
                        if (fakeName.startsWith(startingPointLNT)) {
                            handle(dog, state, fakeName, sizeB, isFolder, false);
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.warn("Broken listing line: " + line, e);
                    }
                } else if (errMatcher.matches()) {
                    String name = errMatcher.group(1);
                    if (!name.startsWith(datadirRootLNT)) {
                        logger.warn("Line outside datadir root: " + line);
                        continue;
                    }
                    try {
                        // A denied path is taken as a folder if it ends with "/", or if it repeats
                        // the folder listed just before it.
                        boolean isFolder = name.endsWith("/") || (name.equals(lastName) && lastIsFolder);
                        String fakeName = PathUtils.makeLeadingNoTrailing(realDatadirRoot + name.substring(datadirRootLNT.length()));
                        // A denial for the folder listed just before it is not replayed, because
                        // that folder was already pre-visited. It is sent with size 0 and hasError
                        // set.
                        if (fakeName.startsWith(startingPointLNT) && !(name.equals(lastName) && lastIsFolder)) {
                            handle(dog, state, fakeName, 0, isFolder, true);
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.warn("Broken listing line: " + line, e);
                    }
                } else {
                    logger.warn("Unable to tokenize: " + line);
                }
            }
            
            // end of stream -> pop all current paths (preVisitDirectory has already been done by handle)
            while (!state.current.empty()) {
                Path top = state.current.peek();
                if (state.skip == null) {
                    dog.postVisitDirectory(top, null);
                }
                Path popped = state.current.pop();
                if (popped == state.skip) {
                    state.skip = null;
                }
            }
            
        } catch (Exception e) {
            throw new RuntimeException("Failed to iterate the listing", e);
        }
    }
    
    /**
     * Relies on the listing being depth-first, so that everything inside a folder comes right
     * after it. Folders that do not contain the new path are closed first: with a stack of /r and
     * /r/a and a new path /r/b, /r/a is post-visited and popped, and /r stays.
     */
    private void handle(FileVisitor<Path> dog, WalkState state, String fakeName, long sizeB, boolean isFolder, boolean hasError) throws IOException {
        Path fakePath = new File(fakeName).toPath();
        FakeAttributes fakeAttrs = new FakeAttributes(sizeB, isFolder);
        
        while (true) {
            if (state.current.empty()) {
                break;
            }
            Path top = state.current.peek();
            // Path.startsWith compares whole name elements, so /a/bc does not count as inside
            // /a/b.
            if (fakePath.startsWith(top)) {  // fakePath is within the top folder: we are in the right tree
                break;
            }
            // else: the tree of the top folder is over
            if (state.skip == null) {
                dog.postVisitDirectory(top, null);
            }
            Path popped = state.current.pop();
            if (popped == state.skip) {
                state.skip = null;
            }
        }
        
        if (state.skip != null) {
            // Entries inside a skipped subtree reach no visitor method, and folders inside it are
            // never pushed.
            if (fakePath.startsWith(state.skip)) {
                return; // inside a skipped subtree: nothing is reported
            }
        }

        if (isFolder) {
            // Of the possible visit results, only SKIP_SUBTREE changes the replay. The folder is
            // pushed either way, so that the pop of that same object can end the skip.
            FileVisitResult action = dog.preVisitDirectory(fakePath, fakeAttrs);
            if (action == FileVisitResult.SKIP_SUBTREE) {  // remember the subtree to skip until it is popped
                state.skip = fakePath;
            }
            state.current.push(fakePath);
        } else {
            // hasError only affects files; a denied folder is still pre-visited like any other
            // folder.
            if (hasError) {
                dog.visitFileFailed(fakePath, new IOException("there was an error"));
            } else {
                dog.visitFile(fakePath, fakeAttrs);
            }
        }
    }
    
    /**
     * Gives only the size and the file-or-folder type; the time and fileKey accessors throw, so
     * visitors must not call them.
     */
    private class FakeAttributes implements BasicFileAttributes {
        private final long size;
        private final boolean isFolder;
        
        FakeAttributes(long size, boolean isFolder) {
            this.size = size;
            this.isFolder = isFolder;
        }

        @Override
        public FileTime lastModifiedTime() {
            throw new NotImplementedException();
        }

        @Override
        public FileTime lastAccessTime() {
            throw new NotImplementedException();
        }

        @Override
        public FileTime creationTime() {
            throw new NotImplementedException();
        }

        @Override
        public boolean isRegularFile() {
            return !isFolder;
        }

        @Override
        public boolean isDirectory() {
            return isFolder;
        }

        @Override
        public boolean isSymbolicLink() {
            return false;
        }

        @Override
        public boolean isOther() {
            return false;
        }

        @Override
        public long size() {
            // Folders report 0 whatever size the listing gave for them.
            return isFolder ? 0: size;
        }

        @Override
        public Object fileKey() {
            throw new NotImplementedException();
        }
    }
}
