/*
 * Builds and caches POI cell styles and fonts for one workbook. Each getter builds a string key
 * from its arguments and returns the style stored under that key. If there is none, it creates the
 * font and style, sets them up and stores them. A style is created at most once per key per
 * instance, so callers share the returned objects: changing a returned style or font changes every
 * cell already using it. Value styles cast to the XSSF style type before formats are applied, so
 * the workbook must produce XSSF styles.
 */
package com.daltetra.dip.pivot.frontend.excel;

import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.BorderStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.CellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Font;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.IndexedColors;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.VerticalAlignment;
import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.Workbook;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFCellStyle;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFColor;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.usermodel.XSSFFont;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public class CellStyler {
    private final Workbook workbook;
    /**
     * Keys are either literal names or names built from a getter's arguments; value styles and the
     * styles kept only to hold a font share this one map.
     */
    private Map<String, CellStyle> styleCache = new HashMap<String, CellStyle>();
    /**
     * Excel format string used for DATE cells in both value and subtitle styles.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public CellStyler(Workbook workbook) {
        // Fails at construction on a null workbook rather than at the first style request.
        this.workbook = Preconditions.checkNotNull(workbook);
    }

    /**
     * Bold 9-point text boxed by thin borders on all four sides, created once per styler.
     */
    public CellStyle getHeaderStyle() {
        String key = "HeaderStyle";
        CellStyle style = styleCache.get(key);
        if (style == null) {
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short)9);
            style = workbook.createCellStyle();
            style.setFont(font);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
            style.setBorderTop(BorderStyle.THIN);

            styleCache.put(key, style);
        }

        return style;
    }

    public CellStyle getValueStyle(boolean isLast, boolean isAxisColumn) {
        return getValueStyle(isLast, isAxisColumn, SpecialFormat.NONE);
    }

    public CellStyle getValueStyle(boolean isLast, boolean isAxisColumn, SpecialFormat format) {
        // Concatenates the flags and the enum name, so each combination gets its own style: for
        // example, isLast=true, isAxisColumn=false, format=DATE gives "valuetruefalseDATE", and
        // twelve combinations are possible.
        String key = "value" + isLast + isAxisColumn + format;
        CellStyle style = styleCache.get(key);

        if (style == null) {
            style = workbook.createCellStyle();

            Font font = workbook.createFont();
            font.setFontHeightInPoints((short)9);
            if (isAxisColumn) {
                font.setBold(true);
            }
            style.setFont(font);
            // Only the side borders are set here and the bottom one only for the last row, so a
            // column of value cells reads as one box closed under its final row.
            style.setBorderRight(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setVerticalAlignment(VerticalAlignment.TOP);

            if (isLast) {
                style.setBorderBottom(BorderStyle.THIN);
            }

            // The cast needs the workbook to produce XSSF styles; NONE leaves the default data
            // format.
            setStyleFormat((XSSFCellStyle) style, format);

            styleCache.put(key, style);
        }

        return style;
    }

    /**
     * Sets a data format only for PERCENTAGE and DATE; PERCENTAGE uses two decimals, so 0.1234
     * shows as 12.34%. Any other value, including NONE or null, leaves the style unchanged.
     */
    public void setStyleFormat(XSSFCellStyle style, SpecialFormat format) {
        if (format == SpecialFormat.PERCENTAGE) {
            style.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
        }
        if (format == SpecialFormat.DATE) {
            style.setDataFormat(workbook.createDataFormat().getFormat(DATE_FORMAT));
        }
    }

    /**
     * Maps only TensorType.DATE to the DATE format; every other tensor type leaves the style
     * untouched.
     */
    public void setStyleFormat(XSSFCellStyle style, TensorType format) {
        if (format == TensorType.DATE) {
            setStyleFormat(style, SpecialFormat.DATE);
        }
    }

    /**
     * The cache holds styles, not fonts, so a style is created just to carry the font. Later calls
     * with a color whose toString() matches read the font back from that style.
     */
    public XSSFFont getValueFont(XSSFColor color) {
        String key = "ColorValue" + color.toString();
        CellStyle style = styleCache.get(key);
        XSSFFont font;

        if (style == null) {
            font = (XSSFFont) workbook.createFont();
            font.setFontHeightInPoints((short) 9);
            font.setColor(color);

            style = workbook.createCellStyle();
            style.setFont(font);

            styleCache.put(key, style);
        } else {
            XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
            font = xssfStyle.getFont();
        }

        return font;
    }

    /**
     * Shares the "LightFontStyle" key with getLightValueFontStyle, so whichever runs first creates
     * the white 9-point font and its style, and the other reuses them.
     */
    public XSSFFont getLightValueFont() {
        String key = "LightFontStyle";
        CellStyle style = styleCache.get(key);
        XSSFFont font;

        if (style == null) {
            font = (XSSFFont) workbook.createFont();
            font.setColor(IndexedColors.WHITE.getIndex());
            font.setFontHeightInPoints((short)9);

            style = workbook.createCellStyle();
            style.setFont(font);

            styleCache.put(key, style);
        } else {
            XSSFCellStyle xssfStyle = (XSSFCellStyle) style;
            font = xssfStyle.getFont();
        }

        return font;
    }

    /**
     * Returns the style that holds the same white font getLightValueFont hands out.
     */
    public CellStyle getLightValueFontStyle() {
        String key = "LightFontStyle";
        CellStyle style = styleCache.get(key);
        if (style == null) {
            Font font = workbook.createFont();
            font.setColor(IndexedColors.WHITE.getIndex());
            font.setFontHeightInPoints((short)9);

            style = workbook.createCellStyle();
            style.setFont(font);

            styleCache.put(key, style);
        }

        return style;
    }

    /**
     * Bold 12-point with no borders, the largest font size this class creates.
     */
    public CellStyle getTitleStyle() {
        String key = "TitleStyle";

        CellStyle style = styleCache.get(key);

        if (style == null) {
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short)12);

            style = workbook.createCellStyle();
            style.setFont(font);

            styleCache.put(key, style);
        }

        return style;
    }

    public CellStyle getSubtitleStyle() {
        String key = "SubtitleStyle";

        CellStyle style = styleCache.get(key);

        if (style == null) {
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short)10);

            style = workbook.createCellStyle();
            style.setFont(font);

            styleCache.put(key, style);
        }

        return style;
    }

    /**
     * Cached apart from the no-argument variant under "SubtitleStyle_" plus the enum name; only
     * DATE adds a data format here, so PERCENTAGE produces the same style as NONE.
     */
    public CellStyle getSubtitleStyle(SpecialFormat format) {
        String key = "SubtitleStyle" + "_" + format;

        CellStyle style = styleCache.get(key);

        if (style == null) {
            Font font = workbook.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short)10);

            style = workbook.createCellStyle();
            style.setFont(font);

            if (format == SpecialFormat.DATE) {
                style.setDataFormat(workbook.createDataFormat().getFormat(DATE_FORMAT));
            }

            styleCache.put(key, style);
        }

        return style;
    }

    public enum SpecialFormat {
        NONE,
        PERCENTAGE,
        DATE
    }
}
