/*
 * Collects a three-level Parquet LIST group (list, repeated wrapper group, element) into a
 * JSONArray and hands it to the parent when the list ends. start creates the array. For each
 * wrapper group, arrayConverter clears currentValue, the element converter stores its decoded
 * value there, and the wrapper's end appends it. Callbacks must arrive in Parquet's nesting order
 * for values to land in the right array.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;

import org.apache.log4j.Logger;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.Type;
import org.json.JSONArray;

/**
 * Converter that builds arrays in the "hive" flavor.
 */
class HiveArrayConverter extends GroupConverter {
    private static Logger logger = Logger.getLogger(HiveArrayConverter.class);

    private final ParentValueContainer parent;
    private final Type parquetType;
    private final GroupConverter arrayConverter;
    private final Converter elementConverter;
    private Object currentValue;
    private JSONArray jsonArray;

    public HiveArrayConverter(ConverterFactory cf, Type parquetType, SchemaColumn sc, final ParentValueContainer parent) {
        this.parent = parent;
        this.parquetType = parquetType;
        // Assumes the list's first field is the wrapper group and that group's first field is the
        // element.
        GroupType bagType = parquetType.asGroupType().getType(0).asGroupType();

        // The element's value is captured in currentValue instead of going to the parent, so the
        // wrapper can append it.
        this.elementConverter = cf.createConverter(bagType.getType(0), sc, new ParentValueContainer() {
            @Override
            void add(Object value) {
                currentValue = value;
            }
        });

        arrayConverter = new GroupConverter() {
            @Override
            public Converter getConverter(int i) {
                return elementConverter;
            }

            @Override
            public void start() {
                currentValue = null;
            }

            @Override
            public void end() {
                // Appends whatever the element converter stored, or null when the wrapper held no
                // value.
                jsonArray.put(currentValue);
            }
        };
    }

    @Override
    public Converter getConverter(int i) {
        return arrayConverter;
    }

    @Override
    public void start() {
        jsonArray = new JSONArray();
    }

    @Override
    public void end() {
        // The null check covers an end that arrives without a matching start.
        if (jsonArray != null)
            parent.add(jsonArray);
        jsonArray = null;
    }

}
