/*
 * Serves named additional inputs to the mapper from files already present on the local machine.
 * getAdditionalInput finds the file in the given map and wraps it in a StreamAdditionalInput. That
 * wrapper reads the whole file into an in-memory table when it is built, so every later getInput
 * only streams from memory. Each lookup reads the file again.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.sampleio.SampleReader;
import com.daltetra.dip.shaker.server.AdditionalInputAccessor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class MRAdditionalInputsLoader implements AdditionalInputAccessor {

    private static Logger logger = Logger.getLogger("dku.shaker.additional.mr");

    private final Map<String,File> localResourceFiles;

    public MRAdditionalInputsLoader(Map<String,File> localResourceFiles) {
        this.localResourceFiles = localResourceFiles;
    }

    @Override
    public StreamAdditionalInput getAdditionalInput(String name) throws Exception {
        logger.info("Trying to load additional input " + name);

        // Map keys carry a fixed prefix, so for example the name "lookup" is found under
        // "dku.shaker.dependency.lookup".
        String id = "dku.shaker.dependency." + name;
        if (localResourceFiles.containsKey(id)) {
            return new StreamAdditionalInput(localResourceFiles.get(id));
        } else {
            throw new Exception("Failed to find additional input '" + name + "'");
        }
    }

    public class StreamAdditionalInput implements AdditionalInput {

        private MemTable mt;

        public StreamAdditionalInput(File file) throws IOException {
            // The try-with-resources block closes the reader even if reading fails. By the time
            // the constructor returns, the file is no longer needed.
            try (SampleReader reader = new SampleReader(file)) {
                mt = reader.readAsMemtable();
            }
        }

        @Override
        public ColumnFactory getColumnFactory() {
            return mt;
        }

        @Override
        public RowInputStream getInput() throws Exception {
            // Each call opens a new stream over the same in-memory table.
            return mt.stream();
        }
    }

}
