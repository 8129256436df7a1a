/*
 * Converts schemas between DSS and Avro in both directions. From DSS to Avro, convertType maps
 * each column recursively and wraps every record field, map value and HIVE array element in a
 * null-first union through makeNullable. Records get numbered names from uniqueId, so each static
 * entry point uses a fresh instance. From Avro to DSS, convertType(Schema, typeStack) goes down
 * through doConvertType and the build methods, refuses recursive types, and merges the branches of
 * a union into one DSS type with TypeCoercer. The static union helpers are what AvroRowConverter
 * uses to choose branches while writing.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalType;
import org.apache.avro.Schema;

public class SchemaConverter {
	
	/**
	 * The flavor only changes array elements: HIVE makes them nullable, and PIG keeps them as
	 * plain records.
	 */
	public enum AvroFlavor {
		PIG, HIVE
	}
	
	/**
	 * Logical type names are attached when writing and compared case-insensitively when reading.
	 */
	public static final String LOGICAL_TIMESTAMP_MILLIS = "timestamp-millis";
	public static final String LOGICAL_TIMESTAMP_MICROS = "timestamp-micros";
	public static final String LOGICAL_DATE = "date";
	public static final String LOGICAL_LOCAL_TIMESTAMP_MILLIS = "local-timestamp-millis";
	public static final String LOGICAL_LOCAL_TIMESTAMP_MICROS = "local-timestamp-micros";
	
	public static Schema convertSchema(com.daltetra.dip.coremodel.Schema dssSchema) {
		return convertSchema(dssSchema, AvroFlavor.HIVE); // non-PIG
	}
	
	public static Schema convertSchema(com.daltetra.dip.coremodel.Schema dssSchema, AvroFlavor flavor) {
		// A new instance per call restarts record numbering at dku_record_0.
		return new SchemaConverter().convertSchemaImpl(dssSchema, flavor);
	}
	
	public static com.daltetra.dip.coremodel.Schema convertSchema(Schema avroSchema) {
		return new SchemaConverter().convertSchemaImpl(avroSchema);
	}
	
	/**
	 * Only two-branch unions with exactly one null branch are accepted. ["null","string"] gives
	 * string, while ["int","string"] and ["null","null"] throw.
	 */
	public static Schema getNullableTypeFromUnion(Schema unionType) {
		if (unionType.getType() != Schema.Type.UNION) {
			throw new RuntimeException("Must be UNION");
		}
		List<Schema> unionTypes = unionType.getTypes();
		if (unionTypes.size() == 2) {
			Schema type1 = unionTypes.get(0);
			Schema type2 = unionTypes.get(1);
			if (type1.getType() == Schema.Type.NULL && type2.getType() != Schema.Type.NULL) {
				return type2;
			} else if (type2.getType() == Schema.Type.NULL && type1.getType() != Schema.Type.NULL){
				return type1;
			}
		}
		throw new RuntimeException("Avro UNION types are not supported : " + unionType);
	}
	
	/**
	 * Returns the position of the first null branch, which is 0 for unions built by makeNullable.
	 */
	public static int getNullIndexInUnion(Schema unionType) {
		if (unionType.getType() != Schema.Type.UNION) {
			throw new RuntimeException("Must be UNION");
		}
		List<Schema> types = unionType.getTypes();
		for (int i = 0; i < types.size(); i++) {
			if (types.get(i).getType() == Schema.Type.NULL) {
				return i;
			}
		}
		throw new RuntimeException("This is not a nullable type");
	}

	/**
	 * Used only to name generated records, which must be unique within one Avro schema.
	 */
	private int uniqueId = 0;
	
	private com.daltetra.dip.coremodel.Schema convertSchemaImpl(Schema avroSchema) {
		com.daltetra.dip.coremodel.Schema schema = new com.daltetra.dip.coremodel.Schema();
		if (avroSchema.getType() != Schema.Type.RECORD) {
			throw new RuntimeException("Root schema must be a record");
		}
		// Holds the types on the current descent path and is used to detect recursion.
		Set<Schema> typeStack = Sets.newHashSet();
		for (Schema.Field field : avroSchema.getFields()) {
			schema.addColumn(convertField(field, typeStack));
		}
		return schema;
	}
	
	private Schema convertSchemaImpl(com.daltetra.dip.coremodel.Schema dssSchema, AvroFlavor flavor) {
		// The DSS columns are wrapped in an OBJECT column so the root comes out as a record.
		SchemaColumn fake = newSchemaColumn(Type.OBJECT);
		fake.objectFields = dssSchema.getColumns();
		return convertType(fake, flavor);
	}
	
	private Schema makeNullable(Schema initialAvroType) {
		List<Schema> types = new ArrayList<Schema>();
		// Putting null first lets the null default given in convertObject be valid, because an
		// Avro union default must match its first branch.
		types.add(Schema.create(Schema.Type.NULL));
		types.add(initialAvroType);
		return Schema.createUnion(types);
	}
	
	private Schema convertArray(SchemaColumn fake, AvroFlavor flavor) {
		switch (flavor) {
		case HIVE:
			return Schema.createArray(makeNullable(convertType(fake.arrayContent, flavor)));
		case PIG:
			// Pig reads arrays as bags of tuples, so the element must be a record and is not
			// wrapped in a union.
			if (fake.arrayContent.getType() != Type.OBJECT) {
				throw new RuntimeException("Pig only supports array of objects in Avro (bag of tuples)");
			}
			return Schema.createArray(convertType(fake.arrayContent, flavor));
		default:
			throw new RuntimeException("Unsupported Avro flavor");
		}
	}
	
	private Schema convertType(SchemaColumn sc, AvroFlavor flavor) {
		switch (sc.getType()) {
		case TINYINT: return Schema.create(Schema.Type.INT);
		case SMALLINT: return Schema.create(Schema.Type.INT);
		case INT: return Schema.create(Schema.Type.INT);
		case BIGINT: return Schema.create(Schema.Type.LONG);
		case FLOAT: return Schema.create(Schema.Type.FLOAT);
		case DOUBLE: return Schema.create(Schema.Type.DOUBLE);
		case BOOLEAN: return Schema.create(Schema.Type.BOOLEAN);
		case STRING: return Schema.create(Schema.Type.STRING);
		// Date-like DSS types become logical types on LONG or INT. doConvertType maps those same
		// logical types back to the same DSS types.
		case DATE: return new LogicalType(LOGICAL_TIMESTAMP_MILLIS).addToSchema(Schema.create(Schema.Type.LONG));
		case DATEONLY: return new LogicalType(LOGICAL_DATE).addToSchema(Schema.create(Schema.Type.INT));
		case DATETIMENOTZ: return new LogicalType(LOGICAL_LOCAL_TIMESTAMP_MILLIS).addToSchema(Schema.create(Schema.Type.LONG));
		case ARRAY:
			return convertArray(sc, flavor);
		case MAP:
			return convertMap(sc, flavor);
		case OBJECT:
			return convertObject(sc, flavor);
		default:
			throw new RuntimeException("DSS type " + sc.getType() + " isn't supported by Avro");
		}
	}
	
	private Schema convertObject(SchemaColumn fake, AvroFlavor flavor) {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (SchemaColumn sc : fake.objectFields) {
			Schema converted = makeNullable(convertType(sc, flavor));
			// Every field defaults to null, so data without the field can still be read.
			Schema.Field field = new Schema.Field(sc.getName(), converted, null, JsonProperties.NULL_VALUE);
			fields.add(field);
		}
		Schema root = Schema.createRecord("dku_record_" + (uniqueId++), "", "com.daltetra.dss", false);
		root.setFields(fields);
		return root;
	}
	
	private Schema convertMap(SchemaColumn sc, AvroFlavor flavor) {
		// Avro maps only allow string keys.
		if (sc.mapKeys.getType() != Type.STRING) {
			throw new RuntimeException("Map keys must be string in Avro");
		}
		return Schema.createMap(makeNullable(convertType(sc.mapValues, flavor)));
	}
	
	/**
	 * Each constant's parent is a wider type, and STRING is the root. coerce returns the nearest
	 * common ancestor of two types. Types with no constant, such as DATEONLY, make get throw.
	 */
	public enum TypeCoercer {
	    STRING(null, Type.STRING),
	    OBJECT(STRING, Type.OBJECT),
	    MAP(STRING, Type.MAP),
	    ARRAY(STRING, Type.ARRAY),
	    DATE(STRING, Type.DATE),
	    DOUBLE(STRING, Type.DOUBLE),
		FLOAT(DOUBLE, Type.FLOAT),
		BIGINT(DOUBLE, Type.BIGINT),
		INT(BIGINT, Type.INT),
		SMALLINT(INT, Type.SMALLINT),
		TINYINT(SMALLINT, Type.TINYINT),
		BOOLEAN(TINYINT, Type.BOOLEAN);
		
		private TypeCoercer(TypeCoercer parent, Type dssType) {
			this.parent = parent;
			this.dssType = dssType;
			// A parent must be declared before its child, so its level is already set when the
			// child is built.
			this.level = parent != null ? (parent.level + 1) : 0;
		}
		
		private static TypeCoercer get(Type dssType) {
			TypeCoercer tc = mapping.get(dssType);
			if (tc == null) {
				throw new RuntimeException("Unknown type : " + dssType);
			}
			return tc;
		}
		
		/**
		 * The deeper type moves up one parent per call until both match. For example, INT(3) and
		 * FLOAT(2) go INT→BIGINT, then BIGINT→DOUBLE, and the result is DOUBLE. BOOLEAN and INT
		 * give INT.
		 */
		public static Type coerce(Type type1, Type type2) {
			TypeCoercer c1 = get(type1);
			TypeCoercer c2 = get(type2);
			if (c1.dssType == c2.dssType) {
				return c1.dssType;
			} else if (c1.level < c2.level) {
				return coerce(c1.dssType, c2.parent.dssType);
			} else {
				return coerce(c1.parent.dssType, c2.dssType);
			}
		}
		
		private final static Map<Type, TypeCoercer> mapping = new HashMap<Type, TypeCoercer>();
		static {
			for (TypeCoercer tc : TypeCoercer.values()) {
				mapping.put(tc.dssType, tc);
			}
		}
		
		private final TypeCoercer parent;
		private final Type dssType;
		private final int level;
	}
	
	private SchemaColumn buildUnion(Schema avroSchema, Set<Schema> typeStack) {
		SchemaColumn sc = null;
		List<Schema> unionTypes = avroSchema.getTypes();
		// Null branches are skipped, and each other branch is merged into the running type.
		// ["null","int","double"] gives DOUBLE.
		for (Schema currentType : unionTypes) {
			if (currentType.getType() == Schema.Type.NULL) {
				continue;
			}
			SchemaColumn convertedCurrentType = convertType(currentType, typeStack);
			if (sc == null) {
				sc = convertedCurrentType;
			} else {
				Type prevType = sc.getType();
				Type newType = TypeCoercer.coerce(prevType, convertedCurrentType.getType());
				if (newType != prevType) {
					switch (newType) {
					case ARRAY:
					case MAP:
					case OBJECT:
						sc.setType(Type.STRING);
						break;
					default:
						break;
					}
				}
				sc.setType(newType);
			}
		}
		// A union with only null branches becomes a STRING column.
		if (sc == null) {
			// null column
			sc = new SchemaColumn();
			sc.setType(Type.STRING);
		}
		return sc;
	}
	
	private SchemaColumn buildRecord(Schema avroSchema, Set<Schema> typeStack) {
		SchemaColumn sc = newSchemaColumn(Type.OBJECT);
		sc.objectFields = new ArrayList<SchemaColumn>();
		for (Schema.Field field : avroSchema.getFields()) {
			SchemaColumn dssField = convertType(field.schema(), typeStack);
			dssField.setName(field.name());
			sc.objectFields.add(dssField);
		}
		return sc;
	}
	
	private SchemaColumn buildArray(Schema avroSchema, Set<Schema> typeStack) {
		SchemaColumn sc = newSchemaColumn(Type.ARRAY);
		sc.arrayContent = convertType(avroSchema.getElementType(), typeStack);
		return sc;
	}
	
	private SchemaColumn buildMap(Schema avroSchema, Set<Schema> typeStack) {
		SchemaColumn sc = newSchemaColumn(Type.MAP);
		sc.mapKeys = newSchemaColumn(Type.STRING); // Avro maps are supposed to have string keys
		sc.mapValues = convertType(avroSchema.getValueType(), typeStack);
		return sc;
	}
	
	private SchemaColumn newSchemaColumn(Type dssType) {
		SchemaColumn sc = new SchemaColumn();
		sc.setType(dssType);
		return sc;
	}
	
	private SchemaColumn convertType(Schema avroSchema, Set<Schema> typeStack) {
		// Only a type already on the current path counts as recursion. Removing it afterwards lets
		// the same type appear again in sibling fields.
		if (typeStack.contains(avroSchema)) {
			throw ErrorContext.iae("DSS doesn't support recursive schema definition in Avro files");
		} else {
			typeStack.add(avroSchema);
			SchemaColumn sc = doConvertType(avroSchema, typeStack);
			typeStack.remove(avroSchema);
			return sc;
		}
	}
	
	private SchemaColumn doConvertType(Schema avroSchema, Set<Schema> typeStack) {
		final Schema.Type avroType = avroSchema.getType();
		switch (avroType) {
		case RECORD:
			return buildRecord(avroSchema, typeStack);
		case ARRAY:
			return buildArray(avroSchema, typeStack);
		case MAP:
			return buildMap(avroSchema, typeStack);
		case UNION:
			return buildUnion(avroSchema, typeStack);
		case ENUM:
			// We will consider enums as being strings
			return newSchemaColumn(Type.STRING);
		case FIXED:
			// We consider bitstrings as strings since we don't support binary data
			return newSchemaColumn(Type.STRING);
		case STRING:
			return newSchemaColumn(Type.STRING);
		case BYTES:
			return newSchemaColumn(Type.STRING);
		case INT:
			// The int date type becomes DATEONLY. On LONG, timestamp-millis becomes DATE and
			// local-timestamp-millis becomes DATETIMENOTZ. Other longs become BIGINT.
			if (avroSchema.getLogicalType() != null && LOGICAL_DATE.equalsIgnoreCase(avroSchema.getLogicalType().getName())) {
				return newSchemaColumn(Type.DATEONLY);
			} else {
				return newSchemaColumn(Type.INT);
			}
		case LONG:
			if (avroSchema.getLogicalType() != null && LOGICAL_TIMESTAMP_MILLIS.equalsIgnoreCase(avroSchema.getLogicalType().getName())) {
				return newSchemaColumn(Type.DATE);
			} else if (avroSchema.getLogicalType() != null && LOGICAL_LOCAL_TIMESTAMP_MILLIS.equalsIgnoreCase(avroSchema.getLogicalType().getName())) {
				return newSchemaColumn(Type.DATETIMENOTZ);
			} else {
				return newSchemaColumn(Type.BIGINT);
			}
		case FLOAT:
			return newSchemaColumn(Type.FLOAT);
		case DOUBLE:
			return newSchemaColumn(Type.DOUBLE);
		case BOOLEAN:
			return newSchemaColumn(Type.BOOLEAN);
		case NULL:
			return newSchemaColumn(Type.STRING); // Cheap trick. This may be a very bad idea indeed
		default:
			throw new RuntimeException("Unhandled Avro type: " + avroType);
		}
	}
	
	private SchemaColumn convertField(Schema.Field field, Set<Schema> typeStack) {
		// The DSS column takes its name from the Avro field, because converted types come back
		// without a name.
		SchemaColumn sc = convertType(field.schema(), typeStack);
		sc.setName(field.name());
		return sc;
	}
	
}
