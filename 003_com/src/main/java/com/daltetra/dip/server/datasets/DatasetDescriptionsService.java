/*
 * Updates a dataset's short and long descriptions and its per-column comments in one call. The
 * dataset is loaded inside a read transaction and edited in memory. It is then saved through
 * DatasetSaveService inside a write transaction opened as the logged-in user. Each save attempt is
 * recorded in the audit trail as a success or a failure.
 */
package com.daltetra.dip.server.datasets;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetDescriptionsService {
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private DatasetSaveService saveService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;

    /**
     * serializedColDesc maps column name to new comment; every key must name an existing schema
     * column, or the call throws before anything is saved. Returns the same SerializedDataset
     * instance that was passed to save.
     */
    public SerializedDataset setDatasetDescriptionsAndColumnDescriptions(AuthCtx authCtx, String projectKey, String datasetName, String shortDesc, String longDesc, Map<String, String> serializedColDesc) throws Exception {
        SerializedDataset sds;
        // The read transaction is closed right after loading; the edits below happen outside any
        // transaction.
        try (Transaction t = transactionService.beginRead()) {
            sds = datasetsDAO.getMandatory(projectKey, datasetName);
            if (sds.name == null)
                throw new IllegalArgumentException("Can't save a dataset with no name");
        }

        Schema schema = sds.getSchema();
        // An empty Schema stands in when none is set, so the loop below can still call getColumn
        // on it.
        if (schema == null) {
            schema = new Schema();
        }
        for (Map.Entry<String, String> entry : serializedColDesc.entrySet()) {
            String columnName = entry.getKey();
            String description = entry.getValue();
            SchemaColumn column = schema.getColumn(columnName);
            if (column == null) {
                throw new IllegalArgumentException("Column not found in schema: " + columnName);
            }
            // Only a changed comment marks the column as edited; for example, sending "Customer
            // id" for a column already commented "Customer id" leaves its isColumnEdited flag as
            // it was.
            if (!Objects.equals(column.comment, description)) {
                column.comment = description;
                column.isColumnEdited = true;
            }
        }
        sds.setSchema(schema);
        // Both descriptions are overwritten with the given values, whatever they are, including
        // null.
        sds.shortDesc = shortDesc;
        sds.description = longDesc;
        // On success the audit event is emitted after the commit; any exception, including one
        // from the commit itself, emits a failure event and is rethrown, so callers still see it.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            saveService.save(projectKey, datasetName, sds, t.getUser());
            t.commit("Saved dataset " + sds.getFullName() + "with updated descriptions");
            auditTrailService.generic("dataset-save")
                             .with("projectKey", projectKey)
                             .with("datasetName", sds.name)
                             .emit();
            return sds;
        } catch (Exception e) {
            auditTrailService.failure("dataset-save", e)
                             .with("projectKey", projectKey)
                             .with("datasetName", sds.name)
                             .emit();
            throw e;
        }
    }
}
