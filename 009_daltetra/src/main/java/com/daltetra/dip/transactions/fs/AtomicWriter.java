package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Applies a Journal in two phases: contents are written and synced as temp files plus the journal,
 * then applied in place. The journal is deleted last, so a crash in between is replayed by the
 * next instance built on the same root.
 */
public class AtomicWriter implements AutoCloseable {

    public static interface FailureInjector {
        void shouldFailPhase1(RelFile rf) throws IOException;
        /**
         * step is 0 for file deletions, 1 for directory deletions, 2 for directory creations and 3
         * for file moves, as passed by execJournal.
         */
        void shouldFailPhase2(RelFile rf, int step) throws IOException;
        void shouldFailAfterWritingJournal() throws IOException;
    }

    // Once in the broken state, every further operation throws an IOError
    public synchronized void checkState() throws IOError  {
        if (inconsistentState) {
            throw new IOError(new IOException("Inconsistent and non-recoverable state"));
        }
    }
    /**
     * The flag is set before throwing, so every later call that goes through checkState fails on
     * this instance.
     */
    private synchronized void enterBrokenStateAndThrow(Throwable t) throws IOError {
        inconsistentState = true;
        throw new IOError(t);
    }

    private File root;

    /**
     * Writes the temp files of a journal when more than one write thread is asked for.
     */
    private ExecutorService writeExecutor;
    /**
     * When set, each temp file is read back after its sync and its CRC32 compared to the one of
     * the bytes written.
     */
    private boolean enableCRC32Check;

    public AtomicWriter(File root) throws IOException {
        init(root);
    }
    public AtomicWriter(File root, FailureInjector injector, int nbWriteThreads, boolean enableCRC32Check) throws IOException {
        this.failureInjector = injector;
        this.enableCRC32Check = enableCRC32Check;
        if (nbWriteThreads > 1) {
            this.writeExecutor = Executors.newFixedThreadPool(nbWriteThreads);
        }
        init(root);
    }

    @Override
    public void close() {
        if (writeExecutor != null) {
            writeExecutor.shutdown();
        }
    }
    public AtomicWriter(File root, FailureInjector injector) throws IOException {
        // Set before init so a replay at construction also goes through the injector. The field
        // initializer's NiceInjector only applies when no injector is given.
        this.failureInjector = injector;
        init(root);
    }

    public static class NiceInjector implements FailureInjector {
        @Override public void shouldFailPhase1(RelFile rf) {}
        @Override public void shouldFailPhase2(RelFile rf, int step) {}
        @Override public void shouldFailAfterWritingJournal() {}
    }

    private FailureInjector failureInjector = new NiceInjector();
    
    private void init(File root) throws IOException {
        this.root = root;

        this.tempDirectory = new File(root, TEMP_DIRNAME);
        this.journalFile = new File(root, JOURNAL_FILENAME);

        // Replay a journal left over by an interrupted transaction
        Journal j = readJournalFile();
        if (j != null) {
            execJournal(j);
        }
        cleanupTempDirectory();
    }

