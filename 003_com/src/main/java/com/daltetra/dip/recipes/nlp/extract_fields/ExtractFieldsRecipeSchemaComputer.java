/*
 * Computes the output schema of the extract-fields recipe: seven fixed columns (source file, index
 * in file, engine, status, content id, raw extracted fields, invalid fields) followed by one
 * column per leaf field of the JSON extraction schema. The schema's root properties are walked
 * recursively; nested objects, and arrays of objects when array expansion is on, are flattened by
 * joining names with a separator read from the recipe properties. Each generated name passes
 * through a StringTransmogrifier seeded with the fixed names, and JSON types map to dataset types.
 * The static methods can be called without an instance, as the runner does for the separator.
 */
package com.daltetra.dip.recipes.nlp.extract_fields;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.recipes.RecipeSchemaComputer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class ExtractFieldsRecipeSchemaComputer extends RecipeSchemaComputer implements RecipeSchemaComputer.RecipeSchemaComputerWithPayload {

	@Autowired
	private TransactionService transactionService;

	/**
	 * Filled by setPayload; the schema computation below reads the recipe params instead.
	 */
	private ExtractFieldsRecipePayloadParams desc;

	@VisibleForTesting
	static final String FIELD_PATH_SEPARATOR_PROPERTY = "dku.recipe.extractFields.fieldPathSeparator";
	@VisibleForTesting
	static final String DEFAULT_FIELD_PATH_SEPARATOR = "_";

	/**
	 * These names form the fixed leading columns and are also seeded into the transmogrifier
	 * below.
	 */
	static final String SOURCE_FILEPATH_COLUMN = "source_file";
	static final String EXTRACTION_UNIT_INDEX_COLUMN = "index_in_file";
	static final String EXTRACTION_ENGINE_COLUMN = "extraction_engine";
	static final String EXTRACTION_STATUS_COLUMN = "extraction_status";
	static final String EXTRACTED_FIELDS_COLUMN = "extracted_fields";
	static final String INVALID_FIELDS_COLUMN = "invalid_fields";
	protected static final String EXTRACTION_UNIT_ID_COLUMN = "dku_content_id";

	public ExtractFieldsRecipeSchemaComputer(AuthCtx authCtx, JobActivity activity) {
		super(authCtx, activity);
	}

	@Override
	public void setPayload(String payload) {
		this.desc = JSON.parse(payload, ExtractFieldsRecipePayloadParams.class);
	}

	@SuppressWarnings("resource")
	@Override
	public List<Schema> getSchemasForOutputRole_NT(String role) throws Exception {
		// Any role other than main raises IllegalArgumentException before a transaction is opened.
		Preconditions.checkArgument(ArrayUtils.contains(new String[]{"main"}, role),
				"Recipe only has output role 'main', got: " + role);
		// The compliance check and the schema computation both run inside one read transaction,
		// closed on return or exception.
		try (Transaction t = transactionService.beginRead()) {
			recipesValidationService.checkComplianceWithRecipeDesc(authCtx, recipe);
			return Lists.newArrayList(getMainOutputSchema());
		}
	}

	/**
	 * Reads params and dkuProperties from the recipe held by the base class, so the separator
	 * matches what the runner passes to its writer.
	 */
	public Schema getMainOutputSchema() throws Exception {
		ExtractFieldsRecipeParams recipeParams = getRecipe().getParamsAs(ExtractFieldsRecipeParams.class);
		return getMainOutputSchema(recipeParams.extractionSchema, recipeParams.expandArrayFields, getFieldPathSeparator(recipe.dkuProperties));
	}

	/**
	 * Uses a literal underscore, which is the same value as DEFAULT_FIELD_PATH_SEPARATOR.
	 */
	public static Schema getMainOutputSchema(String extractionSchema, boolean expandArrayFields) throws Exception {
		return getMainOutputSchema(extractionSchema, expandArrayFields, "_");
	}

	/**
	 * Column order is fixed: the seven standard columns first, then extracted-field columns in the
	 * order the JSON properties are listed.
	 */
	public static Schema getMainOutputSchema(String extractionSchema, boolean expandArrayFields, String fieldPathSeparator) throws Exception {
		Schema outputSchema = new Schema();
		outputSchema.addColumn(new SchemaColumn(SOURCE_FILEPATH_COLUMN, Type.STRING));
		outputSchema.addColumn(new SchemaColumn(EXTRACTION_UNIT_INDEX_COLUMN, Type.INT));
		outputSchema.addColumn(new SchemaColumn(EXTRACTION_ENGINE_COLUMN, Type.STRING, 30));
		outputSchema.addColumn(new SchemaColumn(EXTRACTION_STATUS_COLUMN, Type.STRING, 30));
		outputSchema.addColumn(new SchemaColumn(EXTRACTION_UNIT_ID_COLUMN, Type.STRING, 45));
		outputSchema.addColumn(new SchemaColumn(EXTRACTED_FIELDS_COLUMN, Type.STRING));
		outputSchema.addColumn(new SchemaColumn(INVALID_FIELDS_COLUMN, Type.STRING));
		// A fresh transmogrifier per call means names are made unique only within this one schema.
		StringTransmogrifier fieldTransmogrifier = createFieldTransmogrifier(fieldPathSeparator);
		addFieldsSchemaColumns(extractionSchema, expandArrayFields, fieldPathSeparator, outputSchema, fieldTransmogrifier);
		return outputSchema;
	}

	public static String getFieldPathSeparator(List<AbstractSQLConnection.CustomDatabaseProperty> recipeDkuProperties) {
		// A null property list is treated as empty, so a missing property yields the default
		// separator.
		String fieldPathSeparator = AbstractSQLConnection.CustomDatabaseProperty.toParams(recipeDkuProperties == null? Lists.newArrayList(): recipeDkuProperties).getParam(FIELD_PATH_SEPARATOR_PROPERTY, DEFAULT_FIELD_PATH_SEPARATOR);
		// A blank value such as a single space also falls back to an underscore, so field names
		// are never joined with whitespace.
		return StringUtils.isBlank(fieldPathSeparator)? DEFAULT_FIELD_PATH_SEPARATOR: fieldPathSeparator;
	}

	private static void addFieldsSchemaColumns(String extractionSchema, boolean expandArrayFields, String fieldPathSeparator, Schema outputSchema,
			StringTransmogrifier fieldTransmogrifier) {
		logger.infoV("Computing output dataset schema according to extraction schema=%s with expandArrayFields=%s", extractionSchema, expandArrayFields);
		// Duplicate keys are not checked here, but a blank schema string raises instead of
		// returning null.
		JsonObject extractionSchemaParsed = toJsonObject(extractionSchema, false, true);
		JsonObject properties = getPropertiesObject(extractionSchemaParsed);
		// Only a root properties object is accepted; a schema with a root type but no properties
		// fails here.
		if (properties == null) {
			throw new IllegalArgumentException("Invalid Json schema cannot compute the dataset schema: missing root 'properties'");
		}
		for (Map.Entry<String, JsonElement> field: properties.entrySet()) {
			// A property whose value is not a JSON object is passed as null and becomes a plain
			// string column.
			collectSchemaColumns(field.getKey(), asJsonObject(field.getValue()), expandArrayFields, fieldPathSeparator, outputSchema, fieldTransmogrifier);
		}
		logger.info("Done computing output dataset schema: " + outputSchema.toString());
	}

	/**
	 * Example with separator underscore: invoice as an object holding total (number) and date
	 * (string, format date) gives invoice_total DOUBLE and invoice_date DATEONLY; items as an
	 * array of objects holding sku gives items_sku STRING when expandArrayFields is true, or one
	 * STRING column items when false; names then pass through the transmogrifier.
	 */
	private static void collectSchemaColumns(String fieldName, JsonObject fieldSchema, boolean expandArrayFields, String fieldPathSeparator, Schema outputSchema,
			StringTransmogrifier fieldTransmogrifier) {
		if (fieldSchema == null) {
			addSchemaColumn(outputSchema, fieldName, Type.STRING, fieldTransmogrifier);
			return;
		}
		String type = extractJsonSchemaType(fieldSchema);
		if ("object".equals(type)) {
			JsonObject nestedProperties = getPropertiesObject(fieldSchema);
			if (nestedProperties == null || nestedProperties.entrySet().isEmpty()) {
				// fallback to a single string column when the object is not described by nested properties
				addSchemaColumn(outputSchema, fieldName, Type.STRING, fieldTransmogrifier);
				return;
			}
			for (Map.Entry<String, JsonElement> nestedField: nestedProperties.entrySet()) {
				String nestedName = fieldName + fieldPathSeparator + nestedField.getKey();
				collectSchemaColumns(nestedName, asJsonObject(nestedField.getValue()), expandArrayFields, fieldPathSeparator, outputSchema, fieldTransmogrifier);
			}
			return;
		}
		// Arrays never get per-element columns; when expanded, only the item object's properties
		// become columns, flattened the same way as nested objects.
		if ("array".equals(type)) {
			if (!expandArrayFields) {
				addSchemaColumn(outputSchema, fieldName, Type.STRING, fieldTransmogrifier);
				return;
			}
			JsonObject itemsSchema = asJsonObject(fieldSchema.get("items"));
			if (itemsSchema == null) {
				// no column is produced for this array field
				return;
			}
			String itemType = extractJsonSchemaType(itemsSchema);
			if ("object".equals(itemType)) {
				JsonObject itemProperties = getPropertiesObject(itemsSchema);
				if (itemProperties == null || itemProperties.entrySet().isEmpty()) {
					// no column is produced for this array field
					return;
				}
				for (Map.Entry<String, JsonElement> itemField: itemProperties.entrySet()) {
					String itemFieldName = fieldName + fieldPathSeparator + itemField.getKey();
					// Nested arrays inside item objects recurse with the same expandArrayFields
					// flag.
					collectSchemaColumns(itemFieldName, asJsonObject(itemField.getValue()), expandArrayFields, fieldPathSeparator, outputSchema, fieldTransmogrifier);
				}
				return;
			}
			// no column is produced for arrays of non-object items
			return;
		}
		// Reached for scalar types and for a null type, which mapTypeFromJsonSchema turns into
		// STRING.
		addSchemaColumn(outputSchema, fieldName, mapTypeFromJsonSchema(fieldSchema, type), fieldTransmogrifier);
	}

	/**
	 * The transmogrifier may rename rawName, so the column name can differ from the joined path.
	 */
	private static void addSchemaColumn(Schema outputSchema, String rawName, Type type, StringTransmogrifier fieldTransmogrifier) {
		String transmogrifiedName = fieldTransmogrifier.transmogrify(rawName);
		outputSchema.addColumn(new SchemaColumn(transmogrifiedName, type));
	}

	private static StringTransmogrifier createFieldTransmogrifier(String fieldPathSeparator) {
		StringTransmogrifier fieldTransmogrifier = new StringTransmogrifier(fieldPathSeparator);
		// static column names are registered as already taken so that extracted fields' names get made unique against them
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(SOURCE_FILEPATH_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(EXTRACTION_UNIT_INDEX_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(EXTRACTION_ENGINE_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(EXTRACTION_STATUS_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(EXTRACTION_UNIT_ID_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(EXTRACTED_FIELDS_COLUMN);
		fieldTransmogrifier.addAlreadyTransmogrifiedAcceptDupes(INVALID_FIELDS_COLUMN);
		return fieldTransmogrifier;
	}

	/**
	 * Returns the properties value only when it is a JSON object; absent or non-object values give
	 * null.
	 */
	private static JsonObject getPropertiesObject(JsonObject schema) {
		JsonObject properties = asJsonObject(schema.get("properties"));
		if (properties != null) {
			return properties;
		}
		return null;
	}

	private static JsonObject asJsonObject(JsonElement element) {
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	/**
	 * A type array returns its first non-null entry, e.g. ["null","integer"] gives integer; when
	 * there is no usable type, a properties object makes it object, otherwise the result is null.
	 */
	private static String extractJsonSchemaType(JsonObject schema) {
		JsonElement typeElement = schema.get("type");
		if (typeElement != null) {
			if (typeElement.isJsonPrimitive()) {
				return typeElement.getAsString();
			}
			if (typeElement.isJsonArray()) {
				for (JsonElement candidateType: typeElement.getAsJsonArray()) {
					if (candidateType != null && candidateType.isJsonPrimitive()) {
						String typeValue = candidateType.getAsString();
						// A single string type "null" is returned as is and ends up as a STRING
						// column.
						if (!"null".equals(typeValue)) {
							return typeValue;
						}
					}
				}
			}
		}
		if (asJsonObject(schema.get("properties")) != null) {
			return "object";
		}
		return null;
	}

	private static Type mapTypeFromJsonSchema(JsonObject fieldSchema, String extractedType) {
		if ("boolean".equals(extractedType)) {
			return Type.BOOLEAN;
		}
		if ("integer".equals(extractedType)) {
			// JSON integers map to BIGINT and numbers to DOUBLE, so integer values of any width
			// fit in the column.
			return Type.BIGINT;
		}
		if ("number".equals(extractedType)) {
			return Type.DOUBLE;
		}
		if ("string".equals(extractedType)) {
			// Format is consulted only for string types; a non-primitive format is ignored.
			String format = fieldSchema.has("format") && fieldSchema.get("format").isJsonPrimitive() ? fieldSchema.get("format").getAsString() : null;
			if ("date".equals(format)) {
				return Type.DATEONLY;
			}
			if ("date-time".equals(format)) {
				return Type.DATETIMENOTZ;
			}
			return Type.STRING;
		}
		// by default we cannot know the type so just let VLM insert whatever string
		return Type.STRING;
	}

	/**
	 * Whitespace-only input counts as empty; any parse failure is rethrown as
	 * IllegalArgumentException carrying the parser message, or the exception's text when that
	 * message is blank.
	 */
	public static JsonObject toJsonObject(String jsonStr, boolean throwOnDuplicateKeys, boolean throwOnEmptyString) {
		if (StringUtils.isNotBlank(jsonStr)) {
			try {
				if (throwOnDuplicateKeys) {
					JSONObject root = new JSONObject(jsonStr); // checks there are no duplicated keys
					// The org.json object is turned back into a Gson tree through its map form, so
					// both branches return a JsonObject.
					return JSON.gson().toJsonTree(root.toMap()).getAsJsonObject();
				} else {
					// On this path duplicate keys do not raise an error.
					return JSON.parse(jsonStr, JsonObject.class);
				}
			} catch (Exception e) {
				String parseError = StringUtils.defaultIfBlank(e.getMessage(), e.toString());
				throw new IllegalArgumentException("Invalid Json schema: " + parseError, e);
			}
		}
		// With throwOnEmptyString false, a blank schema yields null, which callers must handle.
		if (throwOnEmptyString) {
			throw new IllegalArgumentException("Invalid Json schema: empty schema");
		}
		return null;
	}

	/**
	 * Static so the static schema methods can log; it is initialised with the class, before any of
	 * them run.
	 */
	public static final DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.extract_fields_schema_computer");
}
