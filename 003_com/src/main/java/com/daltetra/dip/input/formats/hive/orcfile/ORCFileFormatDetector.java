/*
 * Recognises ORC data by checking whether a binary header starts with the bytes O, R, C. A match
 * yields one candidate whose type comes from ORCFileFormatMeta, with a fresh default
 * ORCFileFormatConfig, a score of 600 and empty metadata.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

import com.daltetra.dip.input.formats.BinaryHeader;
import com.daltetra.dip.input.formats.InputFormatsDetector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class ORCFileFormatDetector {
    private static final byte[] ORCFILE_MAGIC = {'O', 'R', 'C'};

    public Collection<? extends InputFormatsDetector.FormatWithMetadata> detect(BinaryHeader header) {

        // A header shorter than the three-byte magic cannot hold it, so it gives an empty list.
        if (header.bytes.length < ORCFILE_MAGIC.length)
            return Collections.emptyList();

        if (Arrays.equals(ORCFILE_MAGIC, Arrays.copyOfRange(header.bytes, 0, ORCFILE_MAGIC.length))) {
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.detectionScore = 600;
            fwm.params = new ORCFileFormatConfig();
            fwm.type = ORCFileFormatMeta.META.getType();
            fwm.metadata = new HashMap<>();
            return Arrays.asList(fwm);
        }
        return Collections.emptyList();
    }
}
