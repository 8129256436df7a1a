/*
 * Lets a caller open an input stream of result data by identifier, where DataStreamId wraps that
 * identifier string as an ImmutableValueObject carrying the @UIModel annotation.
 */
package com.daltetra.dip.eda.compute.engine;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.InputStream;

public interface ComputationResultDataStreamer {

    InputStream streamData(final DataStreamId sId) throws Exception;

    @UIModel
    class DataStreamId extends ImmutableValueObject {

        public String value;

        public DataStreamId(final String value) {
            this.value = value;
        }

        @SuppressWarnings("unused")
        private DataStreamId() {}

    }
}
