/*
 * Derives a storage schema from an in-memory table whose columns carry a detected meaning, with
 * one schema column per table column in table order. Each column starts as a string. When it has a
 * selected meaning, the meaning's class, or its long or double test, picks a richer storage type.
 * In safe mode that upgrade is allowed only if the meaning had zero failures; otherwise the column
 * stays a string and records which meaning it was downcast from. The two entry points share this
 * scheme but map different meanings, and only the ML variant logs each column and adapts types to
 * a target dataset type.
 */
package com.daltetra.dip.shaker;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.server.recipes.ShakerRecipeService;
import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.GeometryMeaning;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.shaker.types.JSONObjectMeaning;
import com.daltetra.dip.utils.DKULogger;

public class TableToSchema {

    /**
     * Variant with no geo or object mapping. An allowed JSON-array meaning still yields STRING, so
     * for arrays the branch only decides whether the "Array" downcast marker is set. When
     * forOutputDatasetType is null, the inferred types are kept as they are.
     */
    public static Schema inferSchemaForML(MemTable table, boolean safe, String forOutputDatasetType) {
        Schema schema = new Schema();

        for (Column c : table.columns()) {
            // The cast throws ClassCastException for any column that is not a MemColumn, since
            // selectedType is read from that subclass.
            MemColumn mc = (MemColumn) c;

            // STRING is the fallback: a column with no selected meaning, or one matching none of
            // the branches below, keeps it and gets no downcast marker.
            SchemaColumn newCol = new SchemaColumn(c.getName(), Type.STRING);

            if (mc.selectedType != null) {
                // True when not in safe mode, or in safe mode with no failures. For example,
                // safe=true and nbFails=3 give false, so a Date meaning leaves the column STRING
                // with downcastedToStringFromMeaning "Date".
                boolean advancedTypePossible = (!safe || (safe && mc.selectedType.nbFails == 0));
                logger.info("Column " + mc.getName() + " meaning=" + mc.selectedType.type.getMeaningId() + " fail="+ mc.selectedType.nbFails);
                // Branches are tried in order and the first match wins. The class checks come
                // before isLong and isDouble, and isLong comes before isDouble, so a meaning
                // answering both numeric tests becomes BIGINT.
                if (mc.selectedType.type instanceof Date) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATE);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Date";
                    }
                } else if (mc.selectedType.type instanceof DateOnly) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATEONLY);
                    } else {
                        newCol.downcastedToStringFromMeaning = "DateOnly";
                    }
                } else if (mc.selectedType.type instanceof DatetimeNoTz) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATETIMENOTZ);
                    } else {
                        newCol.downcastedToStringFromMeaning = "DatetimeNoTz";
                    } 
                } else if (mc.selectedType.type instanceof com.daltetra.dip.shaker.types.Boolean) {
                    // Same condition as advancedTypePossible, written out in full.
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.BOOLEAN);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Boolean";
                    }
                } else if (mc.selectedType.type instanceof JSONArrayMeaning) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.STRING);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Array";
                    }
                } else if (mc.selectedType.type.isLong()) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.BIGINT);
                    } else {
                        // Numeric meanings record their own meaning id as the marker instead of a
                        // fixed name.
                        newCol.downcastedToStringFromMeaning = mc.selectedType.type.getMeaningId();
                    }
                } else if (mc.selectedType.type.isDouble()) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.DOUBLE);
                    } else {
                        newCol.downcastedToStringFromMeaning = mc.selectedType.type.getMeaningId();
                    }
                }
            }

            // Runs after the type is chosen, so whatever the target dataset type changes on newCol
            // is what gets added to the schema.
            if(forOutputDatasetType != null) {
                ShakerRecipeService.fixupImpossibleStorageTypes(forOutputDatasetType, newCol);
            }

            schema.addColumn(newCol);
        }

        return schema;
    }

    /**
     * Full mapping with no target dataset type: geo points, geometries, JSON objects and JSON
     * arrays each get their own storage type, and nothing is logged.
     */
    public static Schema inferSchemaSimple(MemTable table, boolean safe) {
        Schema schema = new Schema();

        for (Column c : table.columns()) {
            MemColumn mc = (MemColumn) c;

            SchemaColumn newCol = new SchemaColumn(c.getName(), Type.STRING);

            if (mc.selectedType != null) {
                boolean advancedTypePossible = (!safe || (safe && mc.selectedType.nbFails == 0));

                if (mc.selectedType.type instanceof Date) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATE);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Date";
                    }
                } else if (mc.selectedType.type instanceof DateOnly) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATEONLY);
                    } else {
                        newCol.downcastedToStringFromMeaning = "DateOnly";
                    }
                } else if (mc.selectedType.type instanceof DatetimeNoTz) {
                    if (advancedTypePossible) {
                        newCol.setType(Type.DATETIMENOTZ);
                    } else {
                        newCol.downcastedToStringFromMeaning = "DatetimeNoTz";
                    } 

                } else if (mc.selectedType.type instanceof GeoPoint) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.GEOPOINT);
                    } else {
                        newCol.downcastedToStringFromMeaning = "GeoPoint";
                    }
                } else if (mc.selectedType.type instanceof GeometryMeaning) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.GEOMETRY);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Geometry";
                    }
                } else if (mc.selectedType.type instanceof com.daltetra.dip.shaker.types.Boolean) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.BOOLEAN);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Boolean";
                    }
                } else if (mc.selectedType.type instanceof JSONObjectMeaning) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.OBJECT);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Object";
                    }
                } else if (mc.selectedType.type instanceof JSONArrayMeaning) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.ARRAY);
                    } else {
                        newCol.downcastedToStringFromMeaning = "Array";
                    }
                } else if (mc.selectedType.type.isLong()) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.BIGINT);
                    } else {
                        newCol.downcastedToStringFromMeaning = mc.selectedType.type.getMeaningId();
                    }
                } else if (mc.selectedType.type.isDouble()) {
                    if ((safe && mc.selectedType.nbFails == 0) || !safe) {
                        newCol.setType(Type.DOUBLE);
                    } else {
                        newCol.downcastedToStringFromMeaning = mc.selectedType.type.getMeaningId();
                    }
                }
            }

            schema.addColumn(newCol);
        }

        return schema;
    }

    /**
     * Used only by inferSchemaForML, for its per-column line with meaning id and failure count.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.shaker.schema");
}
