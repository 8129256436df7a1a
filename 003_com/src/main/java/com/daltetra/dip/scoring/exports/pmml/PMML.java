package com.daltetra.dip.scoring.exports.pmml;

import com.daltetra.dip.analysis.ml.SavedModelCodes;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLDataDictionary;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLHeader;
import com.daltetra.dip.scoring.exports.pmml.helpers.PMMLTransformationDictionary;
import com.daltetra.dip.scoring.exports.pmml.models.PMMLModel;
import com.daltetra.dip.scoring.exports.pmml.models.classification.PMMLClassifier;
import com.daltetra.dip.scoring.exports.pmml.models.regression.PMMLRegressor;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

@XML.Named(name = "PMML")
public class PMML {
    @XML.Attribute
    public final String version = "4.2";

    @XML.Attribute
    public final String xmlns = "http://www.dmg.org/PMML-4_2";

    /**
     * A Java field name cannot contain a colon, so the prefixed xmlns:xsi attribute is supplied as
     * a CustomAttribute with an explicit name.
     */
    public XML.CustomAttribute xmlnsXsi = new XML.CustomAttribute() {
        @Override
        public String getName() {
            return "xmlns:xsi";
        }

        @Override
        public String getValue() {
            return "http://www.w3.org/2001/XMLSchema-instance";
        }
    };

    /**
     * The value pairs the PMML namespace with its XSD location, separated by a space.
     */
    public XML.CustomAttribute xsiSchemaLoc = new XML.CustomAttribute() {
        @Override
        public String getName() {
            return "xsi:schemaLocation";
        }

        @Override
        public String getValue() {
            return "http://www.dmg.org/PMML-4_2 http://www.dmg.org/v4-2/pmml-4-2.xsd";
        }
    };

    @XML.Element
    public PMMLHeader Header;

    @XML.Element
    public PMMLDataDictionary DataDictionary;

    @XML.Element
    public PMMLTransformationDictionary TransformationDictionary;

    @XML.Element
    public PMMLModel model;

