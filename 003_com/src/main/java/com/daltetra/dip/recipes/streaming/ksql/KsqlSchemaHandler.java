/*
 * Translates column schemas between the KSQL REST client's field descriptions and the platform's
 * Schema and SchemaColumn model, in both directions. Each direction recurses through nested array,
 * map and struct types, with one overload or method per level: list, named field, then bare type.
 * The mapping is lossy, so a round trip can change types: a TINYINT column becomes KSQL INTEGER
 * and comes back as INT.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.google.common.collect.Lists;

import java.util.List;

public class KsqlSchemaHandler {
    /**
     * Builds a Schema whose columns keep the order of the KSQL fields; any unknown type anywhere
     * aborts the whole conversion.
     */
    public Schema fromKsql(List<KsqlRESTClient.KsqlField> ksql) throws Exception {
        Schema s = new Schema();
        for (KsqlRESTClient.KsqlField field: ksql) {
            s.addColumn(fromKsql(field));
        }
        return s;
    }

    /**
     * The type-level overload cannot know the name, so it returns a "n/a" placeholder that is
     * replaced here.
     */
    public SchemaColumn fromKsql(KsqlRESTClient.KsqlField ksql) throws Exception {
        SchemaColumn sc = fromKsql(ksql.schema);
        sc.setName(ksql.name);
        return sc;
    }

    /**
     * Every column built here is named "n/a"; only struct members get real names, through the
     * field overload. Array contents and map values keep the placeholder.
     */
    public SchemaColumn fromKsql(KsqlRESTClient.KsqlFieldSchema ksql) throws Exception {
        switch (ksql.type) {
            case INTEGER:
                return new SchemaColumn("n/a", Type.INT);
            case BIGINT:
                return new SchemaColumn("n/a", Type.BIGINT);
            case DOUBLE:
                return new SchemaColumn("n/a", Type.DOUBLE);
            case STRING:
                return new SchemaColumn("n/a", Type.STRING);
            case BOOLEAN:
                return new SchemaColumn("n/a", Type.BOOLEAN);
            case ARRAY: {
                SchemaColumn sc = new SchemaColumn("n/a", Type.ARRAY);
                sc.arrayContent = fromKsql(ksql.memberSchema);
                return sc;
            }
            case MAP: {
                SchemaColumn sc = new SchemaColumn("n/a", Type.MAP);
                // KSQL maps only describe their value schema here, so the key column is always
                // assumed to be a STRING named "key".
                sc.mapKeys = new SchemaColumn("key", Type.STRING);
                sc.mapValues = fromKsql(ksql.memberSchema);
                return sc;
            }
            case STRUCT: {
                SchemaColumn sc = new SchemaColumn("n/a", Type.OBJECT);
                sc.objectFields = Lists.newArrayList();
                for (KsqlRESTClient.KsqlField field: ksql.fields) {
                    sc.objectFields.add(fromKsql(field));
                }
                return sc;
            }
            // DECIMAL has no matching platform type and becomes DOUBLE, so precision and scale are
            // not kept.
            case DECIMAL: {
                return new SchemaColumn("n/a", Type.DOUBLE);
            }
        }
        // Reached only when no case above returned.
        throw new Exception("Unknown ksql type " + ksql.type);
    }

    public List<KsqlRESTClient.KsqlField> toKsql(Schema s) throws Exception {
        List<KsqlRESTClient.KsqlField> l = Lists.newArrayList();
        for (SchemaColumn sc: s.getColumns()) {
            l.add(toKsqlField(sc));
        }
        return l;
    }

    public KsqlRESTClient.KsqlField toKsqlField(SchemaColumn dss) throws Exception {
        KsqlRESTClient.KsqlField ksql = new KsqlRESTClient.KsqlField();
        ksql.name = dss.getName();
        ksql.schema = toKsqlSchema(dss);
        return ksql;
    }

    /**
     * Narrow or platform-only types are widened or turned into STRING, so converting back does not
     * restore them.
     */
    public KsqlRESTClient.KsqlFieldSchema toKsqlSchema(SchemaColumn dss) throws Exception {
        KsqlRESTClient.KsqlFieldSchema ksql = new KsqlRESTClient.KsqlFieldSchema();
        switch (dss.getType()) {
            case TINYINT:
            case SMALLINT:
            case INT:
                ksql.type = KsqlRESTClient.KsqlFieldType.INTEGER;
                return ksql;
            case BIGINT:
                ksql.type = KsqlRESTClient.KsqlFieldType.BIGINT;
                return ksql;
            case FLOAT:
            case DOUBLE:
                ksql.type = KsqlRESTClient.KsqlFieldType.DOUBLE;
                return ksql;
            case BOOLEAN:
                ksql.type = KsqlRESTClient.KsqlFieldType.BOOLEAN;
                return ksql;
            // DATE and both geometry types become STRING and come back as plain STRING columns.
            case DATE:
            case STRING:
                ksql.type = KsqlRESTClient.KsqlFieldType.STRING;
                return ksql;
            case GEOMETRY:
            case GEOPOINT:
                ksql.type = KsqlRESTClient.KsqlFieldType.STRING;
                return ksql;
            case ARRAY: {
                ksql.type = KsqlRESTClient.KsqlFieldType.ARRAY;
                // An array with no declared content type falls back to a STRING member schema
                // rather than leaving it unset.
                if (dss.arrayContent == null) {
                    ksql.memberSchema = new KsqlRESTClient.KsqlFieldSchema();
                    ksql.memberSchema.type = KsqlRESTClient.KsqlFieldType.STRING;
                } else {
                    ksql.memberSchema = toKsqlSchema(dss.arrayContent);
                }
                return ksql;
            }
            // Only the value type is written; map key columns are ignored, matching the STRING-key
            // assumption when reading.
            case MAP: {
                ksql.type = KsqlRESTClient.KsqlFieldType.MAP;
                if (dss.mapValues == null) {
                    ksql.memberSchema = new KsqlRESTClient.KsqlFieldSchema();
                    ksql.memberSchema.type = KsqlRESTClient.KsqlFieldType.STRING;
                } else {
                    ksql.memberSchema = toKsqlSchema(dss.mapValues);
                }
                return ksql;
            }
            case OBJECT: {
                ksql.type = KsqlRESTClient.KsqlFieldType.STRUCT;
                ksql.fields = Lists.newArrayList();
                // A null field list still yields an empty struct rather than a null one.
                if (dss.objectFields != null) {
                    for (SchemaColumn field: dss.objectFields) {
                        ksql.fields.add(toKsqlField(field));
                    }
                }
                return ksql;
            }
        }
        // Reached for any platform type not listed above.
        throw new Exception("Ksql doesn't handle " + dss.getType());
    }
}
