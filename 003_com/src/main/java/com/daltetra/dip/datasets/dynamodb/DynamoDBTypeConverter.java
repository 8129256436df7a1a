/*
 * Converts between column string values and DynamoDB AttributeValue objects in both directions. On
 * write, addValueToDynamoDBItemAttributes runs the value through StorageTypeVerifier and then
 * toAttributeValue, which recurses through JSON objects, arrays and maps using the nested schema
 * columns. On read, getDynamoValue walks an AttributeValue into a Gson JsonElement and verifies
 * top-level primitives against the column. toDynamoType gives the one- or four-letter DynamoDB
 * type code used when declaring index attributes.
 */
package com.daltetra.dip.datasets.dynamodb;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamoDBTypeConverter {
	
    /**
     * Shared by the write path and the read path, so both apply the same mismatch rules.
     */
    private final StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();

    public void addValueToDynamoDBItemAttributes(
            Map<String, AttributeValue> itemAttributes, String colName, String v,
            SchemaColumn sc, StorageTypeVerifier.DataTypeMismatchBehavior writeMismatchBehavior, WarningsContext wc) {
            // The verifier may rewrite or blank the value depending on writeMismatchBehavior; only
            // its result is stored.
            v = storageTypeVerifier.verify(v, sc, writeMismatchBehavior, wc, null);
            // A blank result leaves the attribute out of the item entirely rather than storing an
            // empty string or a NUL.
            if (StringUtils.isBlank(v)) {
                return;
            }
            itemAttributes.put(colName, toAttributeValue(sc,v));
    }
    
    /**
     * Recursive: nested JSON values are turned back into text with toString and converted again
     * using the child column, so each level follows its own declared type.
     */
    private AttributeValue toAttributeValue(SchemaColumn schemaColumn, String value){
        Type type = schemaColumn.getType();
        switch (type) {
            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
            case DOUBLE:
            case FLOAT:
                // The text goes in unchanged as a DynamoDB number; it is not parsed here, so any
                // format check is left to the verifier and the service.
                return AttributeValue.fromN(value);
            case BOOLEAN:
                // Boolean.valueOf yields true only for "true" in any letter case; every other
                // text, such as "1" or "yes", becomes false.
                return AttributeValue.fromBool(Boolean.valueOf(value));
            case GEOMETRY:
            case GEOPOINT:
                throw new IllegalArgumentException("Geometry columns are not supported for DynamoDB mapping");
            case OBJECT:
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    Map<String,AttributeValue> values = new LinkedHashMap<String, AttributeValue>();
                    // Only fields declared in objectFields are copied; JSON keys without a
                    // matching column are dropped, and declared fields absent from the JSON are
                    // omitted rather than set to NUL.
                    for (SchemaColumn objectColumn : schemaColumn.objectFields) {
                        if (jsonObject.has(objectColumn.getName())) {
                            Object o = jsonObject.get(objectColumn.getName());
                            // A JSON null is stored as a DynamoDB NUL attribute instead of being
                            // converted as text.
                            if (null == o || o == JSONObject.NULL) {
                                values.put(objectColumn.getName(), AttributeValue.fromNul(true));
                            } else {
                                values.put(objectColumn.getName(),toAttributeValue(objectColumn, o.toString()));
                            }
                        }
                    }
                    return AttributeValue.fromM(values);
                } catch (JSONException e) {
                    logger.info("Failed to parse String to JSON Object : "+e);
                    // Text that is not a JSON object is kept as a plain string attribute rather
                    // than failing the write.
                    return AttributeValue.fromS(value);
                }
            case ARRAY:
                try {
                    JSONArray jsonArray = new JSONArray(value);
                    List<AttributeValue> values = new ArrayList<AttributeValue>();

                    for (Object v : jsonArray) {
                        if (null == v || v == JSONObject.NULL) {
                            values.add(AttributeValue.fromNul(true));
                        } else {    
                            // Every element uses the single arrayContent column, so a JSON array
                            // like [1,"a"] converts both items with the same type.
                            values.add(toAttributeValue(schemaColumn.arrayContent,v.toString()));
                        }
                    }
                    return AttributeValue.fromL(values);
                } catch (JSONException e) {
                    logger.info("Failed to parse String to JSON Array : "+e);
                    return AttributeValue.fromS(value);
                }
            case MAP:
                try {
                    JSONObject jsonObject = new JSONObject(value);
                    Map<String,AttributeValue> values = new LinkedHashMap<String, AttributeValue>();
                    // Unlike OBJECT, every key is kept, and each value uses the one mapValues
                    // column.
                    for (Map.Entry<String, Object> entry : jsonObject.toMap().entrySet()) {
                        if (null == entry.getValue() || entry.getValue() == JSONObject.NULL) {
                            values.put(entry.getKey(), AttributeValue.fromNul(true));
                        } else {
                            values.put(entry.getKey(), toAttributeValue(schemaColumn.mapValues, entry.getValue().toString()));
                        }
                    }
                    return AttributeValue.fromM(values);
                } catch (JSONException e) {
                    logger.info("Failed to parse String to JSON Object : "+e);
                    return AttributeValue.fromS(value);
                }
            case DATE:
            case DATEONLY:
            case DATETIMENOTZ:
            case STRING:
            default:
                return AttributeValue.fromS(value);
        }
    }

    /**
     * Matches the cases of toAttributeValue: each type returns the code of the attribute that
     * toAttributeValue produces for it, and both methods reject geometry types.
     */
    public String toDynamoType(Type t) {
        switch (t) {
            case DATE:
            case DATEONLY:
            case DATETIMENOTZ:
            case STRING:
                return "S";
            case BIGINT:
            case DOUBLE:
            case FLOAT:
            case INT:
            case SMALLINT:
            case TINYINT:
                return "N";
            case ARRAY:
                return "L";
            case BOOLEAN:
                return "BOOL";
            case GEOMETRY:
            case GEOPOINT:
                throw new IllegalArgumentException("Geometry column are not supported for DynamoDB mapping");
            case OBJECT:
            case MAP:
                return "M";
            default:
                return "S";
        }
    }

    public JsonElement getDynamoValue(
        AttributeValue v, 
        SchemaColumn schemaColumn, 
        StorageTypeVerifier.DataTypeMismatchBehavior behav, 
        WarningsContext wc) {
        
        JsonElement ret = null;
        // NUL, binary and binary-set attributes all read as JSON null, so binary data is never
        // surfaced.
        if(v == null || v.nul() != null || v.b() != null || v.hasBs()) return JsonNull.INSTANCE;
        if (v.s() != null) {
            ret = new JsonPrimitive(v.s());
        } else if (v.n() != null) {
            // TODO : do better than that ?
            try {
                // Integral text keeps full precision through BigInteger. Anything with a fraction
                // or exponent falls back to BigDecimal, which also keeps full precision.
                ret = new JsonPrimitive(new BigInteger(v.n()));
            } catch(NumberFormatException e){
                // BigInteger rejects fractions and exponents, e.g. "42" stays an integer but "1.5"
                // or "1e3" throws and is parsed as BigDecimal.
                ret = new JsonPrimitive(new BigDecimal(v.n()));
            }
        } else if (v.bool() != null) {
            ret = new JsonPrimitive(v.bool());
        } else if (v.hasNs()) {
            ret = new JsonArray();
            for(String str : v.ns()){
                Number val;
                try {
                    val = new BigInteger(str);
                } catch(NumberFormatException e){
                    val = new BigDecimal(str);
                }
                ret.getAsJsonArray().add(new JsonPrimitive(val));
            }
        } else if (v.hasSs()) {
            ret = new JsonArray();
            for(String str : v.ss()){
                ret.getAsJsonArray().add(new JsonPrimitive(str));
            }
        } else if(v.hasL()) {
            ret = new JsonArray();
            List<AttributeValue> l = v.l();
            for(AttributeValue value : l){
                // Nested values are converted without a column or warnings context, so the
                // verification step below is skipped for them.
                ret.getAsJsonArray().add(getDynamoValue(value, null, null, null));
            }
        } else if(v.hasM()) {
            Map<String, AttributeValue> map = v.m();
            ret = new JsonObject();
            for(Map.Entry<String, AttributeValue> entry : map.entrySet()){
                ret.getAsJsonObject().add(
                    entry.getKey(), 
                    getDynamoValue(entry.getValue(), 
                    null, 
                    null, 
                    null
                    )
                );
            }
        }

        // Only top-level primitives are verified; arrays and objects are returned unchecked, and
        // if no attribute branch matched, ret is still Java null and is returned as such.
        if (schemaColumn != null && wc != null) {
            if (ret instanceof JsonPrimitive) {
                String newVal = storageTypeVerifier.verify(ret.getAsJsonPrimitive().getAsString(), schemaColumn, behav, wc, null);
                if (StringUtils.isBlank(newVal)) {
                    return JsonNull.INSTANCE;
                } else {
                    // The verified value is returned as a string primitive, so a number or boolean
                    // read from DynamoDB comes back as its text.
                    return new JsonPrimitive(newVal);
                }
                
            }
        }        
        return ret;
    }

    /**
     * This logger should be static, do not instantiate it elsewhere than here
     **/
    protected static DKULogger logger = DKULogger.getLogger("dku.dynamodb.dynamodbutils");
}
