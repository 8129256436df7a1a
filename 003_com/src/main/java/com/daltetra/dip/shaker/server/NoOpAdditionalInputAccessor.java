/*
 * Rejects every request for an additional input by always throwing.
 */
package com.daltetra.dip.shaker.server;

public class NoOpAdditionalInputAccessor implements AdditionalInputAccessor {

    @Override
    public AdditionalInput getAdditionalInput(String location) throws Exception {
        throw new Exception("Should not call this");
    }

}