    /**
     * Failure modes: a missing meta file, an unreadable meta or null type, or a partitioned model
     * each raise CodedException with the incompatible-engine code. CLASSIFICATION_ONLY raises
     * NotImplementedException, and any other type raises IllegalStateException.
     */
    public static PMML fromModelResources(File resources) throws IOException, CodedException {
        Build.DssPipelineMeta meta = null;
        File metaFile = new File(resources, "dss_pipeline_meta.json");
        if (!metaFile.isFile()) {
            throw new CodedException(SavedModelCodes.ERR_ML_INCOMPATIBLE_MODEL_ENGINE, "Model meta file does not exist, model is probably not PMML-compatible");
        }
        meta = JSON.parseFile(metaFile, Build.DssPipelineMeta.class);
        if (meta == null || meta.type == null) {
            throw new CodedException(SavedModelCodes.ERR_ML_INCOMPATIBLE_MODEL_ENGINE, "Model is not PMML-compatible");
        }
        // Partitioned models are refused because the document holds a single model element.
        if (meta.partitioning != null) {
            throw new CodedException(SavedModelCodes.ERR_ML_INCOMPATIBLE_MODEL_ENGINE, "Partitioned Model is not PMML-compatible");
        }
        ResolvedClassicalPredictionPreprocessingParams rppp = JSON.parseFile(new File(resources, "rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class);
        PreTrainPredictionModelingParams rpmp = JSON.parseFile(new File(resources, "rmodeling_params.json"), PreTrainPredictionModelingParams.class);
        // The normalization actions built from the same meta are passed to the transformation
        // dictionary of whichever pipeline type is built below.
        Normalization normalization = Build.normalization(resources.toURI().toURL(), meta);
        Map<String, Normalization.Action> actions = normalization.actions;
        PMML pmml;
        switch (meta.type) {
        case REGRESSION:
            RegressionPipeline pipe = Build.regressionPipeline(resources.toURI().toURL(), meta);
            pmml = fromRegressionPipeline(pipe, rppp, actions);
            // Class.toString prefixes "class ", so the description reads like "class <fully
            // qualified name> regression model".
            pmml.Header.description = pipe.getModel().getClass() + " regression model";
            break;
        case BINARY_PROBABILISTIC:
            BinaryProbabilisticPipeline pipe2 = Build.binaryProbabilisticPipeline(resources.toURI().toURL(), meta);
            pmml = fromClassificationPipeline(pipe2, rppp, actions);
            pmml.Header.description = pipe2.getModel().getClass() + " binary classification model";
            break;
        case MULTICLASS_PROBABILISTIC:
            MulticlassProbabilisticPipeline pipe3 = Build.multiclassProbabilisticPipeline(resources.toURI().toURL(), meta);
            pmml = fromClassificationPipeline(pipe3, rppp, actions);
            pmml.Header.description = pipe3.getModel().getClass() + " classification model";
            break;
        case CLASSIFICATION_ONLY:
            throw new NotImplementedException("PMML export of non-probabilistic classification models is not supported");
        default:
            throw new IllegalStateException("Unexpected pipeline type: " + meta.type);
        }
        return pmml;
    }

    public static PMML fromRegressionPipeline(RegressionPipeline pipe, ResolvedSingleTargetPredictionPreprocessingParams rppp, Map<String, Normalization.Action> actions) {
        PMML doc = new PMML();
        doc.Header = new PMMLHeader();

        String targetName = rppp.getTarget();
        // The regression target is declared numerical in the data dictionary.
        doc.DataDictionary = PMMLDataDictionary.build(pipe.getPreprocessing(), rppp, PMMLDataDictionary.PMMLDataField.numerical(targetName));

        // True when the model does not expect processed features as doubles; the transformation
        // dictionary is then built with float casts.
        boolean castToFloat = !pipe.getModel().expectsProcessedFeaturesAsDoubles();

        doc.TransformationDictionary = PMMLTransformationDictionary.fromPreprocessing(pipe.getPreprocessing(), actions, castToFloat);

        PMMLRegressor pmmlRegressor = PMMLRegressor.fromRegressionPipeline(pipe, rppp);
        // The preprocessing output columns, passed through normalizedOutputColumns, are the names
        // the model uses when adding its own entries to the transformation dictionary.
        String[] colNames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
        pmmlRegressor.enrichTransformationDictionaryFromModel(doc.TransformationDictionary, colNames, pipe.getModel());
        doc.model = pmmlRegressor;

        // Regression reserves no names up front; only derived and output field names are checked
        // against the target.
        validateTargetFieldNameDoesNotConflictWithGeneratedFields(doc, targetName, new LinkedHashSet<>());
        return doc;
    }

    public static PMML fromClassificationPipeline(ClassificationPipeline<?> pipe, ResolvedSingleTargetPredictionPreprocessingParams rppp, Map<String, Normalization.Action> actions) {
        PMML doc = new PMML();
        doc.Header = new PMMLHeader();

        String targetName = rppp.getTarget();
        // The target is declared categorical, with the pipeline's classes as its allowed values.
        doc.DataDictionary = PMMLDataDictionary.build(pipe.getPreprocessing(), rppp, PMMLDataDictionary.PMMLDataField.categorical(targetName, Arrays.asList(pipe.getClasses())));

        boolean castToFloat = !pipe.getModel().expectsProcessedFeaturesAsDoubles();

        doc.TransformationDictionary = PMMLTransformationDictionary.fromPreprocessing(pipe.getPreprocessing(), actions, castToFloat);

        PMMLClassifier pmmlClassifier = PMMLClassifier.fromClassificationPipeline(pipe, rppp);
        String[] colNames = PMMLPreprocessing.normalizedOutputColumns(pipe.getPreprocessing().getOutputColumns(), pipe.getPreprocessing());
        pmmlClassifier.enrichTransformationDictionaryFromModel(doc.TransformationDictionary, colNames, pipe.getModel());
        doc.model = pmmlClassifier;

        // Classification also reserves the prediction and per-class probability names, since these
        // may collide with the target.
        validateTargetFieldNameDoesNotConflictWithGeneratedFields(doc, targetName, classificationGeneratedFieldNames(pipe.getClasses()));
        return doc;
    }

    /**
     * For example, classes ["a","b"] give prediction, proba_a, prediction_a, proba_b and
     * prediction_b. The LinkedHashSet drops duplicates and keeps insertion order.
     */
    private static Set<String> classificationGeneratedFieldNames(String[] classes) {
        Set<String> names = new LinkedHashSet<>();
        names.add("prediction");
        for (String clazz : classes) {
            names.add("proba_" + clazz);
            names.add("prediction_" + clazz);
        }
        return names;
    }

    /**
     * Adds the document's derived and output field names to the given set, so both callers pass a
     * fresh set. A missing dictionary, model or output list is simply skipped. A target named
     * "prediction" on a classifier, for example, raises IllegalArgumentException.
     */
    private static void validateTargetFieldNameDoesNotConflictWithGeneratedFields(PMML doc, String targetName, Set<String> generatedFieldNames) {
        if (doc.TransformationDictionary != null && doc.TransformationDictionary.DerivedField != null) {
            doc.TransformationDictionary.DerivedField.forEach(f -> generatedFieldNames.add(f.name));
        }
        if (doc.model != null && doc.model.Output != null && doc.model.Output.OutputField != null) {
            doc.model.Output.OutputField.forEach(f -> generatedFieldNames.add(f.name));
        }
        if (generatedFieldNames.contains(targetName)) {
            throw new IllegalArgumentException("Target column '" + targetName
                    + "' conflicts with a generated PMML field name. Rename the target column before exporting the model to PMML.");
        }
    }

    public Document toDocument() throws Exception {
        return XML.toDocument(this);
    }

    public void writeToStream(OutputStream os) throws Exception {
        Document doc = toDocument();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // An empty string allows no protocol for external DTDs or stylesheets, so the transformer
        // will not fetch either.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        // INDENT only turns indentation on; this vendor property key sets its width to two spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        DOMSource source = new DOMSource(doc);
        StreamResult result = new StreamResult(os);
        transformer.transform(source, result);
    }
}
