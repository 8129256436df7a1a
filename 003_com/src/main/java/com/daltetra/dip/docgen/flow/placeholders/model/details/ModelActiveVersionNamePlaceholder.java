/*
 * Renders the user-given name of a saved model's active version. resolve picks a status source by
 * model type: the autowired prediction or clustering services, or a static call on the LLM service
 * for the three LLM types. getActiveVersion then takes the first version flagged active and
 * returns its snippet. The snippet's user meta name is output, or "No active version" when any
 * step yields nothing. Autowiring in the constructor must happen before resolve, or the two
 * service fields are null.
 */
package com.daltetra.dip.docgen.flow.placeholders.model.details;

import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.docgen.flow.FlowDocumentContext;
import com.daltetra.dip.docgen.flow.FlowPlaceholder;
import com.daltetra.dip.docgen.resolver.PlaceholderExpectedException;
import com.daltetra.dip.docgen.resolver.PlaceholderOutput;
import com.daltetra.dip.server.SpringUtils;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class ModelActiveVersionNamePlaceholder implements FlowPlaceholder.TextPlaceholder<SavedModel> {


    @Autowired
    private PredictionSMMgmtService predictionMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringMgmtService;

    public ModelActiveVersionNamePlaceholder() {
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public PlaceholderOutput.Text resolve(FlowDocumentContext flowDocumentContext, SavedModel model) throws PlaceholderExpectedException {
        Optional<ModelUserMeta> userMeta;
        switch (model.getType()) {
        case PREDICTION:
            userMeta = getActiveVersion(predictionMgmtService.getStatus_NT(model)).map(snippet -> snippet.userMeta);
            break;
        case CLUSTERING:
            userMeta = getActiveVersion(clusteringMgmtService.getStatus_NT(model)).map(snippet -> snippet.userMeta);
            break;
        case LLM_GENERIC_RAW:
        case LLM_GENERIC_PROMPTABLE_COMPLETION:
        case LLM_CLASSIFICATION:
            userMeta = getActiveVersion(LLMSMMgmtService.getStatus_NT(model)).map(snippet -> snippet.userMeta);
            break;
        default:
            // Any other model type raises an Error rather than a PlaceholderExpectedException, so
            // catch blocks for placeholder failures do not stop it.
            throw new IncompatibleClassChangeError();
        }
        // Optional.map turns a null userMeta or a null name into empty, so those cases also print
        // "No active version".
        String name = userMeta.map(um -> um.name).orElse("No active version");
        return new PlaceholderOutput.Text(name);
    }

    private <T extends ModelSnippetData> Optional<T> getActiveVersion(SMStatus<? extends SMVersionHeader<? extends T>> status) {
        // Only the first active version in list order is used. A null snippet also gives an empty
        // result.
        return status.versions.stream().filter(v -> v.active).findFirst().map(v -> v.snippet);
    }

    @Override
    public Class<SavedModel> getInputType() {
        return SavedModel.class;
    }


}
