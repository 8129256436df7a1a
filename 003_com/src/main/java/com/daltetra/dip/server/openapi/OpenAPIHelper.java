/*
 * Builds Swagger 2.0 documentation for API endpoints and for the service that groups them. For one
 * endpoint, enrichSwaggerWithDefinitionsAndGetReferenceMap adds input, output and error
 * definitions under endpoint-prefixed names and returns that name map. enrichSwaggerWithPath then
 * uses the map to build a POST operation that references those definitions, so the definitions
 * call has to run first on the same swagger. Definitions come from the saved model's preprocessing
 * and stored schema only for a non-manual doc whose model has an active version and a prediction
 * task with a prediction type; otherwise example definitions shaped by endpoint type are used. At
 * service level, stored endpoint docs are reparsed and their definitions and paths merged, while
 * getSwagger and getEndpointOperation read a stored doc back.
 */
package com.daltetra.dip.server.openapi;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.fasterxml.jackson.databind.ObjectMapper;
import com.daltetra.dss.shadelib.io.swagger.models.Info;
import com.daltetra.dss.shadelib.io.swagger.models.ModelImpl;
import com.daltetra.dss.shadelib.io.swagger.models.Operation;
import com.daltetra.dss.shadelib.io.swagger.models.Path;
import com.daltetra.dss.shadelib.io.swagger.models.RefModel;
import com.daltetra.dss.shadelib.io.swagger.models.Response;
import com.daltetra.dss.shadelib.io.swagger.models.Swagger;
import com.daltetra.dss.shadelib.io.swagger.models.parameters.BodyParameter;
import com.daltetra.dss.shadelib.io.swagger.models.properties.BooleanProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.DoubleProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.FloatProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.IntegerProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.MapProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.ObjectProperty;
import com.daltetra.dss.shadelib.io.swagger.models.properties.Property;
import com.daltetra.dss.shadelib.io.swagger.models.properties.StringProperty;
import com.daltetra.dss.shadelib.io.swagger.parser.SwaggerParser;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

import static com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role.INPUT;
import static com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType.DATASETS_LOOKUP;
import static com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType.PY_FUNCTION;
import static com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig.EndpointType.R_FUNCTION;

public class OpenAPIHelper {

    public static final String NO_OPEN_API_DOCUMENTATION = "No OpenAPI documentation";
    /**
     * Keys of the map returned by createRefMap; each value is the definition name that both the
     * definitions and the operation's references use.
     */
    private static final String INPUT_KEY = "input";
    private static final String DEFAULT_ENDPOINT_DESCRIPTION = "Describe what the endpoint call does, what input it takes, what it returns ...";
    /*
        Used in the swagger to reference the input/output/error definitions of the endpoint.
     */
    public static final String ENDPOINT_INPUT_REF = "EndpointInput";
    private static final String ENDPOINT_INPUT_DESC = "The input payload for executing the real-time machine learning service.";
    private static final String OUTPUT_KEY = "output";
    private static final String ENDPOINT_OUTPUT_REF = "EndpointOutput";
    private static final String ENDPOINT_OUTPUT_DESC = "The service processed the input correctly and provided a result prediction, if applicable.";
    private static final String ERROR_KEY = "error";
    private static final String ENDPOINT_ERROR_REF = "ErrorResponse";
    private static final String ENDPOINT_ERROR_DESC = "The service failed to execute due to an error.";

    /* Mutate the swagger to add basic info about the service, namely its name version and description. */
    public static void enrichSwaggerWithInfo(Swagger swagger, String serviceId, String version, String shortDesc){
        swagger.info(new Info()
                .title(serviceId)
                .description(shortDesc)
                .version(version));
        // JSON is declared as the consumed and produced media type for every operation in the
        // document.
        swagger.consumes("application/json");
        swagger.produces("application/json");
    }

