/*
 * Manages worksheets for a project: saving new or changed ones, loading, deleting one or all tied
 * to a dataset, and listing those built on a dataset. Storage goes through WorksheetsDAO; each
 * save or delete first calls the custom policy hooks and queues a change event that pubSub
 * publishes after the transaction. A save works on a deep copy, gives it a version tag and, when
 * new, an id, and returns that copy. Deleting a worksheet also removes the samples tied to its
 * ref.
 */
package com.daltetra.dip.eda.worksheets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableListItem;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NullChecker;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorksheetsService {
    @Autowired DatasetAccessService datasetAccessService;
    @Autowired WorksheetsDAO worksheetsDAO;
    @Autowired SamplesService samplesService;
    @Autowired CustomPolicyHooksRegistry customPolicyHooksRegistry;
    @Autowired PubSubService pubSub;

    /**
     * Returns the stored copy; callers must use the returned object, as the argument never gets
     * the new id or tags.
     */
    public Worksheet saveWorksheet(AuthCtx authCtx, Worksheet worksheet) throws Exception {
        // Everything below edits the deep copy, so the caller's worksheet is left unchanged.
        Worksheet copiedWorksheet = JSON.deepCopy(worksheet);
        copiedWorksheet.refreshCardTree();
        NullChecker.checkObject(copiedWorksheet);

        final ActionType action;
        // A blank id on the incoming worksheet marks a new worksheet; any other id must name one
        // that is already stored.
        if (StringUtils.isBlank(worksheet.id)) {
            copiedWorksheet.creationTag = new VersionTag(authCtx.getIdentifier());
            copiedWorksheet.versionTag = copiedWorksheet.creationTag;
            // The new id comes from SecretKeyGenerator.generate(10), not from the caller.
            copiedWorksheet.id = SecretKeyGenerator.generate(10);
            logger.infoV("Saving new worksheet %s", copiedWorksheet.id);
            // For a new worksheet the hook receives null as the previous object.
            customPolicyHooksRegistry.onPreObjectSave(authCtx, null, copiedWorksheet);
            action = ActionType.STATISTICS_WORKSHEET_CREATE;
        } else {
            // The stored version supplies the base for the next version tag and the old name for
            // the edit-or-rename choice below.
            Worksheet existingWorksheet = worksheetsDAO.getMandatory(worksheet.projectKey, worksheet.id);
            // The version tag grows from the stored tag, not from whatever tag the caller sent.
            copiedWorksheet.versionTag = VersionTag.increment(existingWorksheet.versionTag, authCtx.getIdentifier());
            logger.infoV("Updating existing worksheet %s", worksheet.id);
            customPolicyHooksRegistry.onPreObjectSave(authCtx, existingWorksheet, copiedWorksheet);
            // Only the name is compared: a name that goes from Sales to Sales Q2 gives a RENAME
            // event, any other change with the same name gives EDIT.
            action = StringUtils.equals(existingWorksheet.name, copiedWorksheet.name) ?
                    ActionType.STATISTICS_WORKSHEET_EDIT : ActionType.STATISTICS_WORKSHEET_RENAME;
        }
        // The event is queued before the save but is published only after the transaction, so it
        // goes out once the write is done.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.STATISTICS_WORKSHEET,
                copiedWorksheet.projectKey, copiedWorksheet.id, authCtx.getIdentifier(), action));
        worksheetsDAO.save(copiedWorksheet);
        return copiedWorksheet;
    }

    public Worksheet getWorksheet(String projectKey, String id) throws IOException {
        logger.infoV("Loading worksheet with id %s from project %s", id, projectKey);
        return worksheetsDAO.getMandatory(projectKey, id);
    }

    public Worksheet getWorksheetOrNull(String projectKey, String id) throws IOException {
        return worksheetsDAO.getOrNull(projectKey, id);
    }

    /**
     * Needs a write transaction; its user is passed both to the policy hook and to the delete
     * event.
     */
    public void delete(TaggableObjectRef ref) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        logger.infoV("Delete worksheet %s from project %s", ref.id, ref.projectKey);
        // The hook runs before anything is removed, so it sees the stored worksheet; it gets null
        // if none is stored, and the DAO delete then throws NotFoundException.
        customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), worksheetsDAO.getOrNull(ref.projectKey, ref.id));
        worksheetsDAO.delete(ref.projectKey, ref.id);
        // Samples tied to the ref are removed only after the worksheet file delete has succeeded.
        samplesService.removeByRef(ref);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.STATISTICS_WORKSHEET,
                ref.projectKey, ref.id, t.getUser(), ActionType.STATISTICS_WORKSHEET_DELETE));
    }

    /**
     * Deletes, one at a time through delete, each worksheet of this project whose dataset location
     * equals the given dataset; other projects' worksheets are not checked.
     */
    public void deleteAllForDataset(String projectKey, String name) throws IOException, CodedException {
        AnyLoc deletedDataset = new DatasetLoc(projectKey, name);
        for (Worksheet worksheet : worksheetsDAO.listUnsafe(projectKey)) {
            // Objects.equals compares the location built from projectKey and name with each
            // worksheet's location, and is false rather than failing when that location is null.
            if (Objects.equals(deletedDataset, worksheet.getDatasetLoc())) {
                delete(worksheet.getRef());
            }
        }
    }

    @UIModel
    public static class WorksheetHead extends TaggableListItem {
        public WorksheetHead(TaggableObject object) {
            super(object);
        }

        @Override
        public TaggableType getTaggableType() {
            return TaggableType.STATISTICS_WORKSHEET;
        }
    }

    /**
     * Resolves the dataset through the regular lookup and keeps the worksheets whose dataset full
     * name matches; full worksheet objects are returned.
     */
    public List<Worksheet> listWorksheets(String projectKey, String datasetSmartName) throws IOException {
        logger.infoV("Listing worksheets for project %s and dataset %s", projectKey, datasetSmartName);
        List<Worksheet> output = new ArrayList<>();
        Dataset dataset = getDataset(projectKey, datasetSmartName);
        for (Worksheet worksheet : worksheetsDAO.listUnsafe(projectKey)) {
            // Matching is by full name string rather than by location object, unlike
            // deleteAllForDataset.
            if (StringUtils.equals(worksheet.getDatasetLoc().getFullName(), dataset.getFullName())) {
                logger.infoV("Found worksheet %s", worksheet.id);
                output.add(worksheet);
            }
        }
        return output;
    }

    /**
     * Same matching as listWorksheets, but the dataset comes from the unsafe lookup and each match
     * is wrapped as a WorksheetHead.
     */
    public List<WorksheetHead> listWorksheetHeads(String projectKey, String datasetSmartName) throws IOException {
        logger.infoV("Listing worksheet heads for project %s and dataset %s", projectKey, datasetSmartName);
        List<WorksheetHead> output = new ArrayList<>();
        Dataset dataset = getDatasetUnsafe(projectKey, datasetSmartName);
        for (Worksheet worksheet : worksheetsDAO.listUnsafe(projectKey)) {
            if (StringUtils.equals(worksheet.getDatasetLoc().getFullName(), dataset.getFullName())) {
                logger.infoV("Found worksheet %s", worksheet.id);
                output.add(new WorksheetHead(worksheet));
            }
        }
        return output;
    }

    public List<Worksheet> listUnsafe(String projectKey) throws IOException {
        return worksheetsDAO.listUnsafe(projectKey);
    }

    public int approximateCount(String projectKey) throws IOException {
        return worksheetsDAO.approximateCount(projectKey);
    }

    /**
     * A smart name containing a dot is resolved as a reference, so OTHER.sales goes to
     * getMandatoryFromRef while sales goes to getMandatory in the given project.
     */
    protected Dataset getDataset(String projectKey, String datasetSmartName) throws IOException {
        return datasetSmartName.contains(".") ? datasetAccessService.getMandatoryFromRef(projectKey, datasetSmartName) :
                datasetAccessService.getMandatory(projectKey, datasetSmartName);
    }

    /**
     * Same dot rule as getDataset, but through the unsafe lookups.
     */
    protected Dataset getDatasetUnsafe(String projectKey, String datasetSmartName) throws IOException {
        return datasetSmartName.contains(".") ? datasetAccessService.getMandatoryUnsafeFromRef(projectKey, datasetSmartName) :
                datasetAccessService.getMandatoryUnsafe(projectKey, datasetSmartName);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.eda.worksheets.service");
}
