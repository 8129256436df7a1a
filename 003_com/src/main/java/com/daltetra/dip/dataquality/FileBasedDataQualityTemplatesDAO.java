/*
 * Stores each data quality template as a JSON file named after its id inside a
 * data-quality-templates folder. Reads go through the read transaction and writes through the
 * write transaction, both taken from TransactionContext. Every get and list variant ends in
 * getOrNull(id, unsafe), which chooses between the transaction's unsafe and normal object readers.
 * getMandatory adds a not-found error, and list walks the folder's JSON files.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class FileBasedDataQualityTemplatesDAO implements DataQualityTemplatesDAO {
    private static final DKULogger logger = DKULogger.getLogger("dku.dataquality.templates");

    private static final RelFile DATA_QUALITY_TEMPLATES_FOLDER = new RelFile("data-quality-templates");

    @Override
    public DataQualityTemplate getOrNull(String id, boolean unsafe) throws IOException {
        var f = getDataQualityTemplateFile(id);
        var t = TransactionContext.retrieveRead();
        if (!t.isFile(f)) {
            return null;
        }
        DataQualityTemplate dataQualityTemplate = unsafe ? t.readObjectUnsafe(f, DataQualityTemplate.class) : t.readObject(f, DataQualityTemplate.class);
        dataQualityTemplate.id = id;
        return dataQualityTemplate;
    }

    @Override
    public DataQualityTemplate getOrNull(String id) throws IOException {
        return getOrNull(id, false);
    }

    @Override
    public DataQualityTemplate getOrNullUnsafe(String id) throws IOException {
        return getOrNull(id, true);
    }

    @Override
    public DataQualityTemplate getMandatory(String id, boolean unsafe) throws IOException {
        DataQualityTemplate dataQualityTemplate = getOrNull(id, unsafe);
        if (dataQualityTemplate == null) {
            throw new NotFoundException("Rule template does not exist: " + id);
        }
        return dataQualityTemplate;
    }

    @Override
    public DataQualityTemplate getMandatoryUnsafe(String id) throws IOException {
        return getMandatory(id, true);
    }

    @Override
    public DataQualityTemplate getMandatory(String id) throws IOException {
        return getMandatory(id, false);
    }

    @Override
    public List<DataQualityTemplate> list() throws IOException {
        return list(false);
    }

    @Override
    public List<DataQualityTemplate> listUnsafe() throws IOException {
        return list(true);
    }

    @Override
    public List<DataQualityTemplate> list(boolean unsafe) throws IOException {
        ArrayList<DataQualityTemplate> dataQualityTemplates = new ArrayList<>();
        var t = TransactionContext.retrieveRead();
        if (!t.isDirectory(DATA_QUALITY_TEMPLATES_FOLDER)) {
            return dataQualityTemplates;
        }
        for (RelFile rf : t.listFiles(DATA_QUALITY_TEMPLATES_FOLDER, FileFilter.json())) {
            String fileName = rf.getLeafName();
            String id = fileName.substring(0, fileName.length() - 5);
            try {
                dataQualityTemplates.add(getOrNull(id, unsafe));
            } catch (JsonSyntaxException e) {
                logger.warn("Unable to read data quality template " + id, e);
            }
        }
        return dataQualityTemplates;
    }

    @Override
    public void save(DataQualityTemplate dataQualityTemplate) throws IOException {
        var t = TransactionContext.retrieveWrite();
        t.writeObject(getDataQualityTemplateFile(dataQualityTemplate.getId()), dataQualityTemplate);
    }

    @Override
    public void delete(String id) throws IOException {
        var t = TransactionContext.retrieveWrite();
        t.deleteFile(getDataQualityTemplateFile(id));
    }

    private static RelFile getDataQualityTemplateFile(String id) {
        return new RelFile(DATA_QUALITY_TEMPLATES_FOLDER, id + ".json");
    }
}
