/*
 * Builds an ExportFormat from an ExportRequest: subclasses create the format object, then build()
 * fills paper size, orientation and file type from request strings, checks dimensions, and copies
 * width and height. Enum strings match a constant's name or its optional public altName field,
 * ignoring case, and absent strings take defaults.
 */
package com.daltetra.dip.graphicsexport;

import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;
import com.google.common.base.Joiner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract  class AbstractExportFormatBuilder<E extends ExportFormat> {

    protected ExportRequest exportRequest;

    public AbstractExportFormatBuilder(ExportRequest exportRequest) {
        this.exportRequest = exportRequest;
    }

    protected abstract E buildInternal();

    public E build() {
        // buildInternal() must return a non-null format, because build() then overwrites the
        // common fields on it.
        E format = buildInternal();

        format.paperSize = parseEnumParam("paperSize", exportRequest.paperSize, ExportFormat.PaperSize.class, ExportFormat.PaperSize.CUSTOM);
        format.orientation = parseEnumParam("orientation", exportRequest.orientation, ExportFormat.Orientation.class, ExportFormat.Orientation.LANDSCAPE);
        format.fileType = parseEnumParam("fileType", exportRequest.fileType, ExportFormat.FileType.class, ExportFormat.FileType.PDF);

        // A custom size needs a positive width and height; for example, a missing paperSize with
        // width 0 is rejected, because null falls back to CUSTOM.
        if (format.paperSize == ExportFormat.PaperSize.CUSTOM) {
            if (isInvalidDimension(exportRequest.width)) {
                throw new IllegalArgumentException("width parameter is mandatory if paperSize is missing or set to CUSTOM.");
            }
            if (isInvalidDimension(exportRequest.height)) {
                throw new IllegalArgumentException("height parameter is mandatory if paperSize is missing or set to CUSTOM.");
            }
        }

        // Dimensions are copied even for named paper sizes, where they may be null.
        format.width = exportRequest.width;
        format.height = exportRequest.height;

        return format;
    }

    /**
     * Returns the default for null input; otherwise returns the first constant whose name or
     * altName equals the value ignoring case, so "landscape" gives LANDSCAPE. A miss throws an
     * error listing every accepted name and altName.
     */
    private <T extends Enum> T parseEnumParam(String paramName, String value, Class<T> clazz, T defaultValue) {

        if (value == null) {
            return defaultValue;
        }

        List<String> possibleValues = new ArrayList<>();
        Field altNameField = getAltNameField(clazz);

        for (T enumConstant : clazz.getEnumConstants()) {

            String name = enumConstant.name();
            if (name.equalsIgnoreCase(value)) {
                return enumConstant;
            }

            possibleValues.add(name);

            String altName = getAltName(altNameField, enumConstant);
            if (altName != null) {
                if (altName.equalsIgnoreCase(value)) {
                    return enumConstant;
                }

                possibleValues.add(altName);
            }
        }

        throw new IllegalArgumentException("Invalid " + paramName + " parameter value. Accepted values are: " + Joiner.on(", ").join(possibleValues));

    }

    /**
     * Looks up a public field named altName and returns null when the enum has none, so matching
     * uses names only.
     */
    private static <T extends Enum> Field getAltNameField(Class<T> clazz) {
        Field altNameField = null;
        try {
            altNameField = clazz.getField("altName");
        } catch (Exception e) {
            // nothing to do
        }

        return altNameField;
    }

    /**
     * Reads the constant's altName, returning null when the field is absent or cannot be read.
     */
    private static <T extends Enum> String getAltName(Field altNameField, T enumInstance) {
        if (altNameField != null) {
            try {
                String altName = (String) altNameField.get(enumInstance);
                if (altName == null) {
                    return null;
                }

                return altName;
            } catch (IllegalAccessException e) {
                // nothing to do
            }
        }

        return null;
    }

    private static boolean isInvalidDimension(Integer value) {
        return value == null || value <= 0;
    }
}
