/*
 * Returns each cell string unchanged as the SharePoint value; the column definition, mismatch
 * behavior and warnings context are not used.
 */
package com.daltetra.dip.datasets.sharepointonline;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.warnings.WarningsContext;

public class SharePointOnlineListTypeConverter {

    public Object toSharePointValue(String v, SchemaColumn colDef,
            StorageTypeVerifier.DataTypeMismatchBehavior writeMismatchBehavior, WarningsContext wc) {
        return v;
    }

}
