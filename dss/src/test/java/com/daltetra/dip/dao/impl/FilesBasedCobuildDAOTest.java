/*
 * Builds a FilesBasedCobuildDAO over a temporary directory. It lays out two conversations under
 * projects/P/cobuild/conversations, each a folder holding ui.json, then copies one to a free id
 * and to a taken one. The copy to a free id carries the new owner's login. The copy to a taken id
 * throws IOException and leaves the existing file exactly as it was.
 */
package com.daltetra.dip.dao.impl;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Copies of Cobuild conversations stored in the project's conversation folders. */
class FilesBasedCobuildDAOTest {
    @TempDir File dir;

    @Test
    void copyGoesToANewIdAndNeverOverAnExistingConversation() throws Exception {
        FilesBasedCobuildDAO dao = new FilesBasedCobuildDAO(dir, 100, 60, 60, false);
        try {
            File conversations = new File(dir, "projects/P/cobuild/conversations");
            write(new File(conversations, "source/ui.json"), "{\"ownerLogin\":\"alice\"}");
            File existing = new File(conversations, "other/ui.json");
            write(existing, "{\"ownerLogin\":\"carol\"}");

            // The call returns the id of the new copy.
            assertEquals("copy", dao.copyCobuildConversation("P", "source", "copy", "bob"));
            assertTrue(Files.readString(new File(conversations, "copy/ui.json").toPath()).contains("\"bob\""));

            assertThrows(IOException.class, () -> dao.copyCobuildConversation("P", "source", "other", "bob"));
            assertEquals("{\"ownerLogin\":\"carol\"}", Files.readString(existing.toPath()));
        } finally {
            // The DAO's conversation cache is shut down in finally, so it is released even when an
            // assertion fails.
            dao.shutdownCobuildConversationCache();
        }
    }

    /**
     * Creates any missing parent folders before writing the text.
     */
    private static void write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }
}
