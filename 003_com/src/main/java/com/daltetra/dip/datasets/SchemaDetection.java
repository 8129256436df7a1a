package com.daltetra.dip.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.sql.SchemaReader;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Schema detection utils
 */
public class SchemaDetection{
	public enum Mode {
		/** DSS Schema is ignored, new schema is entirely based on the data header */
		DETECTION_PREFER_DATA,
		
		/** Prefer the predefined schema, and check its consistency with data header. For parsetext types the number of columns 
		 *  must be consistent, but column types and names are allowed.  */
		DETECTION_PREFER_USER_AND_WARN,
		
		/** Prefer the predefined schema, and check its consistency with data header. For parsetext types, the number of columns 
		 *  must be consistent and the column names too. Only the type is allowed to change. */
		CONSISTENCY_CHECK,
		
		/** Prefer the predefined schema, but still detect column names and compare them with the predefined ones */
		DETECTION_ONLY_TYPES
	};
	
	public enum SchemaHandlingType {
		/** The type of each column is known (such as SQL), then just report any type incompatibility */
		FIXED_TYPE_AND_SCHEMA,
		/** The number of columns is fixes such parsetext but not the type/name of file header */
		TEXT_POSITION_BASED_FIXED_COLUMNS,
		/** The number columns changes, but the remaining are at the same place  */
		TEXT_POSITION_BASED_VARIABLE_COLUMNS, 
		/** The column schema is simply a set of name => position mapping (ex : avro, parquet...) */
		NAME_BASED_VARIABLE_COLUMNS
	}
	
	public enum WarningLevel {
		INFO, WARN, FATAL
	}
	
	public static class SchemaDetectionResult {
		public Mode usedMode;
		public SchemaHandlingType type;
		
		public Schema newSchema;
		public Schema detectedSchema;
		public WarningLevel warningLevel;
		
		public boolean needsCommentSynchronization;
		
		/**
		 * Only ever raises the level, so the most severe warning seen is kept. The order comes
		 * from the declaration order of WarningLevel (INFO < WARN < FATAL), so reordering those
		 * constants changes the result.
		 */
		public void setWarningLevel(WarningLevel lvl) {
			if (warningLevel == null || lvl.compareTo(warningLevel) > 0) warningLevel = lvl;
		}
		
		public List<String> detectedButNotInSchema = new ArrayList<>();
		public List<String> inSchemaButNotDetected = new ArrayList<>();
		public List<String> textReasons = new ArrayList<>();

		public boolean makesSenseToInferStorageTypes = false;
	}
	
	/**
	 * Copies customFields onto the detected columns, matching by column name rather than position.
	 * A detected column with no match in the current schema ends up with null customFields. If the
	 * current schema repeats a name, the last column with that name wins.
	 */
	public static void addCustomFieldsToDetectedSchema(Schema currentSchema, Schema detectedSchema){
		if(detectedSchema==null || currentSchema==null){
		    return;
		}
		
		Map<String, JsonObject> currentSchemaCustomFieldsMap = new HashMap<>();
		for (SchemaColumn sc: currentSchema.getColumns()){
			if(sc.customFields!=null){
				currentSchemaCustomFieldsMap.put(sc.getName(), sc.customFields);
				
			}
		}
		
		for (SchemaColumn sc: detectedSchema.getColumns()){
	        sc.customFields = currentSchemaCustomFieldsMap.get(sc.getName());
		}
	}
	
	/**
	 * Flags comments only when both schemas have the same number of columns and the names match
	 * position by position. Names are compared ignoring case, and a null name counts as "". Any
	 * mismatch logs a warning and leaves ret untouched.
	 */
	public static void updateDetectionResultWithCommentCheck(SchemaDetectionResult ret, Schema currentSchema, Schema detectedSchema){
		if(detectedSchema==null || currentSchema==null || detectedSchema.getColumns().size()!=currentSchema.getColumns().size()){
		    logger.warn("comment consistency check failed: detectedSchema and currentSchema are inconsistent");
		    return;
		}
		
		for(int i=0; i<currentSchema.getColumns().size(); i++){
			String dbColumnName = StringUtils.defaultString(currentSchema.getColumns().get(i).getName());
			String dssColumnName = StringUtils.defaultString(detectedSchema.getColumns().get(i).getName());		
			
			if(!dbColumnName.equalsIgnoreCase(dssColumnName)){
				logger.warn("comment consistency check failed: detectedSchema and currentSchema are inconsistent");
				return;
			}
		}
		
		
		for(int i=0; i<currentSchema.getColumns().size(); i++){
			// The detected side is reported as "table metadata" and the current side as "dss
			// schema". A null comment and an empty comment are treated as equal.
			String dbColumnComment = StringUtils.defaultString(detectedSchema.getColumns().get(i).comment);
			String dssColumnComment = StringUtils.defaultString(currentSchema.getColumns().get(i).comment);
			if(!dbColumnComment.equals(dssColumnComment)){
				String warningString = String.format("%s column: '%s' in %s, '%s' in %s",
						detectedSchema.getColumns().get(i).getName(), 
						dbColumnComment, 
						"table metadata", 
						dssColumnComment,
						"dss schema");
				
				ret.textReasons.add(warningString);
				ret.needsCommentSynchronization =true;
				ret.setWarningLevel(WarningLevel.WARN);
				logger.warn("Column descriptions do not match between DSS schema and table metadata: "+ warningString);
			}
		}	
		
		
	}
	
