package com.daltetra.dip.transactions.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.daltetra.dip.DKUApp;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Writing a file's content with atomic write on: a write that fails leaves the target as it was. */
class NativeFSTest {
    @TempDir
    Path root;

    @Test
    void aFailedAtomicWriteKeepsTheTarget() throws Exception {
        DKUApp.configureNoConfig(root.toString(), root.toString());
        Files.writeString(root.resolve("a.json"), "old");
        NativeFS fs = NativeFS.from(root.toFile()).atomicWrite(true).build();
        RelFile target = RelFile.fromPath("a.json");

        // The source of a copy is gone before its content is read.
        Files.writeString(root.resolve("b.json"), "new");
        FileContent gone = fs.readContentUnsafe(RelFile.fromPath("b.json"));
        Files.delete(root.resolve("b.json"));
        assertThrows(IOException.class, () -> fs.writeContentUnsafeNoMkdir(target, gone));
        assertEquals("old", Files.readString(root.resolve("a.json")));

        // The source fails after its first bytes.
        FileContent cut = fs.getFileContentFactory().fromUncompressedStreamSupplier(() -> new SequenceInputStream(
                new ByteArrayInputStream("ne".getBytes()), new InputStream() {
                    @Override
                    public int read() throws IOException {
                        throw new IOException("cut");
                    }
                }), 3);
        assertThrows(IOException.class, () -> fs.writeContentUnsafeNoMkdir(target, cut));
        assertEquals("old", Files.readString(root.resolve("a.json")));
    }
}
