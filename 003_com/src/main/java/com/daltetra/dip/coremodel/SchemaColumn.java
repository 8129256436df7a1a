/*
 * Describes one schema column, which may nest others: an object holds a list of field columns, an
 * array one content column and a map one key and one value column. The type is kept as a string
 * and turned into a Type on demand, with the result cached until setType or withType clears it.
 * The copy constructor and getFixedUp walk the nested tree recursively, and getFixedUp also
 * repairs it: unknown types become STRING, missing nested columns are filled in and object field
 * names are rewritten. ADAPTER reads and writes the same tree as JSON through Gson's streaming
 * API, recursing into nested columns.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.GsonTypeAdapterUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.beans.Transient;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds information about a column. Can be used to represent especially complex nested columns
 */
public class SchemaColumn implements Serializable{
	private static final long serialVersionUID = -1L;

	/**
	 * The "ORIGINAL_TYPE_*" constants are values for originalType, used to
	 * disambiguate between columns that share the same Type.
	 */
	public static final String ORIGINAL_TYPE_DAY_DATE = "date_day";
	public static final String ORIGINAL_TYPE_TIMESTAMP_MILLI = "date_milli";
	public static final String ORIGINAL_TYPE_DECIMAL = "decimal";

	protected String name;
	protected String type;

	/**
	 * Cache of the Type parsed from the type string, filled by getType. It is transient, so Java
	 * serialization skips it and getType rebuilds it from type. Every setter of type resets it to
	 * null so a stale value is never returned.
	 */
	private transient Type otype;

	public String comment;

	/**
	 * An optional marker to specify how to parse this schemacolumn.
	 * see {@value #ORIGINAL_TYPE_DAY_DATE}, {@value #ORIGINAL_TYPE_TIMESTAMP_MILLI}, {@value #ORIGINAL_TYPE_DECIMAL}
	 */
	public String originalType;

	/**
	 * An optional string giving the original SQL type
	 */
	public String originalSQLType;

	public JsonObject customFields;
	private String meaning;
	public String downcastedToStringFromMeaning;

	public SchemaColumn(){
	}

	/**
	 * setType returns early on a null Type, so passing null leaves type unset.
	 */
	public SchemaColumn(String name, Type type){
		this.name = name;
		this.setType(type);
	}

	public SchemaColumn(String name, Type type, int maxLength){
		this.name = name;
		this.setType(type);
		this.maxLength = maxLength;
	}

	/**
	 * Deep copy: customFields is duplicated with JSON.deepCopy and each nested column goes through
	 * this constructor recursively, so changes to the copy's tree never reach other. The type is
	 * passed through getType and setType, so the copy stores the resolved Type's name rather than
	 * the raw string.
	 */
	public SchemaColumn(SchemaColumn other){
		this.name = other.getName();
		this.setType(other.getType());
		this.comment = other.comment;
		this.meaning = other.meaning;
		this.maxLength = other.maxLength;
		this.timestampNoTzAsDate = other.timestampNoTzAsDate;
		this.originalType = other.originalType;
		this.originalSQLType = other.originalSQLType;
		if(other.customFields != null){
			this.customFields = (JsonObject)JSON.deepCopy(other.customFields);
		}
		if(other.objectFields != null){
			objectFields = new ArrayList<SchemaColumn>();
			for(SchemaColumn otherField : other.objectFields){
				objectFields.add(new SchemaColumn(otherField));
			}
		}

		if(other.arrayContent != null){
			arrayContent = new SchemaColumn(other.arrayContent);
		}

		if(other.mapKeys != null){
			mapKeys = new SchemaColumn(other.mapKeys);
		}

		if(other.mapValues != null){
			mapValues = new SchemaColumn(other.mapValues);
		}

	}

