/*
 * Stores each stories datasource as a raw JSON object in "<id>.json" under the datasources
 * directory of the global stories area. It reads and writes through the transaction found in
 * TransactionContext, so a read or write transaction must be open. getDAOFile builds every path
 * and refuses blank ids. list loads and parses each file and drops the ones that fail, while
 * listKeys returns file names without opening them.
 */
package com.daltetra.dip.stories.dao.impl;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dao.AbstractGlobalDAO;
import com.daltetra.dip.stories.dao.StoriesDatasourcesDAO;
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
public class FilesBasedStoriesDatasourcesDAO extends AbstractGlobalDAO<JsonObject> implements StoriesDatasourcesDAO {
    
    private static final String DATASOURCE_TYPE = "datasource";
    private static final String DATASOURCE_DIR = "datasources";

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
     * An absent directory yields an empty list. Each file is loaded through getMandatory, and one
     * that throws is logged and left out, so this list can be shorter than listKeys.
     */
    protected List<JsonObject> list(boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile dir = getDAODir();
        if (tr.exists(dir) && tr.isDirectory(dir)) {
            List<JsonObject> datasources = new ArrayList<>();
            for (RelFile file: tr.listFiles(dir, FileFilter.json())) {
                try {
                    // For example, "sales_db.json" gives the id "sales_db".
                    String datasourceId = StringUtils.removeEnd(file.getLeafName(), ".json");
                    JsonObject datasource = getMandatory(datasourceId, unsafe);
                    datasources.add(datasource);
                } catch (Exception e) {
                    logger.error("Failed to read datasource file " + file + ": " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
            return datasources;
        }

        return Collections.emptyList();
    }

    @Override
    protected String getType() {
        return DATASOURCE_TYPE;
    }

    @Override
    public void delete(String id) throws IOException {
        // Needs a write transaction. The id is validated by getDAOFile first.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(id));
    }

    private RelFile getDAODir() {
        return new RelFile(RelFile.global("stories"), DATASOURCE_DIR);
    }
    
    protected RelFile getDAOFile(String id) {
        // Rejects null, empty or whitespace ids with IllegalArgumentException, so an id like " "
        // never becomes a file name.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Datasource's id not specified");
        return new RelFile(getDAODir(), id + ".json");
    }

    @Override
    public List<String> listKeys() throws IOException {
        // The timing context is closed by try-with-resources whatever the outcome.
        try (DSSMetrics.TimeCtx c = DSSMetrics.timeCtx("services.stories.datasources.listKeys")) {
            TransactionRef t = TransactionContext.retrieveRead();
            List<String> ret = new ArrayList<>();
            // Only a directory is listed. In any other case the result stays empty.
            if (t.isDirectory(getDAODir())) {
                for (RelFile datasourceFile : t.listFiles(getDAODir(), ExtensionFilter.json())) {
                    String datasourceKey = StringUtils.removeEnd(datasourceFile.getLeafName(), ".json");
                    ret.add(datasourceKey);
                }
            }
            return ret;
        }
    }

    @Override
    public void save(JsonObject datasource) throws IOException {
        // The id is taken from the JSON itself. A missing "id" member or a JSON null fails here,
        // and an empty string such as {"id":""} then fails in getDAOFile. For example,
        // {"id":"ds1"} is written to datasources/ds1.json.
        Preconditions.checkArgument(datasource.has("id") && !datasource.get("id").isJsonNull(), "Datasource's id not specified");
        RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile file = getDAOFile(datasource.get("id").getAsString());
        tr.writeObject(file, datasource);
    }

}
