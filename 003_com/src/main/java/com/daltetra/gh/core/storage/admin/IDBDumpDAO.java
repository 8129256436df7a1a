package com.daltetra.gh.core.storage.admin;

import java.io.File;
import java.io.IOException;

/**
 * Reloads a dump of a Govern database into this one, whose schema is at the dump's version.
 */
public interface IDBDumpDAO {
    void reloadDB(File sourceDir, boolean excludeHistory, boolean noDiagDb) throws IOException;
}
