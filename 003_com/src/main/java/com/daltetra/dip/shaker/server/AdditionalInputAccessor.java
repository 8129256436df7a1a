/*
 * Defines how a shaker obtains an extra row source by id, as a column factory plus a row stream.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;

public interface AdditionalInputAccessor {
    public interface AdditionalInput {
        ColumnFactory getColumnFactory();
        RowInputStream getInput() throws Exception;
    }
    public AdditionalInput getAdditionalInput(String id) throws Exception;
}