    /* mutate the general swagger to add a description of all the service's endpoints */
    public static void enrichServiceSwaggerWithEndpointsOpenAPIDoc(Swagger swagger, List<OpenAPIDoc> serviceEndpointOADs) {
        // A LinkedHashMap keeps the paths in the order the endpoint docs are listed, so the merged
        // document follows service order.
        Map<String, Path> endPointPath = new LinkedHashMap<>();
        // do not add disabled endpoints to the generated service-level swagger.
        for (OpenAPIDoc epOAD : serviceEndpointOADs) {
            if (epOAD.enabled) {
                // the swagger parser requires version in the string
                String oad = epOAD.content.replaceFirst("\\{", "{\"swagger\": \"2.0\",");

                // A null parse result skips only this endpoint; the remaining endpoints are still
                // merged.
                Swagger epSwagger = new SwaggerParser().parse(oad);
                if (epSwagger != null) {
                    // Definition names carry the endpoint id prefix from createRefMap, so
                    // endpoints do not clash; if two docs use the same name, the later endpoint's
                    // definition is the one kept.
                    epSwagger.getDefinitions().forEach(swagger::addDefinition);
                    // Path keys are routes such as /<id>/predict, so two docs sharing a route keep
                    // only the later one.
                    endPointPath.putAll(epSwagger.getPaths());
                }
            }
        }
        // setPaths replaces any paths the swagger already held rather than adding to them.
        swagger.setPaths(endPointPath);
    }


    /*
        Adds all definitions necessary to the provided swagger. Automated definitions are only used
        if the saved model is of a supported type. Else, default definitions that can be used as an example are generated.
     */
    public static Map<String,String> enrichSwaggerWithDefinitionsAndGetReferenceMap(Swagger swagger, DSSLambdaEndpointConfig endpointConfig, SavedModel sm, boolean isManual) throws IOException {
        // The map is built before branching so that both the automated and the default definitions
        // are registered under the same names.
        Map<String,String> refMap = createRefMap(endpointConfig.id);
        // The automated definitions need the active version to build a FullModelId, so a model
        // without one falls back to the default example definitions, just as a manual doc does.
        if (!isManual && sm != null && sm.activeVersion != null && savedModelSupportAutomatedMode(sm)) {
            enrichSwaggerWithAutomatedDef(swagger, refMap, sm);
        } else {
            enrichSwaggerWithDefaultDef(swagger, refMap,endpointConfig.type);
        }
        return refMap;
    }


    /*
        Mutate the provided swagger to add pre-set paths defined in the methods specific to the type of
        endpoint.
     */
    public static void enrichSwaggerWithPath(Swagger swagger, DSSLambdaEndpointConfig endpointConfig, Map<String,String> refMap) {
        // The operation's RefModels use refMap names, so refMap must be the map returned for this
        // same swagger or the references will not resolve.
        Operation operation = createOperation(endpointConfig, refMap);
        swagger.path(getEndpointCallName(endpointConfig.id, endpointConfig.type), new Path().post(operation));
    }

    public static boolean endpointTypeSupportAutomatedMode(EndpointType type) {
        // Only standard and multi-target prediction endpoints qualify; OpenAPIService negates this
        // to decide whether a new doc starts as manual.
        return type == EndpointType.STD_PREDICTION || type == EndpointType.STD_MULTITARGET_PREDICTION;
    }
    private static boolean savedModelSupportAutomatedMode(@NonNull SavedModel sm) {
        // Only prediction tasks are considered, which is what makes the cast to PredictionMLTask
        // below hold.
        if (sm.getType() == MLTaskType.PREDICTION) {
            PredictionMLTask miniTask = (PredictionMLTask) sm.miniTask;
            // A missing mini task or prediction type returns false, so the caller uses the default
            // definitions instead.
            return null != miniTask && null != miniTask.predictionType;
        }
        return false;
    }

