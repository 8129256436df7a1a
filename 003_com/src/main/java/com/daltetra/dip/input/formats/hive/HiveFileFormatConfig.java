/*
 * Holds the Hive SerDe settings for one file format. Subclasses supply a default SerDe class,
 * default SerDe properties and default table properties, and callers may override the class and
 * the SerDe properties. The getters merge any overrides over the defaults, and each call returns a
 * new sorted map.
 */
package com.daltetra.dip.input.formats.hive;

import com.daltetra.dip.coremodel.FormatParams;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public abstract class HiveFileFormatConfig implements FormatParams {
    protected String serdeClass;
    protected SortedMap<String, String> serdeProperties;
    protected boolean representsNullFields = false;

    public HiveFileFormatConfig() {
        this.serdeClass = getDefaultSerdeClass();
        // Seeds the overrides with a sorted copy of the defaults.
        this.serdeProperties = new TreeMap<String, String>(getDefaultSerdeProperties());
    }

    protected abstract String getDefaultSerdeClass();

    protected abstract Map<String, String> getDefaultSerdeProperties();

    protected abstract Map<String, String> getDefaultTableProperties();

    public boolean getRepresentsNullFields() {
        return representsNullFields;
    }

    public void setSerdeClass(String serdeClass) {
        this.serdeClass = serdeClass;
    }

    public String getSerdeClass() {
        // A null, empty or whitespace-only class name falls back to the default, so
        // setSerdeClass(null) restores it.
        if (StringUtils.isBlank(serdeClass)) {
            return getDefaultSerdeClass();
        }
        return serdeClass;
    }

    public void setSerdeProperties(SortedMap<String, String> map) {
        // The map is stored as given. Null is allowed, and getSerdeProperties then returns the
        // defaults alone.
        this.serdeProperties = map;
    }

    public SortedMap<String, String> getSerdeProperties() {
        SortedMap<String, String> props = new TreeMap<String, String>();
        // Defaults go in first and overrides second, so an override key wins. For example,
        // defaults {a=1, b=2} with overrides {b=3} give {a=1, b=3}.
        props.putAll(getDefaultSerdeProperties());
        if (serdeProperties != null) {
            props.putAll(serdeProperties);
        }
        return props;
    }

    public SortedMap<String, String> getTableProperties() {
        // Only the defaults are used; nothing here can override table properties.
        SortedMap<String, String> props = new TreeMap<String, String>();
        props.putAll(getDefaultTableProperties());
        return props;
    }
}
