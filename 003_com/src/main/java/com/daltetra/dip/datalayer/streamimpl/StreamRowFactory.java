/*
 * Hands out a new StreamRow each time a Row is requested through the RowFactory interface.
 */
package com.daltetra.dip.datalayer.streamimpl;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

public class StreamRowFactory implements RowFactory {

	@Override
	public Row row() {
		return new StreamRow();
	}

}