	/**
	 * Overwrites a field only when the argument has it set, so nulls in columnInRecipe keep this
	 * column's values. customFields is deep-copied, but nested columns are shared by reference
	 * with columnInRecipe.
	 */
	public void updateColumnContentIfNotNull(SchemaColumn columnInRecipe) {
		if(columnInRecipe.getMeaning() != null)
			setMeaning(columnInRecipe.getMeaning());
		if(columnInRecipe.comment != null)
			this.comment = columnInRecipe.comment;
		if(columnInRecipe.customFields != null)
			this.customFields = (JsonObject)JSON.deepCopy(columnInRecipe.customFields);
		if(columnInRecipe.objectFields != null)
			this.objectFields = columnInRecipe.objectFields;
		if(columnInRecipe.arrayContent != null){
			this.arrayContent =columnInRecipe.arrayContent;
		}
		if(columnInRecipe.mapKeys != null)
			this.mapKeys = columnInRecipe.mapKeys;
		if(columnInRecipe.mapValues != null)
			this.mapValues = columnInRecipe.mapValues;
	}

	/**
	 * Uses the deep copy constructor, so renaming the copy leaves typeSrc untouched.
	 */
	public static SchemaColumn copyWithNewName(String name, SchemaColumn typeSrc) {
		SchemaColumn copied =  new SchemaColumn(typeSrc);
		copied.name=name;
		return copied;
	}

	public boolean timestampNoTzAsDate = false;

	/**
	 * A negative maxLength means no limit was given; ADAPTER.write omits the field in that case.
	 */
	public static final int MAX_LENGTH_DEFAULT = -1;