	/** @return a SchemaDetectionResult indicating if two schema are compatible or not */
	public static SchemaDetectionResult handleDetectionResult(SchemaHandlingType type, Schema currentDatasetSchema, Mode mode, ColumnFactory detected, Dataset dataset){
		// Only the column names are known here, so every column is typed STRING.
		Schema detectedSchema = new Schema();
		for (Column col : detected.columns()) {
			detectedSchema.addColumn(col.getName(), Type.STRING);
		}
		return handleDetectionResult(type, currentDatasetSchema, mode, detectedSchema, dataset);
	}
	
	public static SchemaDetectionResult handleDetectionResult(SchemaHandlingType type, Schema currentDatasetSchema, Mode mode, Schema detected, Dataset dataset){
		return handleDetectionResult(type, currentDatasetSchema, mode, detected, true, dataset);
	}
	
	public static SchemaDetectionResult handleDetectionResult(SchemaHandlingType type, Schema currentDatasetSchema, Mode mode, Schema detected, boolean keepDssColumnComments, Dataset dataset){
		logger.infoV("Schema detection type=%s mode=%s currentColumns=%d detectedColumns=%d", 
				type, mode, currentDatasetSchema == null ? -1 : currentDatasetSchema.getColumns().size(), detected == null ? -1 : detected.getColumns().size());
		
		SchemaDetectionResult ret = new SchemaDetectionResult();
		ret.usedMode = mode;
		ret.type = type;
		
		// With nothing detected, the result is a copy of the current schema and detectedSchema
		// stays null.
		if (detected == null || detected.getColumns().size() == 0) {
			ret.newSchema = new Schema(currentDatasetSchema); // We didn't get any detected schema, just keep the current one
			return ret;
		}
		
		
		Schema detectedSchema = new Schema();
		// Comments and customFields are carried over by index, not by name. A renamed column at
		// the same position therefore keeps the old column's comment. Detected columns beyond the
		// current column count get nothing.
		for (int i=0; i<detected.getColumns().size(); i++) {
			SchemaColumn newCol = new SchemaColumn(detected.getColumns().get(i));
			if (currentDatasetSchema != null && currentDatasetSchema.getColumns().size()>i){
				if(keepDssColumnComments) {
					newCol.comment = currentDatasetSchema.getColumns().get(i).comment;
				}
				newCol.customFields = JSON.deepCopy(currentDatasetSchema.getColumns().get(i).customFields);
			}
			detectedSchema.addColumn(newCol);
		}
		ret.detectedSchema = new Schema(detectedSchema);
		
        
        // Don't have an user set schema ?
        if (currentDatasetSchema == null || currentDatasetSchema.getColumns().size() == 0) {
        	// Nothing was merged because there are no current columns, so the raw detected schema
        	// is used.
        	ret.newSchema = new Schema(detected);
        	return ret;
        }
        
        switch (mode) {
        case DETECTION_PREFER_DATA:
        	// newSchema and detectedSchema are the same object here, so changing one changes the
        	// other.
        	ret.newSchema = ret.detectedSchema;
            break;
            
        case CONSISTENCY_CHECK:
        case DETECTION_PREFER_USER_AND_WARN:
        case DETECTION_ONLY_TYPES:
        	 // We must compare the detected schema with the one previously set by the user
        	boolean incompatible = false;
            
			ret.newSchema = new Schema(currentDatasetSchema);
        	
        	Map<String, SchemaColumn> currentColumns = new HashMap<>();
        	Map<String, SchemaColumn> detectedColumns = new HashMap<>();
        	// Keyed by name. With duplicate names, only the last column for each name stays in the
        	// map.
        	for (SchemaColumn col: currentDatasetSchema.getColumns()) currentColumns.put(col.getName(), col);
        	for (SchemaColumn col: detected.getColumns()) detectedColumns.put(col.getName(), col);
        	
        	switch (type) {
        	case FIXED_TYPE_AND_SCHEMA: /* we only check the ability to store the data */
        		try {
        			// isSchemaCompatible signals incompatibility by throwing
        			// IllegalArgumentException. That is the only way this branch marks the schemas
        			// incompatible.
        			boolean stringSizeChangeAsIncompatibility = SchemaComparator.isStringSizeChangeAsIncompatibility(dataset);
					SchemaReader.isSchemaCompatible(detected, currentDatasetSchema, "data", "schema", true, stringSizeChangeAsIncompatibility);
				} catch (IllegalArgumentException e) {
					ret.setWarningLevel(WarningLevel.FATAL);
					ret.textReasons.add(e.getMessage());
					incompatible = true;
				}
        		
        		break;
        	// Name-based formats only report differences at INFO level and never set incompatible,
        	// so the user's schema is kept as is.
        	case NAME_BASED_VARIABLE_COLUMNS:
        		for (Map.Entry<String,SchemaColumn> curEntry: currentColumns.entrySet()) {
        			if (detectedColumns.get(curEntry.getKey()) == null) {
        				ret.setWarningLevel(WarningLevel.INFO);
        				ret.inSchemaButNotDetected.add(curEntry.getKey());
        			}
        		}

            	for (Map.Entry<String,SchemaColumn> detectedEntry: detectedColumns.entrySet()) {
                	SchemaColumn schemaCol = currentColumns.get(detectedEntry.getKey());
                	if (schemaCol == null) {
        				ret.setWarningLevel(WarningLevel.INFO);
            			ret.detectedButNotInSchema.add(detectedEntry.getKey());        			
            		}
    			}
            	break;
            // parsetext datasets
        	case TEXT_POSITION_BASED_FIXED_COLUMNS:
        	case TEXT_POSITION_BASED_VARIABLE_COLUMNS:
        		if (detected.getColumns().size() != currentDatasetSchema.getColumns().size()) {
    				incompatible = true;
    				ret.setWarningLevel(WarningLevel.WARN);
    				ret.textReasons.add(String.format("Mismatch in number of columns: %d in schema, %d detected in data", currentDatasetSchema.getColumns().size(), detected.getColumns().size()));
    			} else {
    				// The order check runs only when both schemas hold the same set of names. With
    				// the same count but different names, nothing is reported here. Only the first
    				// misplaced column is reported, with a 1-based position, e.g. position 3 for
    				// index 2.
    				if(currentColumns.keySet().equals(detectedColumns.keySet())){
    					for (int i=0; i<detected.getColumns().size(); i++) {
        					String schemaColumnName = currentDatasetSchema.getColumns().get(i).getName();
        					String detectedColumnName = detected.getColumns().get(i).getName();
        					if (!StringUtils.equals(schemaColumnName, detectedColumnName)) {
        						incompatible = true;
        						ret.setWarningLevel(WarningLevel.WARN);
        	    				ret.textReasons.add(String.format("Mismatch in column order at position %d: '%s' in schema, '%s' detected in data", i + 1, schemaColumnName, detectedColumnName));
            					break;
        					}
    					}
    				}	
    			}
        		break;
        	}
        	
        	// Detected types replace the user's types position by position only when no
        	// incompatibility was found and the column counts match. Otherwise the user's types
        	// are kept and a WARN is added.
        	if (mode == Mode.DETECTION_ONLY_TYPES) {
        		if (incompatible || currentDatasetSchema.getColumns().size() != detected.getColumns().size()) {
        			// dropping detected types if the schemas are incompatible upon column count change
        			ret.setWarningLevel(WarningLevel.WARN);
        			ret.textReasons.add(String.format((incompatible ? "Compatibility warnings during inference" : "Column count changed") + ". Ignoring detected types."));
        		} else {
					for (int i=0; i<detected.getColumns().size(); i++) {
						ret.newSchema.getColumns().get(i).setType(detected.getColumns().get(i).getType());
					}
        		}
			}
        	
        	
        	break;
        }
        
        return ret;
    }

