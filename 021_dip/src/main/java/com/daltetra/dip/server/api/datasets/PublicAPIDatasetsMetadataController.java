/*
 * Serves the public REST calls that read and replace a dataset's metadata (checklists,
 * description, tags, custom metadata) and its schema. Every handler runs in the same order:
 * resolve the caller's auth context, resolve the dataset location, check one dataset-level
 * privilege, then load the dataset. Read handlers do these lookups inside a read transaction and
 * write the JSON reply after it has closed. Write handlers validate the request body before any
 * authentication or transaction, then save the serialized dataset and commit inside one write
 * transaction.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsMetadataController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private DatasetSaveService saveService;

    @Autowired
    protected TransactionService transactionService;

    @AuditedCall({"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/metadata", method = RequestMethod.GET)
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        // Declared outside the try so the loaded dataset stays reachable once the read transaction
        // has closed, since the reply is built from it afterwards.
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            // Runs before getMandatory, so the dataset is loaded only after the READ_METADATA
            // check has returned.
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        ObjectCompleteMetadata ocm =  new ObjectCompleteMetadata();
        ocm.checklists = dataset.getModel().checklists;
        ocm.description = dataset.getDescription();
        // The model keeps tags as a list (putMetadata stores a list). Copying them into a HashSet
        // drops duplicates and order, so ["pii", "raw", "pii"] becomes {"pii", "raw"}.
        ocm.tags = Sets.newHashSet(dataset.getModel().tags);
        ocm.custom = dataset.getModel().customMeta;

        writeJSON(resp, ocm);
    }

    @AuditedCall({"msgType", "dataset-save-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/metadata", method = RequestMethod.PUT)
    public void putMetadata(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        ObjectCompleteMetadata ocm = getRequestBodyAs(req, ObjectCompleteMetadata.class);

        // A PUT replaces these three fields as a whole, so each must be present. Description is
        // not checked and is assigned exactly as received.
        require(ocm.checklists != null, "checklists are missing");
        require(ocm.tags != null, "tags are missing");
        require(ocm.custom != null, "custom metadata are missing");

        // Resolved before the write transaction because beginWriteAsLoggedInUser takes this
        // context as its argument.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        Dataset dataset;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.WRITE_METADATA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            dataset.getModel().checklists = ocm.checklists;
            dataset.getModel().description = ocm.description;
            // Turns the received tag set back into the list form the model stores. The new list's
            // order follows the set's iteration order.
            dataset.getModel().tags = Lists.newArrayList(ocm.tags);
            dataset.getModel().customMeta = ocm.custom;

            // The four fields are overwritten on the loaded model first, and only then is the
            // whole dataset serialized and saved as the transaction's user. The save and the
            // commit both happen inside the same write transaction.
            saveService.save(projectKey, datasetName, dataset.serialize(), t.getUser());
            t.commit("Updated metadata for " + dataset.getFullName());
        }
        // Sits after the transaction block, so the success message is written only once commit has
        // returned.
        writeMessage(resp, "updated metadata for " + dataset.getFullName());
    }

    @AuditedCall({"msgType", "dataset-read-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/schema", method = RequestMethod.GET)
    public void getSchema(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_SCHEMA);

            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        writeJSON(resp, dataset.getSchema());
    }

    @AuditedCall({"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/schema", method = RequestMethod.PUT)
    public void setSchema(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        Schema schema = getRequestBodyAs(req, Schema.class);
        // Checked before authentication: the columns array must exist, and every column needs both
        // a name and a type. A column that has only a name fails the type check.
        require(schema.getColumns() != null, "The columns[] array is mandatory");
        for (SchemaColumn col: schema.getColumns()) {
            require(col.getName() != null, "column name is missing");
            require(col.getType() != null, "column type is missing or invalid");
        }

        // Assigned inside the transaction from the dataset's constraint fixup and returned to the
        // caller as JSON once the commit has returned.
        InfoMessage.InfoMessages messages = null;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.WRITE_SCHEMA);

            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            // The submitted schema goes through the dataset's constraint fixup before it is
            // flagged userModified and set on the dataset. The fixup's messages are what this
            // endpoint returns.
            messages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);
            schema.userModified = true;
            dataset.setSchema(schema);

            // Reads the user from the current write transaction context, the same role t.getUser()
            // plays in putMetadata.
            AuthCtx u = TransactionContext.retrieveWrite().getUser();
            saveService.save(projectKey, datasetName, dataset.serialize(), u);
            t.commit("Saved dataset schema for '" + dataset.getFullName());
        }
        writeJSON(resp, messages);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