    private static void enrichSwaggerWithDefaultDef(Swagger swagger, Map<String,String> refMap, EndpointType endpointType) {
        swagger.addDefinition(refMap.get(INPUT_KEY), createDefaultInputModel(endpointType));
        swagger.addDefinition(refMap.get(OUTPUT_KEY), createDefaultOutputModel());
        swagger.addDefinition(refMap.get(ERROR_KEY), createErrorModel());
    }

    private static void enrichSwaggerWithAutomatedDef(Swagger swagger, Map<String,String> refMap, SavedModel sm) throws IOException {
        // Both the input and output definitions are read from the files of this one model version.
        FullModelId fmi = new FullModelId(sm.projectKey, sm.id, sm.activeVersion);
        swagger.addDefinition(refMap.get(INPUT_KEY), createInputModel(fmi, sm.savedModelType));
        swagger.addDefinition(refMap.get(OUTPUT_KEY), createOutputModel(fmi));
        swagger.addDefinition(refMap.get(ERROR_KEY), createErrorModel());

    }

    /* Create the post operator with input/outputs definition pointing to the swagger's
        definitions.
     */
    private static Operation createOperation(DSSLambdaEndpointConfig endpointConfig, Map<String,String> refMap) {
        String operationDescription;
        // The placeholder is used when no doc exists yet, when the doc is manual, or when its
        // description is blank; a manual doc with a written description therefore still gets the
        // placeholder here.
        if (endpointConfig.openAPI == null || endpointConfig.openAPI.isManual || StringUtils.isBlank(endpointConfig.openAPI.description)) {
            operationDescription = DEFAULT_ENDPOINT_DESCRIPTION;
        } else {
            operationDescription = endpointConfig.openAPI.description;
        }
        Operation operation = new Operation()
                .summary(endpointConfig.id + " endpoint")
                .description(operationDescription);

        // The request body is one required parameter whose schema is a reference to the endpoint's
        // input definition.
        BodyParameter inputParameter = new BodyParameter()
                .name("serviceInputPayload")
                .description(ENDPOINT_INPUT_DESC)
                .schema(new RefModel(refMap.get(INPUT_KEY)));
        inputParameter.setRequired(true);
        operation.addParameter(inputParameter);

        Response validResponse = new Response()
                .description(ENDPOINT_OUTPUT_DESC)
                .responseSchema(new RefModel(refMap.get(OUTPUT_KEY)));
        Response errorResponse = new Response()
                .description(ENDPOINT_ERROR_DESC)
                .responseSchema(new RefModel(refMap.get(ERROR_KEY)));

        // A successful call is documented under status 200 with a reference to the output
        // definition.
        operation.addResponse("200", validResponse);
        operation.defaultResponse(errorResponse); // the default response describes the error case
        return operation;
    }

    /**
     *
     * @return a map from 'input', 'output' and 'error' to '<endpoint-id>_<Category>'
     */
    private static HashMap<String,String> createRefMap(String endpointId) {
        HashMap<String,String> res = new HashMap<>();
        // prefix input, output and error all with the endpoint ID, so that definitions of all endpoints
        // can be aggregated in a single 'definitions' map with unique names.
        res.put(INPUT_KEY, endpointId + '_' + ENDPOINT_INPUT_REF);
        res.put(OUTPUT_KEY, endpointId + '_' + ENDPOINT_OUTPUT_REF);
        res.put(ERROR_KEY, endpointId + '_' + ENDPOINT_ERROR_REF);
        return res;
    }

    private static ModelImpl createErrorModel() {
        // Errors are documented as an object with an integer status_code and a string message.
        ModelImpl errorModel = new ModelImpl().type("object");
        errorModel.addProperty("status_code", new IntegerProperty());
        errorModel.addProperty("message", new StringProperty());
        return errorModel;
    }

