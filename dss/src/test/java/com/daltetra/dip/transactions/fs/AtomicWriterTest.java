package com.daltetra.dip.transactions.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A config write goes through the journal; a journal cut short by a crash must not block later writes. */
class AtomicWriterTest {
    @TempDir
    Path root;

    @Test
    void aBlankJournalLeftByACrashDoesNotBlockTheNextWrite() throws Exception {
        Files.writeString(root.resolve(AtomicWriter.JOURNAL_FILENAME), "");
        Journal journal = new Journal();
        journal.writtenFiles.add(new Journal.WrittenFile(RelFile.fromPath("config/a.json"), FileContent.fromString("{}")));
        journal.createdDirectories.add(RelFile.fromPath("config"));
        try (AtomicWriter writer = new AtomicWriter(root.toFile())) {
            writer.executeAtomically(journal);
        }
        assertEquals("{}", Files.readString(root.resolve("config/a.json")));
    }
}
