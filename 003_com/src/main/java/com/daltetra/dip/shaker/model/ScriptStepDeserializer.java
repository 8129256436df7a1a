/*
 * Gson adapter that rebuilds ScriptStep objects from JSON, choosing the concrete class from the
 * metaType field. A processor step looks up its params class by its type string in a registry
 * filled through registerStepParams, so each type must be registered before JSON of that type is
 * read. A group step reads its child steps by calling back into the context. Both kinds then copy
 * the shared fields, and serializing hands the step back to the context.
 */
package com.daltetra.dip.shaker.model;

import com.daltetra.dip.exceptions.UnavailableTypeException;
import com.daltetra.dip.shaker.ProcessorWithRecordedReport;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.OverrideTable;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public enum ScriptStepDeserializer implements JSON.Adapter<ScriptStep> {
    INSTANCE;

    /**
     * Wrapped so that concurrent put and get calls are synchronized; registering a type again
     * replaces the class stored earlier.
     */
    private final static Map<String, Class<? extends StepParams>>  typeToParamType = Collections.synchronizedMap(new HashMap<String, Class<? extends StepParams>>());

    public static void registerStepParams(String type, Class<? extends StepParams> stepParamClass){
        typeToParamType.put(type, stepParamClass);
    }
    private final static Logger logger = Logger.getLogger("dku.serialization");

    @Override
    public ScriptStep deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        JsonObject jsonObj = jsonElement.getAsJsonObject();
        JsonElement mtElt = jsonObj.get("metaType");
        // A step without a metaType field is read as a processor.
        if(mtElt==null){
            mtElt=new JsonPrimitive(ScriptStep.MetaType.PROCESSOR.toString());
        }
        ScriptStep genericStep=null;
        if(mtElt.getAsString().equals(ScriptStep.MetaType.PROCESSOR.toString())){
            ProcessorScriptStep scriptStep= new ProcessorScriptStep();
            scriptStep.metaType= ScriptStep.MetaType.PROCESSOR;
            genericStep=scriptStep;
            // Processor JSON must have a type field; without it, get returns null and getAsString
            // throws a NullPointerException.
            String type = jsonObj.get("type").getAsString();
            scriptStep.type = type;
            Class<? extends StepParams> stepParamClass = typeToParamType.get(type);
            // An unregistered type fails, reporting a plugin id taken from the type name:
            // "jython-processor-foo-bar" gives "foo", "x_y_z" gives "y", and a type that fits
            // neither split pattern gives "unknown".
            if(stepParamClass == null) {
                String pluginId = "unknown";
                if(type.startsWith("jython-processor-")){
                    String[] typeElements = type.split("-");
                    if(typeElements.length > 2) {
                        pluginId = typeElements[2];
                    }
                }else {
                    String[] typeElements = type.split("_");
                    if(typeElements.length > 1) {
                        pluginId = typeElements[1];
                    }
                }
                throw UnavailableTypeException.fromTypeAndPlugin(type, pluginId);
            }
            JsonElement paramJson = jsonObj.get("params");
            scriptStep.params = jsonDeserializationContext.deserialize(paramJson,stepParamClass );
        }else if(mtElt.getAsString().equals(ScriptStep.MetaType.GROUP.toString())){
            GroupScriptStep scriptStep= new GroupScriptStep();
            scriptStep.metaType= ScriptStep.MetaType.GROUP;
            genericStep=scriptStep;

            JsonElement stepsJson = jsonObj.get("steps");
            if(stepsJson != null){
                JsonArray arr = stepsJson.getAsJsonArray();
                for(JsonElement stepElt: arr ){
                    // Each child goes back through this adapter and is stored as a
                    // ProcessorScriptStep; a missing steps field leaves the group with its default
                    // steps.
                    ProcessorScriptStep childStep = jsonDeserializationContext.deserialize(stepElt, ScriptStep.class);
                    scriptStep.steps.add(childStep);
                }
            }
        }else{
            // Any metaType other than PROCESSOR or GROUP is rejected here.
            throw new NotImplementedException();
        }

        // Shared fields are set only when present, so absent keys keep the new step's defaults;
        // unlike designTimeReport below, an explicit JSON null is not skipped here.
        JsonElement nameJson = jsonObj.get("name");
        if(nameJson != null){
            genericStep.name= nameJson.getAsString();
        }
        JsonElement disabledJson = jsonObj.get("disabled");
        if(disabledJson != null){
            genericStep.disabled= disabledJson.getAsBoolean();
        }
        JsonElement previewJson = jsonObj.get("preview");
        if(previewJson != null){
            genericStep.preview= previewJson.getAsBoolean();
        }
        JsonElement commentJson = jsonObj.get("comment");
        if(commentJson != null){
            genericStep.comment= commentJson.getAsString();
        }
        JsonElement alwaysShowCommentJson = jsonObj.get("alwaysShowComment");
        if(alwaysShowCommentJson != null){
            genericStep.alwaysShowComment= alwaysShowCommentJson.getAsBoolean();
        }

        JsonElement mainColorJson = jsonObj.get("mainColor");
        if(mainColorJson != null){
            genericStep.mainColor= mainColorJson.getAsString();
        }

        JsonElement secondaryColorJson = jsonObj.get("secondaryColor");
        if(secondaryColorJson != null){
            genericStep.secondaryColor= secondaryColorJson.getAsString();
        }

        JsonElement designTimeReportJson = jsonObj.get("designTimeReport");
        if(designTimeReportJson != null && ! designTimeReportJson.isJsonNull()) {
            genericStep.designTimeReport= jsonDeserializationContext.deserialize(designTimeReportJson, ProcessorWithRecordedReport.ProcessorRecordedReport.class);
        }
        // has is true whenever the key exists, so overrideTable is read even when its value is
        // JSON null.
        if(jsonObj.has("overrideTable")) {
            genericStep.overrideTable = jsonDeserializationContext.deserialize(jsonObj.get("overrideTable"), OverrideTable.class);

        }

        return genericStep;

    }
    @Override
    public JsonElement serialize(ScriptStep step, Type type, JsonSerializationContext ctx) {
        return ctx.serialize(step);
    }


}