    private static ModelImpl createInputModel(FullModelId fmi, SavedModelType smType) throws IOException {
        ObjectProperty features = new ObjectProperty().name("features");
        // Reads the model details of this version and keeps only the names of features whose
        // preprocessing role is INPUT.
        List<String> input_feature = PredictionResultsReader
                                    .makeModelDetails(fmi)
                                    .getPreprocessing().per_feature.entrySet().stream()
                                    .filter(e -> e.getValue().role.equals(INPUT))
                                    .map(Map.Entry::getKey)
                                    .collect(Collectors.toList());

        // Starts empty, so a model type other than the two cases below, or a missing schema file,
        // yields a features object with no properties.
        List<SchemaColumn> listSchemaColumn = new ArrayList<>();

        switch (smType) {
            case MLFLOW_PYFUNC: {
                // For an imported MLflow model, the column list comes from the imported model info
                // file stored with this version.
                File inputSchemaFile = fmi.getSessionFile("mlflow_imported_model.json");
                if(inputSchemaFile.exists()){
                    MLFlowModelVersionInfo mlFlowModelVersionInfo = JSON.parseFile(inputSchemaFile, MLFlowModelVersionInfo.class);
                    listSchemaColumn = mlFlowModelVersionInfo.features;
                }
                break;
            }
            case DSS_MANAGED:
                // For a managed model, the column list comes from the input dataset schema file
                // stored with this version.
                File inputSchemaFile = fmi.getSessionFile("input_dataset_schema.json");
                if(inputSchemaFile.exists()){
                    listSchemaColumn = JSON.parseFile(inputSchemaFile, Schema.class).getColumns();
                }
                break;
            default:
                break;
        }

        // Only schema columns that are also INPUT features are kept; for example, schema columns
        // a, b and c with input features a and c give properties a and c. An INPUT feature without
        // a schema column does not appear.
        features.setProperties(createPropertyMapFromInputSchema(listSchemaColumn.stream()
                .filter(e -> input_feature.contains(e.getName()))
                .collect(Collectors.toList())));

        return new ModelImpl().
                type("object")
                .property("features", features);
    }

    private static ModelImpl createOutputModel(FullModelId fmi) throws IOException {
        ModelImpl outputModel = new ModelImpl().type("object");
        ObjectProperty result = new ObjectProperty();
        // The result shape follows the version's prediction type; any type without a case leaves
        // result as an empty object.
        switch(fmi.getPredictionType()) {
            case BINARY_CLASSIFICATION:
            case MULTICLASS: {
                // Both classification kinds document the prediction as a string.
                result.property("prediction", new StringProperty());
                break;
            }
            case REGRESSION: {
                result.property("prediction", new DoubleProperty());
                break;
            }
            case MULTI_TARGET_REGRESSION: {
                // Multi-target regression documents a map of double values under the plural key
                // predictions.
                MapProperty mapProperty = new MapProperty(new DoubleProperty());
                result.property("predictions", mapProperty);
                break;
            }
            default: {
                break;
            }
        }
        outputModel.addProperty("result",result);
        return outputModel;
    }

    private static HashMap<String,Property> createPropertyMapFromInputSchema(List<SchemaColumn> schemaColList) {
        HashMap<String, Property> res = new HashMap<>();

        for (SchemaColumn col : schemaColList) {
            // Null entries in the column list are skipped instead of failing.
            if(null == col){
                continue;
            }
            Property prop;
            // All integer widths map to integer, and date, geo, map, object and array columns are
            // documented as strings; a type with no case puts a null property under the column's
            // name.
            switch (col.getType()) {
                case BIGINT:
                case INT:
                case SMALLINT:
                case TINYINT:
                    prop = new IntegerProperty();
                    break;
                case DOUBLE:
                    prop = new DoubleProperty();
                    break;
                case FLOAT:
                    prop = new FloatProperty();
                    break;
                case BOOLEAN:
                    prop = new BooleanProperty();
                    break;
                case STRING:
                case DATE:
                case GEOPOINT:
                case GEOMETRY:
                case MAP:
                case OBJECT:
                case ARRAY:
                    prop = new StringProperty();
                    break;
                default:
                    prop = null;
            }

            // A repeated column name keeps the property of its last occurrence.
            res.put(col.getName(), prop);
        }
        return res;
    }