	public int maxLength = MAX_LENGTH_DEFAULT; // used by STRING
	public List<SchemaColumn> objectFields; // used by OBJECT
	public SchemaColumn arrayContent; // used by ARRAY
	public SchemaColumn mapKeys; // used by MAP
	public SchemaColumn mapValues; // used by MAP

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public SchemaColumn withMaxLength(int maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public SchemaColumn withOriginalType(String originalType) {
		this.originalType = originalType;
		return this;
	}

	/**
	 * Prefix match, so hasOriginalType("date") is true for both "date_day" and "date_milli".
	 */
	public boolean hasOriginalType(String type) {
		return originalType != null && originalType.startsWith(type);
	}

	public SchemaColumn withOriginalSQLType(String originalSQLType) {
		this.originalSQLType = originalSQLType;
		return this;
	}

	/**
	 * Assigns directly instead of going through setMeaning, so its non-empty assertion is not
	 * applied here.
	 */
	public SchemaColumn withForcedMeaning(String meaning) {
		this.meaning = meaning;
		return this;
	}

	public SchemaColumn withTimestampNoTzAsDate(boolean timestampNoTzAsDate) {
		this.timestampNoTzAsDate = timestampNoTzAsDate;
		return this;
	}

	/**
	 * Lowercases the stored string before calling Type.forName and caches the result in otype.
	 */
	@Transient
	public Type getType(){
		if(otype == null){
			otype = Type.forName(type.toLowerCase());
		}
		return otype;
	}

	public String getTypeString() {
		return type;
	}

	/**
	 * Stores type.toString(), whereas setType stores type.getName(); both clear the cache.
	 */
	public SchemaColumn withType(Type type) {
		this.type = type.toString();
		this.otype = null;
		return this;
	}

	public void setType(Type type){
		if(type == null)
			return;
		this.type = type.getName();
		this.otype = null;
	}

	public String getMeaning() {
		return meaning;
	}


	public void setMeaning(String meaning) {
		// Rejects an empty meaning, but only when the JVM runs with assertions enabled.
		assert (meaning == null || meaning.length() > 0);
		this.meaning = meaning;
	}

	public SchemaColumn withComment(String comment) {
		this.comment = comment;
		return this;
	}

	public SchemaColumn withCustomFields(JsonObject customFields) {
		this.customFields = customFields;
		return this;
	}

	/**
	 * Helper: build a map column, with no associated maxLength for keys and values
	 */
	public static SchemaColumn simpleMap(String name, Type keyType, Type valueType) {
		SchemaColumn sc  = new SchemaColumn();
		sc.setName(name);
		sc.setType(Type.MAP);
		// Nested key and value columns get empty names because only their type matters.
		sc.mapKeys = new SchemaColumn("", keyType);
		sc.mapValues = new SchemaColumn("", valueType);
		return sc;
	}

	/**
	 * Helper: build a map column, with associated maxLength for keys and values
	 */
	public static SchemaColumn simpleMap(String name, Type keyType, int keyMaxLength, Type valueType, int valueMaxLength) {
		SchemaColumn sc  = new SchemaColumn();
		sc.setName(name);
		sc.setType(Type.MAP);
		sc.mapKeys = new SchemaColumn("", keyType, keyMaxLength);
		sc.mapValues = new SchemaColumn("", valueType, valueMaxLength);
		return sc;
	}

	/**
	 * Helper: build an array column, with no maxLength for values
	 */
	public static SchemaColumn simpleArray(String name, Type contentType) {
		SchemaColumn sc  = new SchemaColumn();
		sc.setName(name);
		sc.setType(Type.ARRAY);
		sc.arrayContent = new SchemaColumn("", contentType);
		return sc;
	}

	/**
	 * Helper: build an array column, with maxLength for values
	 */
	public static SchemaColumn simpleArray(String name, Type contentType, int maxLength) {
		SchemaColumn sc  = new SchemaColumn();
		sc.setName(name);
		sc.setType(Type.ARRAY);
		sc.arrayContent = new SchemaColumn("", contentType, maxLength);
		return sc;
	}

	/**
	 * Builds a repaired copy and leaves this column unchanged. Nested columns are fixed up
	 * recursively, so the whole returned tree is normalized.
	 */
	public SchemaColumn getFixedUp(){
		SchemaColumn sc = new SchemaColumn();
		sc.name = name;
		sc.timestampNoTzAsDate = this.timestampNoTzAsDate;
		sc.comment = this.comment;
		if(customFields != null){
			sc.customFields = (JsonObject)JSON.deepCopy(customFields);
		}
		sc.meaning = this.meaning;
		sc.maxLength = this.maxLength;
		sc.originalType = this.originalType;
		sc.originalSQLType = this.originalSQLType;
		boolean notFound = true;

		// Compares the raw type string case-sensitively with each Type's name. A null string, or
		// one that differs in case from every name, matches nothing and falls through to STRING,
		// even though getType would lowercase it first.
		for(Type t : Type.values()){
			if(StringUtils.equals(t.getName(), this.type)){
				sc.setType(t);
				notFound = false;
			}
		}
		if (notFound) {
			sc.setType(Type.STRING);
		}

		switch(sc.getType()) {
		case MAP:
			// A map with no key or value column gets an unnamed STRING column in its place; the
			// same holds for arrays below.
			if(mapKeys == null) {
				sc.mapKeys = new SchemaColumn(null, Type.STRING);
			} else {
				sc.mapKeys = mapKeys.getFixedUp();
			}
			if(mapValues == null) {
				sc.mapValues = new SchemaColumn(null, Type.STRING);
			} else {
				sc.mapValues = mapValues.getFixedUp();
			}
			break;

		case OBJECT:
			// For OBJECT the list is always created, even when empty, and null entries in the
			// source list are dropped.
			sc.objectFields = new ArrayList<SchemaColumn>();
			if(objectFields != null){
				for(SchemaColumn field : this.objectFields){
					if(field != null){
						SchemaColumn fixed = field.getFixedUp();
						sc.objectFields.add(fixed);
					}
				}
			}

			// The same transmogrifier instance handles both renaming passes below.
			StringTransmogrifier transmogrifier = new StringTransmogrifier();

			for(SchemaColumn field: sc.objectFields){
				if(!StringUtils.isBlank(field.name)){
					field.name = transmogrifier.transmogrify(field.name);
				}
			}
			// Blank names are filled only after the others have been transformed, using the
			// position in the filtered list. For example, if the source list is [a, null, blank],
			// the blank field has index 1 and gets transmogrify("field_1").
			for(int i=0; i < sc.objectFields.size(); i++){
				SchemaColumn field = sc.objectFields.get(i);
				if(StringUtils.isBlank(field.name)){
					field.name = transmogrifier.transmogrify("field_"+i);
				}
			}
			break;

		case ARRAY:
			if(this.arrayContent == null){
				sc.arrayContent = new SchemaColumn(null, Type.STRING);
			} else {
				sc.arrayContent = this.arrayContent.getFixedUp();
			}
			break;

		default:
			break;
		}


		return sc;
	}

	/**
	 * Reads and writes one column as a JSON object, calling itself for objectFields entries,
	 * arrayContent, mapKeys and mapValues.
	 */
	public static final TypeAdapter<SchemaColumn> ADAPTER = new TypeAdapter<SchemaColumn>() {

		@Override
		public SchemaColumn read(JsonReader in) throws IOException {
			SchemaColumn ft = new SchemaColumn();
			in.beginObject();
            while(in.hasNext()){
                // Keys that are not recognized are skipped. For fields guarded by
                // nextTokenIsNotNull, a JSON null leaves the default value in place.
                switch(in.nextName()){
                case "name": ft.name = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "type": ft.type = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "comment": ft.comment = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "customFields":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		// Gson parses the nested object from the same reader, which then points to
                		// the next key.
                		ft.customFields =  JSON.gson().fromJson(in, JsonObject.class);
                	}break;
                case "originalType": ft.originalType = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "originalSQLType": ft.originalSQLType = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "meaning": ft.meaning = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "downcastedToStringFromMeaning": ft.downcastedToStringFromMeaning = GsonTypeAdapterUtils.nullSafeNextString(in); break;
                case "timestampNoTzAsDate":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.timestampNoTzAsDate = in.nextBoolean();
                	}break;
                case "maxLength":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.maxLength = in.nextInt();
                	}break;
                case "objectFields":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.objectFields = new ArrayList<SchemaColumn>();
    					in.beginArray();
    					while(in.hasNext()){
    						// Each array element is read as a full column by a recursive call.
    						ft.objectFields.add(read(in));
    					}
    					in.endArray();
                	}break;

                case "arrayContent":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.arrayContent = read(in);
                	}break;

