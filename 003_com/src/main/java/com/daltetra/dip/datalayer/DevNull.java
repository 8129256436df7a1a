/*
 * Output that discards every row and ignores end, cancel and memory calls.
 */
package com.daltetra.dip.datalayer;

public class DevNull extends SinkProcessorOutput {

    @Override
    public void emitRow(Row row) throws Exception {
    }

}
