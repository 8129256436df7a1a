package com.daltetra.dip.formats.excel.xssfb;

import com.daltetra.dss.shadelibpoi.org.apache.poi.ss.usermodel.BuiltinFormats;
import com.daltetra.dss.shadelibpoi.org.apache.poi.util.LittleEndian;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBParseException;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBParser;
import com.daltetra.dss.shadelibpoi.org.apache.poi.xssf.binary.XSSFBUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cell styles of a binary workbook, as the number format of each cell format index: read from
 * the custom number formats (BrtFmt) and the cell formats (BrtXf inside the cellXfs list), with
 * the built-in formats for the indexes the workbook does not define.
 */
public class XSSFBStylesTable extends XSSFBParser {
    private static final int BRT_FMT = 44;
    private static final int BRT_XF = 47;
    private static final int BRT_BEGIN_CELL_XFS = 617;
    private static final int BRT_END_CELL_XFS = 618;

    private final Map<Short, String> numberFormats = new HashMap<>();
    private final List<Short> cellXfFormats = new ArrayList<>();
    private boolean inCellXfs;

    public XSSFBStylesTable(InputStream is) throws IOException {
        super(is);
        parse();
    }

    /** The style of the cell format at styleIdx, or null when the workbook has no such format. */
    public XSSFBCellStyle getCellStyle(int styleIdx) {
        if (styleIdx < 0 || styleIdx >= cellXfFormats.size()) {
            return null;
        }
        short formatIndex = cellXfFormats.get(styleIdx);
        String formatString = numberFormats.get(formatIndex);
        if (formatString == null) {
            formatString = BuiltinFormats.getBuiltinFormat(formatIndex);
        }
        return new XSSFBCellStyle(formatIndex, formatString);
    }

    @Override
    public void handleRecord(int id, byte[] data) throws XSSFBParseException {
        switch (id) {
            case BRT_BEGIN_CELL_XFS:
                inCellXfs = true;
                break;
            case BRT_END_CELL_XFS:
                inCellXfs = false;
                break;
            case BRT_XF:
                // ixfeParent (2 bytes), then the number format index (2 bytes)
                if (inCellXfs) {
                    cellXfFormats.add((short) LittleEndian.getUShort(data, 2));
                }
                break;
            case BRT_FMT: {
                short formatIndex = (short) LittleEndian.getUShort(data, 0);
                StringBuilder sb = new StringBuilder();
                XSSFBUtils.readXLWideString(data, 2, sb);
                numberFormats.put(formatIndex, sb.toString());
                break;
            }
            default:
                break;
        }
    }
}