                case "mapKeys":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.mapKeys = read(in);
                	}break;

                case "mapValues":
                	if(GsonTypeAdapterUtils.nextTokenIsNotNull(in)){
                		ft.mapValues = read(in);
                	}break;
                default:
                	in.skipValue();
                }
            }
            in.endObject();
            return ft;
		}

		@Override
		public void write(JsonWriter out, SchemaColumn cl) throws IOException {
			    if(cl == null){
			    	out.nullValue();
			    	return;
			    }
	            out.beginObject();
	            // The column's own fields are written with an empty indent. The indent is set back
	            // to two spaces before the objectFields elements and again after endObject, so a
	            // nested write resets it on return.
	            out.setIndent("");

	            out.name("name").value(cl.name);
	            out.name("type").value(cl.type);
	            if(cl.comment != null)
	            	out.name("comment").value(cl.comment);
	            if(cl.customFields != null) {
	            	out.name("customFields");
	            	JSON.gson().toJson(cl.customFields, out);
	            }
				if(cl.originalType != null){
					out.name("originalType").value(cl.originalType);
				}
				if(cl.originalSQLType != null){
					out.name("originalSQLType").value(cl.originalSQLType);
				}
				if(cl.meaning != null){
					out.name("meaning").value(cl.meaning);
				}
				if(cl.downcastedToStringFromMeaning != null){
					out.name("downcastedToStringFromMeaning").value(cl.downcastedToStringFromMeaning);
				}
				// Only true is written; a missing key reads back as the default false.
				if(cl.timestampNoTzAsDate) {
					out.name("timestampNoTzAsDate").value(cl.timestampNoTzAsDate);
				}
				// A negative maxLength is omitted, so any negative value, such as -5, reads back
				// as MAX_LENGTH_DEFAULT (-1).
				if(cl.maxLength >= 0) {
					out.name("maxLength").value(cl.maxLength);
				}

				if(cl.objectFields != null){
					out.name("objectFields");
					out.beginArray();
					out.setIndent("  ");
					for(SchemaColumn cl2 : cl.objectFields){
						write(out, cl2);
					}
					out.endArray();
				}

				if(cl.arrayContent != null){
					out.name("arrayContent");
					write(out, cl.arrayContent);

				}
				if(cl.mapKeys != null){
					out.name("mapKeys");
					write(out, cl.mapKeys);
				}
				if(cl.mapValues != null){
					out.name("mapValues");
					write(out, cl.mapValues);
				}
				out.endObject();
				out.setIndent("  ");
		}
	};

	/**
	 * Shows only name, type and originalType; nested columns are not printed.
	 */
	@Override
	public String toString() {
		return "Column {" +
				"name='" + name + '\'' +
				", type='" + type + '\'' +
				", originalType='" + originalType + '\'' +
				'}';
	}
}
