/*
 * Base class for JSON format parameters that holds one header-row flag, which the constructor
 * sets.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;

public abstract class AbstractJSONFormatConfig implements FormatParams {
   
    public boolean headerRow = false;
   
    public AbstractJSONFormatConfig(boolean emitHeaderRow) {
        this.headerRow = emitHeaderRow;
    }
    
}
