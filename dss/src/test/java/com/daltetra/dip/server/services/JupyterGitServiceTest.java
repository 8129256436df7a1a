/*
 * Writes a minimal notebook with no cells into folder a of a temporary directory and asks the
 * service to list it by its relative path. The listed full path must keep the folder, joined to
 * the file name with the platform separator.
 */
package com.daltetra.dip.server.services;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Notebooks listed in a cloned repository keep their folder, so the import finds their file again */
class JupyterGitServiceTest {
    @Test
    void notebookInAOneLetterFolderKeepsItsPath(@TempDir Path gitDir) throws Exception {
        Files.createDirectories(gitDir.resolve("a"));
        Files.writeString(gitDir.resolve("a/nb.ipynb"), "{\"metadata\":{},\"nbformat\":4,\"nbformat_minor\":2,\"cells\":[]}");
        List<JupyterGitService.NotebookImportGitDTO> notebooks = new JupyterGitService().retrieveNotebooksFromGit(gitDir.toFile(), List.of("a/nb.ipynb"));
        // File.separator lets the expected path match on both Windows and Unix separators.
        assertEquals("a" + File.separator + "nb.ipynb", notebooks.get(0).getFullPath());
    }
}
