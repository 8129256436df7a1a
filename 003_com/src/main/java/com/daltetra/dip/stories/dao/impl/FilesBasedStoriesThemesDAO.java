/*
 * Stores each stories theme as a raw JSON object in "<id>.json" under the themes directory of the
 * global stories area. It works through the transaction held by TransactionContext, which must be
 * a read one for lookups and a write one for save and delete. getDAOFile turns ids into paths and
 * throws on blank ones. list parses every file and skips unreadable ones, whereas listKeys only
 * strips names.
 */
package com.daltetra.dip.stories.dao.impl;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.stories.dao.StoriesThemesDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.ExtensionFilter;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedStoriesThemesDAO extends AbstractGlobalDAO<JsonObject> implements StoriesThemesDAO {
    
    private static final String THEME_TYPE = "theme";
    private static final String THEME_DIR = "themes";

    @Override
    protected JsonObject getOrNull(String id, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(id);
        if (!t.isFile(file)) {
            return null;
        }
        return unsafe ? t.readObjectUnsafe(file, JsonObject.class) : t.readObject(file, JsonObject.class);
    }

    /**
     * Gives an empty list when the directory is missing. A theme that fails to load is logged and
     * omitted, so one bad file does not fail the whole listing.
     */
    protected List<JsonObject> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile dir = getDAODir();
        if (tr.exists(dir) && tr.isDirectory(dir)) {
            List<JsonObject> themes = new ArrayList<>();
            for (RelFile file: tr.listFiles(dir, FileFilter.json())) {
                try {
                    // "dark.json" becomes "dark", which getDAOFile resolves back to the same file.
                    String themeId = StringUtils.removeEnd(file.getLeafName(), ".json");
                    JsonObject theme = getMandatory(themeId, unsafe);
                    themes.add(theme);
                } catch (Exception e) {
                    logger.error("Failed to read theme file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
            return themes;
        }

        return Collections.emptyList();
    }

    @Override
    protected String getType() {
        return THEME_TYPE;
    }

    @Override
    public void delete(String id) throws IOException {
        // Runs under a write transaction, and getDAOFile rejects a blank id before any deletion.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(id));
    }

    private RelFile getDAODir() {
        return new RelFile(RelFile.global("stories"), THEME_DIR);
    }
    
    protected RelFile getDAOFile(String id) {
        // A null, empty or whitespace id is refused with IllegalArgumentException before a path is
        // formed.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Theme's id not specified");
        return new RelFile(getDAODir(), id + ".json");
    }

    @Override
    public List<String> listKeys() throws IOException {
        // Timing is recorded under its own metric name, and the context closes even on failure.
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.stories.themes.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<>();
            // When the path is not a directory, the empty list is returned.
            if (t.isDirectory(getDAODir())) {
                for (RelFile themeFile : t.listFiles(getDAODir(), ExtensionFilter.json())) {
                    String themeKey = StringUtils.removeEnd(themeFile.getLeafName(), ".json");
                    ret.add(themeKey);
                }
            }
            return ret;
        }
    }

    @Override
    public void save(JsonObject theme) throws IOException {
        // A theme must carry a non-null "id" member. For example, {"id":"dark"} is saved to
        // themes/dark.json, while {"id":""} passes this check but is rejected by getDAOFile.
        Preconditions.checkArgument(theme.has("id") && !theme.get("id").isJsonNull(), "Theme's id not specified");
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(theme.get("id").getAsString());
        tr.writeObject(file, theme);

    }

}
