/*
 * Base class for emails about access-request events, parameterised by event type, where each
 * subclass supplies the subject and body text. sendToUser loads the requesting user, the recipient
 * and the project, and resolves the object's display name, all inside one read transaction. It
 * closes that transaction, then builds the subject and body through the two abstract hooks and
 * passes them to EmailNotificationsSender. getObjectIconPath and getObjectLink are helpers
 * subclasses can call while building a body. They map the event's object type to a relative icon
 * path or to a link built by HrefContext.
 */
package com.daltetra.dip.server.notifications.emails;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.notifications.EmailNotificationsSender;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.notifications.backend.AbstractAccessRequestEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import freemarker.template.TemplateException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRequestAccessEmailBuilder<T extends AbstractAccessRequestEvent> {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private UsersService usersService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;

    /**
     * Subclass hook for the subject text after the shared prefix. The display name passed in is
     * already resolved by sendToUser, so implementations need no lookup of their own.
     */
    abstract String makeSubject(T evt, PublicUser srcUser, String objectDisplayName);

    /**
     * Subclass hook for the email body. It runs after sendToUser's read transaction has closed, so
     * any lookup it makes, such as getObjectIconPath, must open its own transaction.
     */
    protected abstract String makeBody(T evt, PublicUser srcUser, SerializedProject project, String objectDisplayName) throws IOException, TemplateException;

    /**
     * The user argument is the recipient's login, resolved through getPublicUser. The requesting
     * user comes from the event's own login. Exceptions from the lookups, the hooks or the sender
     * all reach the caller.
     */
    protected void sendToUser(AuthCtx authCtx, T evt, String user) throws Exception {

        PublicUser srcUser;
        PublicUser dstUser;
        SerializedProject project;
        String objectDisplayName;
        // All lookups share this read transaction, which closes before any template work or mail
        // sending starts.
        try (Transaction ignored = transactionService.beginRead()) {
            srcUser = usersService.getPublicUser(evt.getUserLogin());
            dstUser = usersService.getPublicUser(user);
            // StringUtils.isBlank is true for null, "" and whitespace-only values, so a recipient
            // with no usable address is skipped without error. Returning here also closes the
            // transaction.
            if (StringUtils.isBlank(dstUser.email)) return;

            // The project is loaded only to hand it to makeBody.
            project = projectsService.getMandatory(evt.getProjectKey());
            // Only object types flagged for name enrichment are looked up. For example, if the
            // lookup returns null because the object is gone, the display name falls back to the
            // raw object id. A type with no taggable equivalent is passed as a null taggable type.
            if (evt.getObjectType().needsNameEnrichment()) {
                ITaggingService.TaggableType taggableType = evt.getObjectType().toTaggableType().orElse(null);
                TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getOrNullUnsafe(evt.getProjectKey(), taggableType, evt.getObjectId());
                objectDisplayName = to != null ? to.getDisplayName() : evt.getObjectId();
            } else {
                objectDisplayName = evt.getObjectId();
            }
        }
        // The settings object is built fresh for this one send. enabled is set to true here rather
        // than read from the recipient's stored settings, so any opt-in check belongs to the
        // caller.
        UserSettingsService.EmailNotificationsSettings params = new UserSettingsService.EmailNotificationsSettings();
        params.enabled = true;
        // Every subject gets the same prefix and a bullet separator (U+2022), e.g. "Daltetra • "
        // followed by the subclass subject.
        params.subject = "Daltetra \u2022 " + makeSubject(evt, srcUser, objectDisplayName);
        EmailNotificationsSender sender = new EmailNotificationsSender();
        // Logs the login, not the address.
        logger.info("Sending email to " + dstUser.login);

        // makeBody runs before the sender is called, so a template failure means no email goes
        // out.
        sender.sendToUser(authCtx, dstUser.email, params, makeBody(evt, srcUser, project, objectDisplayName));
    }

    /**
     * Returns an icon path relative to an icon root, or an empty string for types with no icon.
     * Only DATASET and SAVED_MODEL read stored data; each opens its own short read transaction.
     */
    protected String getObjectIconPath(T request) {
        switch (request.getObjectType()) {
            case DATASET:
                String datasetType;
                try (Transaction ignored = transactionService.beginRead()) {
                    SerializedDataset dataset = datasetsDAO.getMandatoryUnsafe(request.getProjectKey(), request.getObjectId());
                    // Lower-casing makes the match below case-insensitive. For example, a subtype
                    // "PostgreSQL" becomes "postgresql" and gets the PostgreSQL icon.
                    datasetType = dataset.getSubtype().toLowerCase();
                } catch (IOException e) {
                    logger.warn("Unknown dataset type", e);
                    return "datasets/dku-icon-flow-colored-dataset.png";
                }
                // The transaction has already closed here; the mapping below is pure string
                // matching.
                switch (datasetType) {
                    case "alloydb":
                        return "datasets/dku-icon-flow-colored-alloydb.png";
                    case "bigquery":
                        return "datasets/dku-icon-flow-colored-google-bigquery.png";
                    case "cassandra":
                        return "datasets/dku-icon-flow-colored-cassandra.png";
                    case "databricks":
                        return "datasets/dku-icon-flow-colored-databricks.png";
                    case "elasticsearch":
                        return "datasets/dku-icon-flow-colored-elastic-search.png";
                    case "gcs":
                        return "datasets/dku-icon-flow-colored-google-gcp-cloud-storage.png";
                    case "greenplum":
                        return "datasets/dku-icon-flow-colored-greenplum.png";
                    case "filesinfolder":
                        return "datasets/dku-icon-flow-colored-dataset-files-in-folder.png";
                    case "filesystem":
                        return "datasets/dku-icon-flow-colored-server-file-system.png";
                    case "ftp":
                        return "datasets/dku-icon-flow-colored-data-ftp.png";
                    case "hdfs":
                        return "datasets/dku-icon-flow-colored-hdfs.png";
                    case "inline":
                        return "datasets/dku-icon-flow-colored-edit.png";
                    case "mongodb":
                        return "datasets/dku-icon-flow-colored-mongo.png";
                    case "mysql":
                        return "datasets/dku-icon-flow-colored-mysql.png";
                    case "oracle":
                        return "datasets/dku-icon-flow-colored-oracle.png";
                    case "postgresql":
                        return "datasets/dku-icon-flow-colored-postgresql.png";
                    case "redshift":
                        return "datasets/dku-icon-flow-colored-amazon-redshift.png";
                    case "s3":
                        return "datasets/dku-icon-flow-colored-amazon-web-s3.png";
                    case "saphana":
                        return "datasets/dku-icon-flow-colored-sap-hana.png";
                    case "scp":
                        return "datasets/dku-icon-flow-colored-data-scp.png";
                    case "sftp":
                        return "datasets/dku-icon-data-sftp.png";
                    case "snowflake":
                        return "datasets/dku-icon-flow-colored-snowflake-brand.png";
                    case "sqlserver":
                        return "datasets/dku-icon-flow-colored-sql-server.png";
                    case "synapse":
                        return "datasets/dku-icon-flow-colored-microsoft-azure-synapse.png";
                    case "teradata":
                        return "datasets/dku-icon-flow-colored-terradata.png";
                    case "twitter":
                        return "datasets/dku-icon-flow-colored-twitter.png";
                    case "uploadedfiles":
                        return "datasets/dku-icon-flow-colored-arrow-circle-dataset-upload.png";
                    case "vertica":
                        return "datasets/dku-icon-flow-colored-vertica.png";
                    // Any subtype not listed falls back to the same generic icon used for read
                    // failures.
                    default:
                        return "datasets/dku-icon-flow-colored-dataset.png";
                }
            // Managed folders reuse the icon of the files-in-folder dataset type.
            case MANAGED_FOLDER:
                return "datasets/dku-icon-flow-colored-dataset-files-in-folder.png";
            case SAVED_MODEL:
                // This default is returned only when loading the model fails; otherwise the model
                // supplies its own icon path.
                String defaultSavedModelIcon = "ml/dku-icon-flow-colored-machine-learning-regression.png";
                try {
                    try (Transaction ignored = transactionService.beginRead()) {
                        SavedModel model = savedModelsDAO.getMandatoryUnsafe(request.getProjectKey(), request.getObjectId());
                        return model.getObjectIconPath();
                    }
                } catch (IOException e) {
                    logger.warn("Unknown saved model type", e);
                    return defaultSavedModelIcon;
                }
            case MODEL_EVALUATION_STORE:
                return "ml/dku-icon-flow-colored-model-evaluation-store.png";
            case RETRIEVABLE_KNOWLEDGE:
                return "llm/dku-icon-flow-colored-knowledge-bank.png";
            // Types with no icon here, such as PROJECT and APP, which getObjectLink does handle,
            // yield an empty string.
            default:
                return "";
        }
    }

    /**
     * Builds the link through HrefContext. PROJECT uses only the project key and APP only the
     * object id; every other listed type uses both. Any unlisted type throws
     * IllegalArgumentException instead of producing a broken link.
     */
    protected String getObjectLink(T request, HrefContext href) {
        switch (request.getObjectType()) {
            case DATASET:
                return href.dataset(request.getProjectKey(), request.getObjectId());
            case MANAGED_FOLDER:
                return href.folder(request.getProjectKey(), request.getObjectId());
            case SAVED_MODEL:
                return href.savedModel(request.getProjectKey(), request.getObjectId());
            case MODEL_EVALUATION_STORE:
                return href.modelEvaluationStore(request.getProjectKey(), request.getObjectId());
            case RETRIEVABLE_KNOWLEDGE:
                return href.retrievableKnowledge(request.getProjectKey(), request.getObjectId());
            case PROJECT:
                return href.project(request.getProjectKey());
            case APP:
                return href.application(request.getObjectId());
            default:
                throw new IllegalArgumentException("Unknown request type: " + request.getObjectType());
        }
    }

    /**
     * Protected and static, so every subclass logs under this one logger name.
     */
    protected static final Logger logger = Logger.getLogger("dku.notifications.access-request-email-builder");
}
