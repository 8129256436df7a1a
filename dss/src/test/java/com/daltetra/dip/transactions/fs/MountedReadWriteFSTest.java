package com.daltetra.dip.transactions.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A path above a mount point shows up as a directory, even where no mount covers it. */
class MountedReadWriteFSTest {
    @TempDir
    Path root;

    @Test
    void theParentOfTheOnlyMountIsADirectory() throws Exception {
        DKUApp.configureNoConfig(root.toString(), root.toString());
        MountedReadWriteFS fs = new MountedReadWriteFS();
        fs.mount(RelFile.fromPath("a/b"), NativeFS.from(root.toFile()).build(), null, true);
        assertEquals(RelFileAttribute.FileType.DIRECTORY, fs.getAttributes(RelFile.fromPath("a")).getFileType());
    }
}