	/**
	 * Builds one column per sample column, in order. Null values are skipped. A column whose
	 * values are all null becomes STRING. Otherwise the column gets the first type in
	 * best-to-worst order that every non-null value can still be stored as. If no type in that
	 * list remains storable, the column is not added.
	 */
	public static Schema buildDetectedSchemaWithStorageTypesInference(MemTable sampleMT) {
		Schema detectedSchema = new Schema(); // New schema from the new stuff we have parsed
		
		for (Column col: sampleMT.columns()) {
			ColumnStorageTypeInferer storageTypeInferer = new ColumnStorageTypeInferer();
			int nbNotEmpty = 0;
			for (MemRow row: sampleMT.rows) {
				String val = row.get(col);
				if (val == null) continue;
				nbNotEmpty++;
				storageTypeInferer.invalidateStorageTypes(val);
			}

			if (nbNotEmpty == 0) {
				detectedSchema.addColumn(col.getName(), Type.STRING);
			} else {
				Type[] fromBestToWorst = ColumnStorageTypeInferer.getFromBestToWorst();
				EnumSet<Type> stillStorable = storageTypeInferer.getStillStorable();
				for (Type t: fromBestToWorst) {
					if (stillStorable.contains(t)) {
						detectedSchema.addColumn(col.getName(), t);
						break;
					}
				}
			}
		}
		return detectedSchema;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.schema");
}
