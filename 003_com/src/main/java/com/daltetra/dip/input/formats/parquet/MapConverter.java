/*
 * Builds one JSON object from a Parquet MAP group, one key per key_value entry. Parquet calls
 * start() on the map, then start(), the key and value converters, and end() on the entry converter
 * once per entry, then end() on the map. The key and value converters report through callbacks
 * into currentKey and currentValue, and the entry's end() moves that pair into current. The
 * finished object goes to the parent container, so current exists only between the map's start()
 * and end().
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;

import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.GroupConverter;
import org.apache.parquet.schema.GroupType;
import org.json.JSONObject;

/**
 * Converts a Parquet MAP into a JSON object.
 *
 * <pre>
 * {@code
 * <map-repetition> group <name> (MAP) {
 *   repeated group key_value {
 *     required <key-type> key;
 *     <value-repetition> <value-type> value;
 *   }
 * }
 * }
 * </pre>
 *
 * Each key_value entry becomes one key of the object, the key written as text.
 */
class MapConverter extends GroupConverter {
    private final ParentValueContainer parent;
    private final Converter entryConverter;
    private JSONObject current;
    private Object currentKey, currentValue;

    MapConverter(ConverterFactory cf, GroupType mapType, SchemaColumn mapKeys, SchemaColumn mapValues, ParentValueContainer parent) {
        this.parent = parent;
        // Field 0 of the map group is the repeated key_value group; its field 0 is the key and
        // field 1, when present, is the value.
        GroupType entryType = mapType.getType(0).asGroupType();
        final Converter keyConverter = cf.createConverter(entryType.getType(0), mapKeys, new ParentValueContainer() {
            @Override
            void add(Object value) {
                currentKey = value;
            }
        });
        // A key_value group with only a key gets no value converter, so each of its entries is
        // written with a null value.
        final Converter valueConverter = entryType.getFieldCount() < 2 ? null : cf.createConverter(entryType.getType(1), mapValues, new ParentValueContainer() {
            @Override
            void add(Object value) {
                currentValue = value;
            }
        });
        this.entryConverter = new GroupConverter() {
            @Override
            public Converter getConverter(int i) {
                // Index 0 is the key and any other index is the value.
                return i == 0 ? keyConverter : valueConverter;
            }

            @Override
            public void start() {
                // Both are cleared so that an entry with no value does not reuse the previous
                // entry's value.
                currentKey = null;
                currentValue = null;
            }

            @Override
            public void end() {
                // An entry whose key stayed null is dropped.
                if (currentKey != null) {
                    // Keys become text; for example an int key 7 is stored as "7", and a later
                    // entry with the same text replaces an earlier one.
                    current.put(currentKey.toString(), currentValue);
                }
            }
        };
    }

    @Override
    public Converter getConverter(int i) {
        // The map group has the single key_value field, so every index gets the entry converter.
        return entryConverter;
    }

    @Override
    public void start() {
        current = new JSONObject();
    }

    @Override
    public void end() {
        parent.add(current);
        current = null;
    }
}
