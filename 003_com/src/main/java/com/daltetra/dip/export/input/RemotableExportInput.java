/*
 * Declares, through its PolyJSON mappings, which type name selects each of three export input
 * subclasses when these inputs are read from or written to JSON.
 */
package com.daltetra.dip.export.input;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

@PolyJSON({
        @Mapping(type = "ExportDataset", value = ExportDataset.class),
        @Mapping(type = "ExportShaker", value = ExportShaker.class),
        @Mapping(type = "ExportAuthorizationMatrix", value = ExportAuthorizationMatrix.class)
})
public abstract class RemotableExportInput implements ExportInput {
}