    private synchronized void cleanupTempDirectory() throws IOException {
        checkState();

        if (!tempDirectory.exists()) {
            DKUFileUtils.mkdirs(tempDirectory);
        } else {
            File[] tempDirectoryFiles = tempDirectory.listFiles();
            if (tempDirectoryFiles != null) {
                for (File f : tempDirectoryFiles) {
                    // getTempFile never produces a separator, so a subdirectory here cannot be a
                    // temp file and aborts instead of being removed.
                    if (!f.isFile()) {
                        throw new IOException("Unexpected directory " + f.getAbsolutePath());
                    }
                    boolean ret = f.delete();
                    if (!ret) {
                        throw new IOException("Unable to delete " + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    public static final String TEMP_DIRNAME = ".ts";
    public static final String JOURNAL_FILENAME = ".journal";

    private File tempDirectory; // temporary directory
    private File journalFile;

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
    private volatile boolean inconsistentState;

    
    /**
     * Returns null for a missing, blank or unparsable journal. A blank or unparsable journal was
     * never fully written, so it is deleted and its transaction abandoned.
     */
    private Journal readJournalFile() throws IOException {
        if (!journalFile.isFile()) {
            return null;
        }
        String content = DKUFileUtils.readFileToStringUTF8(journalFile);
        if (StringUtils.isBlank(content)) {
            // A blank journal is deleted; the temporary directory gets cleaned up afterwards
            FileUtils.forceDelete(journalFile);
            return null;
        } else {
            Journal journal = null;
            try {
                journal = JSON.parse(content, Journal.class);
            } catch (Exception e) {
                logger.info("Unable to read the journal file. It may be corrupted.", e);
                // An unreadable journal is logged and deleted
                FileUtils.forceDelete(journalFile);
            }
            return journal;
        }
    }

    /**
     * Must tolerate replay, where any step may already be done. Absent files to delete, existing
     * directories and already moved files are accepted. Each step checks its end state rather than
     * a return value.
     */
    private synchronized void execJournal(Journal journal) throws IOError, IOException {
        // This does the actual destructive operations
        // Hence the big try covered with enterBrokenState()

        checkState();

        try {
            // Directories are deleted before they are created, so a path listed in both ends up
            // empty. New directories exist before files are moved into them.
            for (RelFile rf : journal.deletedFiles) {
                failureInjector.shouldFailPhase2(rf, 0);
                File file = rf.resolve(root);
                if (file.isFile()) {
                    boolean ret = file.delete();
                    if (!ret) {
                        // We'll do a check later and throw an exception if the file still exists
                        logger.info("Unable to delete " + file.getAbsolutePath() + ", but it's likely to be normal. ");
                    }
                    if (file.isFile()) {
                        throw new IOException("The file " + rf.resolve(root).getAbsolutePath() + " cannot be deleted");
                    }
                } else {
                    logger.info("The file (and NOT the hypothetical directory!) " + file.getAbsolutePath() + ", doesn't need to be deleted because it doesn't exist anyway" );
                }
            }

            // We'll throw on failure on dirs.
            for (RelFile rf : journal.deletedDirectories) {
                failureInjector.shouldFailPhase2(rf, 1);
                File file = rf.resolve(root);
                if (file.isDirectory()) {
                    try {
                        FileUtils.deleteDirectory(file);
                    } catch (IOException e) {
                        // This is ok.
                    }
                }
                if (file.isDirectory()) { // always test
                    throw new IOException("The directory " + rf.resolve(root).getAbsolutePath() + " cannot be deleted");
                }
            }

            // We'll throw on failure on dirs.
            for (RelFile dir : journal.createdDirectories) {
                failureInjector.shouldFailPhase2(dir, 2);
                try {
                    DKUFileUtils.mkdirs(dir.resolve(root));
                } catch (IOException e) {
                    // This is ok.
                }
                if (!dir.resolve(root).isDirectory()) { // Always test the end result
                    throw new IOException("The directory " + dir.resolve(root).getAbsolutePath() + " cannot be created");
                }
            }
            
            // Move each temp file to its final location
            for (Journal.WrittenFile wf : journal.writtenFiles) {
                File actualFile = wf.file.resolve(root);
                File tempFile = getTempFile(wf.file);
                failureInjector.shouldFailPhase2(wf.file, 3);
                // A missing temp file is tolerated because a replay may find it already moved. The
                // md5 check below decides whether the move really happened.
                if (tempFile.isFile()) {
                    if (actualFile.isFile()) {
                        // Failing to delete the old version is not fatal, so we'll warn & continue
                        boolean ret = actualFile.delete();
                        if (!ret) {
                            logger.warn("Unable to delete old file " +
                                        actualFile.getAbsolutePath() + 
                                        " before writing on it. This is not critical, but it may be the cause of further issues");
                        }
                    } else if (actualFile.exists()) {
                        throw new IOException(actualFile.getAbsolutePath() + " is not a file and shouldn't exist at this point?!");
                    }
                    FileUtils.moveFile(tempFile, actualFile);
                } else {
                    logger.warn("The file " + tempFile.getAbsolutePath() + " doesn't exist. If you are recovering from a failure, it may be normal. Otherwise, this is likely to be a critical issue.");
                }

                // Always check at the end
                if (!actualFile.isFile()) {
                    throw new IOException("The file (and NOT the directory) " + actualFile.getAbsolutePath() + " is missing and it's content has been lost (" + tempFile.getAbsolutePath() + " doesn't exist anymore!). This is not recoverable.");
                }
                // The content is read back and checked against wf.md5, which is the only reference
                // available because wf.content may be null.
                byte[] content = FileUtils.readFileToByteArray(actualFile);
                // Check
                String md5 = DigestUtils.md5Hex(content);
                if (!md5.equals(wf.md5)) {
                    try {
                        String asUTF8 = new String(content, StandardCharsets.UTF_8);
                        logger.error("Here is the current content of " + actualFile.getAbsolutePath() + " is (md5=" +
                                                md5 + "):\n" + asUTF8);
                    } catch(Exception e) {
                        logger.error("Unable to print the actual content of " + actualFile.getAbsolutePath() + " because of encoding issues", e);
                    }
                    try {
                        if (wf.content != null) {
                            logger.error("The expected md5 of " + actualFile.getAbsolutePath() + " is " +
                                         wf.md5 + " (stored in the journal)");
                            byte[] expectedBytes = wf.content.getAsBytes();
                            String asUTF8 = new String(expectedBytes, StandardCharsets.UTF_8);
                            String remd5 = DigestUtils.md5Hex(expectedBytes);
                            logger.error("To be sure, we recomputed it : " + remd5);
                            logger.error("Here is the expected content of " + actualFile.getAbsolutePath() + ":\n" +
                                         asUTF8);
                        } else {
                            logger.error("The expected content of " + actualFile.getAbsolutePath() + " is not available anymore because DSS has been restarted.");
                        }
                    } catch(Exception e) {
                        logger.error("Unable to print the expected content of " + actualFile.getAbsolutePath() + " because of encoding issues", e);
                    }
                    throw new IOException("The file " + actualFile.getAbsolutePath() + " is corrupted");
                }
            }
            // Do the delete LAST
            journalFile.delete();
            // Only the end state counts. Until the journal is gone, a crash leaves it to be
            // replayed.
            if (journalFile.isFile()) {
                throw new IOException("Unable to delete the journal file " + journalFile.getAbsolutePath());
            }
        } catch (IOException e) {
            // Every failure leaves the journal on disk, so only a new instance's replay can finish
            // the transaction.
            enterBrokenStateAndThrow(e);
        }
        cleanupTempDirectory();
    }

    public synchronized void executeAtomically(Journal journal) throws IOException, IOError {
        checkState();

        // A journal that is still present was never replayed successfully. writeAndSync would
        // delete it, so the writer goes broken instead.
        if (journalFile.exists()) {
            enterBrokenStateAndThrow(new IOException("the previous transaction hasn't been properly aborted/committed properly"));
        }

        cleanupTempDirectory();

        if (journal.isEmpty())
            return;

        try {
            // Write all the temp file and put them in the tempDirectory
            // Each temp file is synced before the journal is written, so a journal on disk always
            // has complete temp files.
            if (writeExecutor == null) {
                for (Journal.WrittenFile wf : journal.writtenFiles) {
                    failureInjector.shouldFailPhase1(wf.file);
                    writeTempFile(getTempFile(wf.file), wf.content);
                }
            } else {
                List<Future<Void>> writes = new ArrayList<>();
                for (Journal.WrittenFile wf : journal.writtenFiles) {
                    failureInjector.shouldFailPhase1(wf.file);
                    File tempFile = getTempFile(wf.file);
                    writes.add(writeExecutor.submit(() -> {
                        writeTempFile(tempFile, wf.content);
                        return null;
                    }));
                }
                // Every write is waited for, so none is still running when the temp directory is
                // cleaned up after a failure.
                IOException failure = null;
                for (Future<Void> write : writes) {
                    try {
                        write.get();
                    } catch (ExecutionException e) {
                        if (failure == null) {
                            failure = e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException("Failed to write temp file", e.getCause());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        if (failure == null) {
                            failure = new IOException("Interrupted while writing temp files", e);
                        }
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            }

            // Once we are sure all the temp file are in place, we can write the journal file
            FSyncUtils.writeAndSync(journalFile, JSON.prettyAsFile(journal).getBytes("utf8"));

            failureInjector.shouldFailAfterWritingJournal();
        } catch (IOException e) {
            // Clean up the leftovers of the transaction, then rethrow to the caller
            try {
                // Deleting the journal abandons the transaction, even when it was already written.
                // Only a crash, not an exception, leaves it behind for replay.
                journalFile.delete();
                cleanupTempDirectory();
            } catch(Throwable e1) {
                throw e;
            }
            throw e;
        }
        execJournal(journal);
    }


    /**
     * Returns a file in the temporary directory, named from the full path of the given file,
     * in which the content of that file is written before being moved.
     */
    private synchronized File getTempFile(RelFile file) {
        checkState();
        
        // "-" is escaped before "/" is mapped, which keeps names distinct. "a/b" gives "a--b",
        // "a--b" gives "a-~-~b" and "a-b/c" gives "a-~b--c". Swapping the two replaces would map
        // both "a/b" and "a--b" to "a-~-~b".
        String slugified = file.getFullPath();
        slugified = slugified.replace("-", "-~");
        slugified = slugified.replace("/", "--");

        return new File(tempDirectory, slugified);
    }

    /**
     * Streams the content into the file and syncs it to disk. With enableCRC32Check, the file is
     * then read back and must have the CRC32 of what was written.
     */
    private void writeTempFile(File file, FileContent content) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to delete file " + file.getAbsolutePath());
        }
        CRC32 writtenCrc = new CRC32();
        try (FileOutputStream fos = new FileOutputStream(file);
                InputStream is = content.getAsNewStream()) {
            CheckedOutputStream out = new CheckedOutputStream(fos, writtenCrc);
            is.transferTo(out);
            out.flush();
            fos.getChannel().force(true);
            fos.getFD().sync();
        }
        if (enableCRC32Check) {
            CRC32 readCrc = new CRC32();
            try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(file), readCrc)) {
                in.transferTo(java.io.OutputStream.nullOutputStream());
            }
            if (readCrc.getValue() != writtenCrc.getValue()) {
                throw new IOException("The file we just wrote is corrupted: " + file.getAbsolutePath());
            }
        }
    }
}