    /**
     * @param endpointId endpointId
     * @return swagger path pointing to the endpoint call route from the endpointId ; endpoint will be added to path post definition
     */
    public static String getEndpointCallName(String endpointId, EndpointType type) {
        // For example, id churn with STD_PREDICTION gives /churn/predict.
        String res = "/"+endpointId+"/";
        switch (type) {
            case STD_PREDICTION:
            case STD_CAUSAL_PREDICTION:
            case CUSTOM_PREDICTION:
            case CUSTOM_R_PREDICTION:
            case STD_CLUSTERING:
            case STD_MULTITARGET_PREDICTION:
                return res + "predict";
            case STD_FORECAST:
                return res + "forecast";
            case DATASETS_LOOKUP:
                return res + "lookup";
            case PY_FUNCTION:
            case R_FUNCTION:
                return res + "run";
            case SQL_QUERY:
                return res + "query";
        }
        // Reached only for a type that none of the cases above handles.
        throw new IncompatibleClassChangeError();
    }

    /**
     * The same five example properties are placed by endpoint type: function endpoints at the top
     * level, lookups under data, and all other types under features.
     */
    private static ModelImpl createDefaultInputModel(EndpointType endpointType) {
        ModelImpl model = new ModelImpl().type("object");
        HashMap<String, Property> properties = new HashMap<>();
        properties.put("stringPropExample", new StringProperty());
        properties.put("doublePropExample", new DoubleProperty());
        properties.put("floatPropExample", new FloatProperty());
        properties.put("intPropExample", new IntegerProperty());
        properties.put("boolPropExample", new BooleanProperty());
        if (PY_FUNCTION.equals(endpointType) || R_FUNCTION.equals(endpointType)) {
            model.setProperties(properties);
        } else if (DATASETS_LOOKUP.equals(endpointType)) {
            ObjectProperty features = new ObjectProperty();
            features.setType("object");
            features.setProperties(properties);
            model.property("data", features);
        } else {
            // all other types take their input as a 'features' object
            ObjectProperty features = new ObjectProperty();
            features.setType("object");
            features.setProperties(properties);
            model.property("features", features);
        }
        return model;
    }

    private static ModelImpl createDefaultOutputModel() {
        ModelImpl outputModel = new ModelImpl().type("object");
        // The example output is a result object holding a single string property.
        outputModel.addProperty("result",new ObjectProperty()
                .property("OutputPropExample", new StringProperty()));
        return outputModel;
    }

    public static Swagger getSwagger (String openAPIContent) {
        // Null is rejected before parsing, and any failure while reading the JSON tree or building
        // the swagger is rethrown as IllegalArgumentException with the cause attached.
        if (openAPIContent == null) throw new IllegalArgumentException("The openAPI documentation content is null.");
        try {
            return new SwaggerParser().read(new ObjectMapper().readTree(openAPIContent));
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse the openAPI documentation description", e);
        }
    }

    public static Operation getEndpointOperation(Swagger swagger, String endpointId, EndpointType endpointType) {
        try {
            // The route is rebuilt with getEndpointCallName, so it must match the id and type used
            // when the doc was generated.
            Path path = swagger.getPath(getEndpointCallName(endpointId,endpointType));
            // The first operation is the POST added by enrichSwaggerWithPath; a missing path or an
            // empty operation list throws into the catch, so the caller receives null.
            return path.getOperations().get(0);
        } catch (Exception e) {
            logger.warn("Could not parse the operation of your openAPI documentation", e);
            return null;
        }
    }

    /**
     * Used by getEndpointOperation to log parse failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.features.openAPIHelper");
}
