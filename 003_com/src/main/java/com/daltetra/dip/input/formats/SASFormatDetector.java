/*
 * Detects SAS files. detect proposes the "sas" format for any file without reading it.
 * recomputeMetadata acts only for the "sas" id: it opens the decompressed stream and runs a
 * SasReader over it with a callback that collects nothing. An exception from that read reaches the
 * caller, and the stream is closed either way. Any other id returns null.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.fs.FSDatasetUtils;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.security.AuthCtx;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eobjects.sassy.SasColumnType;
import org.eobjects.sassy.SasReader;
import org.eobjects.sassy.SasReaderCallback;

public class SASFormatDetector implements FileBasedFormatDetector {

    /**
     * Callback whose column hook records nothing and whose readData and row both answer false.
     */
    static class SASReadMeta implements SasReaderCallback {
        @Override
        public void column(int index, String columnName, String columnLogicalName, SasColumnType sasColumnType, int indexLength) {
        }

        @Override
        public boolean readData() {
            return false;
        }

        @Override
        public boolean row(int i, Object[] objects) {
            return false;
        }
    }

    @Override
    public List<InputFormatsDetector.FormatWithMetadata> detect(Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        // The single entry carries only the type and no metadata values.
        InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
        fwm.type = "sas";
        ArrayList<InputFormatsDetector.FormatWithMetadata> list = new ArrayList<>();
        list.add(fwm);
        return list;
    }

    @Override
    public Map<String, String> recomputeMetadata(AuthCtx authCtx, String autodetectedFormatId, Dataset dataset, FSDatasetUtils.PathsBasedSplit split, FSPath path, String filename) throws Exception {
        if (autodetectedFormatId.equals("sas")) {
            Map<String, String> meta = new HashMap<>();
            // read metadata
            EnrichedInputStream eis = split.getStreamForPath(path);
            try (InputStream stream = eis.decompressedStream()) {
                SASReadMeta rd = new SASReadMeta();
                // The path text is passed to SasReader together with the decompressed stream.
                SasReader reader = new SasReader(stream, path.path());
                reader.read(rd);
            }

            return meta;
        } else {
            return null;
        }
    }
}
