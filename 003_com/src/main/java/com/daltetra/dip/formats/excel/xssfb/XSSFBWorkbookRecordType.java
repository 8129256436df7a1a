/*
 * Maps numeric record ids from a binary workbook stream to named constants; lookup resolves an id
 * through a map built once when the enum loads.
 */
package com.daltetra.dip.formats.excel.xssfb;

import java.util.HashMap;
import java.util.Map;

public enum XSSFBWorkbookRecordType {

    BrtFileVersion(128),

    BrtBeginBook(131),
    BrtEndBook(132),

    BrtWbProp(153),

    BrtBeginBookViews(135),
    BrtEndBookViews(136),

    BrtBeginWsView(137),
    BrtEndWsView(138),

    BrtBeginCsViews(139),
    BrtEndCsViews(140),

    BrtBeginCsView(141),
    BrtEndCsView(142),

    BrtBeginBundleShs(143),
    BrtEndBundleShs(144),


    BrtBeginSheetData(145),
    BrtEndSheetData(146),

    Unimplemented(-1);

    private static final Map<Integer, XSSFBWorkbookRecordType> TYPE_MAP = new HashMap<Integer, XSSFBWorkbookRecordType>();

    static {
        // Filled from values() in declaration order; every id is distinct, so no entry is
        // overwritten, and Unimplemented's -1 is stored too.
        for (XSSFBWorkbookRecordType type : XSSFBWorkbookRecordType.values()) {
            TYPE_MAP.put(type.getId(), type);
        }
    }

    private final int id;

    XSSFBWorkbookRecordType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public static XSSFBWorkbookRecordType lookup(int id) {
        XSSFBWorkbookRecordType type = TYPE_MAP.get(id);
        // Any id absent from the map yields Unimplemented instead of null; for example,
        // lookup(999) returns Unimplemented.
        if (type == null) {
            return XSSFBWorkbookRecordType.Unimplemented;
        }
        return type;
    }
}
