/*
 * Feeds the walker a text listing shaped like find's long output, and records each directory's pre
 * and post visit through a SimpleFileVisitor. The denied folder appears twice: once as its own
 * entry and once in a find permission-denied line for the same path. The walker has to open and
 * close it exactly once, nested inside its parent.
 */
package com.daltetra.dip.datadirectories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Replays a find listing through the walker and records the visits.
 */
public class DataDirectoriesFootprintListingWalkerTest {

    @Test
    public void deniedFolderIsVisitedOnce() throws Exception {
        String listing = "  11 4 drwxr-xr-x 2 dss dss 4096 Jan 1 12:00 /data/projects\n"
                + "  12 4 drwx------ 2 root root 4096 Jan 1 12:00 /data/projects/P\n"
                + "find: '/data/projects/P': Permission denied\n";
        List<String> visits = new ArrayList<>();
        // No visit to /data itself is expected; only the directories in the listing are visited.
        new DataDirectoriesFootprintListingWalker(listing, "/data", "/data").walk(Paths.get("/data"), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                visits.add("pre " + dir);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                visits.add("post " + dir);
                return FileVisitResult.CONTINUE;
            }
        });
        // Strict nesting: P opens and closes between its parent's pre and post visits.
        assertEquals(List.of("pre /data/projects", "pre /data/projects/P", "post /data/projects/P", "post /data/projects"), visits);
    }
}
