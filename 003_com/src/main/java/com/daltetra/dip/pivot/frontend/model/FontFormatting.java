/*
 * Turns a pivot cell value into an Excel XSSFColor by making a string key from the value and
 * looking it up in one map per measure. getColorMapping appends a map for each measure, built from
 * hex color strings keyed by value. getColorFromCoordinates picks the tensor and map index from
 * the color mode, then getColor reads the cell and builds the key. Lookups only hit when keys are
 * made the same way on both sides: whole numbers lose ".0", dates become epoch milliseconds, and
 * missing values become "".
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontFormatting {
    private Map<String, String> backgroundColorMap;
    private Map<String, String> fontColorMap;

    public Map<String, String> getBackgroundColorMap() {
        return backgroundColorMap;
    }

    public Map<String, String> getFontColorMap() {
        return fontColorMap;
    }

    public static XSSFColor getColor(int index, DataTensor<?> value, List<Map<String, XSSFColor>> colorMapping) {
        String colorValue = null;
        if (value.type == TensorType.NUMERICAL) {
            // 3.0 becomes "3" while 2.5 stays "2.5"; values of 10^7 or more print as "1.0E7" and
            // keep that form.
            colorValue = Double.toString(value.getAsDouble(0));
            if (colorValue.endsWith(".0")) {
                colorValue = colorValue.substring(0, colorValue.length() - 2);
            }
        } else if (value.type == TensorType.ALPHANUM) {
            colorValue = (String) value.get(0);
        } else if (value.type == TensorType.DATE) {
            DateTime date = (DateTime) value.get(0, true);
            colorValue = date != null ? Long.toString(date.getMillis()) : "";
        }

        // Returns null when the measure's map has no color for the key.
        return colorMapping.get(index).get(colorValue);
    }

    public static XSSFColor getColorFromCoordinates(List<DataTensor<?>> aggregations, List<Map<String, XSSFColor>> colorMapping, ChartDef.ColorMode colorMode, int[] coords, int measureOffset, LongDataTensor counts) {
        if (colorMapping != null) {
            int cellIndex = 0;

            // Unique scale uses the same color map everywhere
            if (colorMode == ChartDef.ColorMode.UNIQUE_SCALE) {
                cellIndex = aggregations.size() - 1;
                measureOffset = 0;
            } else {
                cellIndex = measureOffset;
            }

            DataTensor<?> tensor = aggregations.get(cellIndex);
            long[] countsTensor = counts.tensor;
            return getColor(tensor, colorMapping, coords, measureOffset, countsTensor);
        }

        return null;
    }

    public static XSSFColor getColor(DataTensor<?> tensor, List<Map<String, XSSFColor>> colorMapping, int[] valueIndex, int measureOffset, long[] countsTensor) {
        String colorValue;

        if (colorMapping != null) {
            colorValue = null;
            if (tensor.type == TensorType.NUMERICAL) {
                int loc = tensor.loc(valueIndex);

                // The tensor's own non-null counts win; a zero count at this cell gives key "", so
                // an empty cell is not colored as the number zero.
                long[] nonNullCounts = tensor.nonNullCounts != null ? tensor.nonNullCounts : countsTensor;
                colorValue = nonNullCounts[loc] > 0 ? Double.toString(tensor.getAsDouble(valueIndex)) : "";

                if (colorValue.endsWith(".0")) {
                    colorValue = colorValue.substring(0, colorValue.length() - 2);
                }
            } else if (tensor.type == TensorType.ALPHANUM) {
                colorValue = (String) tensor.get(valueIndex);
            } else if (tensor.type == TensorType.DATE) {
                DateTime date = (DateTime) tensor.get(valueIndex, true);
                colorValue = date != null ? Long.toString(date.getMillis()) : "";
            }

            return colorMapping.get(measureOffset).get(colorValue);
        }

        return null;
    }

    public static void getColorMapping(XSSFWorkbook wb, int measureIndex, Map<String, String> colorMaps,
                                          List<Map<String, XSSFColor>> colorMapping) {
        // The map is appended even when colorMaps is empty, so map positions keep matching measure
        // indexes.
        Map<String, XSSFColor> fontColorMap = new HashMap<>();
        colorMapping.add(fontColorMap);
        if (!colorMaps.isEmpty()) {
            for (Map.Entry<String, String> entry : colorMaps.entrySet()) {
                XSSFColor color = new XSSFColor(wb.getStylesSource().getIndexedColors());
                // Drops the first character, so "#f0a" becomes "f0a"; an empty value throws here.
                String colorHex = entry.getValue().substring(1);
                if (colorHex.length() == 3) {
                    // Doubles each digit of a short form, so "f0a" becomes "ff00aa".
                    colorHex = colorHex.replaceAll("^(.)(.)(.)$","$1$1$2$2$3$3");
                }
                color.setARGBHex(colorHex);
                // Entries go into the map at measureIndex, which is the one just added only when
                // measureIndex equals the list's size before this call.
                colorMapping.get(measureIndex).put(entry.getKey(), color);
            }
        }
    }
}
