/*
 * Answers "Yes" when the model document lists at least one manual pairwise interaction, and "No"
 * when that list is empty or null. If the fixed path is missing, or its value is not a list, the
 * exception is logged and rethrown as an IOException that names the path.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ExplicitPairwiseFeatureStatusExtractor implements ModelExtractor<String> {
    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase m) throws IOException {
        try {
            // Retrieve the list of explicit pairwise features
            List<Map<String, Object>> interactions = (List<Map<String, Object>>)documentContext.read(JsonPath.compile("$.preprocessing.feature_generation.manual_interactions.interactions"));

            // Null covers a key that is present but holds a JSON null value.
            if ((interactions == null) || (interactions.isEmpty())) {
                return "No";
            }else{
                return "Yes";
            }

        } catch (PathNotFoundException | ClassCastException e){
            logger.error(e);
            throw new IOException("Cannot extract the JsonPath \"$.preprocessing.feature_generation.manual_interactions.interactions\".");
        }
    }

    private static Logger logger = Logger.getLogger("dku.analysis.docgen");
}
