/*
 * Stores model comparisons as one JSON file per id under projects/<projectKey>/model_comparisons,
 * reading and writing through the transaction taken from TransactionContext. Reads turn each
 * compared model's stored smartId into a refId resolved against the project key. Entries with no
 * smartId are dropped from the result and logged as errors. save does the reverse conversion on
 * shallow copies before handing them to the base class, so the object passed in keeps its refIds.
 * list reads every file in the folder through getMandatory and skips any that fail.
 */
package com.daltetra.dip.dao.impl;

import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.dao.AbstractStandardDAO;
import com.daltetra.dip.dao.ModelEvaluationComparatorsDAO;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.ObjectUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedModelComparisonsDAO extends AbstractStandardDAO<ModelComparison> implements ModelEvaluationComparatorsDAO {
    @Override
    protected ModelComparison getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        RelFile rf = getDAOFile(projectKey, id);

        // A missing file yields null rather than an exception.
        if (!tr.isFile(rf)) {
            return null;
        }
        final ModelComparison modelComparison;
        // The unsafe flag only selects which transaction read method is used; the post-processing
        // below is the same for both.
        if (unsafe) {
            modelComparison = tr.readObjectUnsafe(rf, ModelComparison.class);
        } else  {
            modelComparison = tr.readObject(rf, ModelComparison.class);
        }
        if (modelComparison != null) {
            // id and projectKey come from the lookup arguments, not from the file contents, so
            // they always match the path that was read.
            modelComparison.id = id;
            modelComparison.projectKey = projectKey;
            if (CollectionUtils.isNotEmpty(modelComparison.comparedModels)) {
                // Entries with a null smartId cannot be resolved into a refId, so they are set
                // aside here before the conversion step.
                var comparedModelsWithNonNullRefs = modelComparison.comparedModels.stream().filter(cm -> null != cm.smartId).collect(Collectors.toList());
                int nullRefComparedModels = modelComparison.comparedModels.size() - comparedModelsWithNonNullRefs.size();
                // The count is the difference between the original and the filtered list sizes;
                // the message lists the dropped entries using their toString.
                if (0 != nullRefComparedModels)
                    logger.error(nullRefComparedModels + " compared model(s) have a null reference and will be filtered. Names: " +
                        StringUtils.join(modelComparison.comparedModels.stream()
                                .filter(cm -> null == cm.smartId)
                                .collect(Collectors.toList()),
                            ","));
                // Builds refId by parsing smartId in the context of projectKey. It sets the field
                // on each surviving entry in place and replaces the list with a new one in the
                // same order.
                modelComparison.comparedModels = comparedModelsWithNonNullRefs.stream().map(
                    cm -> {
                        cm.refId = ModelLikeId.parse(cm.smartId, projectKey).toString();
                        return cm;
                    }
                ).collect(Collectors.toList());
            }
        }
        return modelComparison;
    }

    @Override
    protected List<ModelComparison> list_noTag(String projectKey, boolean unsafe) throws IOException {
        RelFile folder = modelComparisonsFolder(projectKey);
        TransactionRef tr = TransactionContext.retrieveRead();
        List<ModelComparison> ret = new ArrayList<ModelComparison>();
        if (tr.isDirectory(folder)) {
            for (RelFile f : tr.listFiles(folder)) {
                try {
                    // The id is the leaf name minus a trailing ".json", so "c1.json" gives "c1"; a
                    // name without that suffix is kept whole. Files are not filtered by extension,
                    // so every file is tried, and one that fails is logged and skipped instead of
                    // failing the whole listing.
                    String id = StringUtils.removeEnd(f.getLeafName(), ".json");
                    ModelComparison sr = getMandatory(projectKey, id, unsafe);
                    ret.add(sr);
                } catch (Exception e) {
                    logger.error("Failed to read model evaluation store file: " + f, e);
                }
            }
        }
        return ret;
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        // A blank id is rejected before a path is built, so no file named just ".json" is ever
        // addressed.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Model evaluation store id is not specified");
        return new RelFile(modelComparisonsFolder(projectKey), id + ".json");
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.MODEL_COMPARISON.toHumanReadableString();
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.deleteFile(getDAOFile(projectKey, id));
    }

    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile folder = modelComparisonsFolder(projectKey);
        // Unlike list_noTag, this checks exists rather than isDirectory, and it counts only files
        // passing the JSON filter.
        if (!t.exists(folder))
            return 0;
        return t.listFiles(folder, FileFilter.json()).size();
    }

    @Override
    public void save(ModelComparison modelComparison) throws IOException {
        // The converted entries are set on the value returned by shallowCopy rather than on
        // modelComparison itself.
        var mecCopy = (ModelComparison) ObjectUtils.shallowCopy(modelComparison);
        if (CollectionUtils.isNotEmpty(mecCopy.comparedModels)) {
            mecCopy.comparedModels = mecCopy.comparedModels.stream().map(
                    cm -> {
                        var cmCopy = (ModelComparison.ComparedModel) ObjectUtils.shallowCopy(cm);
                        // A null refId throws an Error, not an IOException, and aborts the save
                        // before super.save runs, so nothing is written.
                        if (null == cm.refId) {
                            throw new Error("A model compared in " + modelComparison.getRef().id + " has an empty refId");
                        }
                        // This mirrors the read path: refId is parsed with the project key, then
                        // turned back into its smart form relative to that same key.
                        cmCopy.smartId = ModelLikeId.parse(cm.refId, modelComparison.projectKey).toSmartModelLikeId(modelComparison.projectKey);
                        return cmCopy;
                    }
            ).collect(Collectors.toList());
        }
        super.save(mecCopy);
    }

    private RelFile modelComparisonsFolder(String projectKey) {
        // A blank key is rejected so no path of the form projects//model_comparisons is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "model_comparisons");
    }
}
