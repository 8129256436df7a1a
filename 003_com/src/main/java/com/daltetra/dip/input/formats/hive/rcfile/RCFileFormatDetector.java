/*
 * Recognises RCFile data by checking whether a binary header starts with the bytes R, C, F. A
 * match yields one candidate of type rcfile, from RCFileFormatMeta.META, with a fresh default
 * RCFileFormatConfig, a score of 600 and empty metadata.
 */
package com.daltetra.dip.input.formats.hive.rcfile;

import com.daltetra.dip.input.formats.BinaryHeader;
import com.daltetra.dip.input.formats.InputFormatsDetector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class RCFileFormatDetector {
    private static final byte[] RCFILE_MAGIC = {'R', 'C', 'F'};

    public Collection<? extends InputFormatsDetector.FormatWithMetadata> detect(BinaryHeader header) {

        // A header too short to hold the three-byte magic gives no candidate.
        if (header.bytes.length < RCFILE_MAGIC.length)
            return Collections.emptyList();

        if (Arrays.equals(RCFILE_MAGIC, Arrays.copyOfRange(header.bytes, 0, RCFILE_MAGIC.length))) {
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.detectionScore = 600;
            fwm.params = new RCFileFormatConfig();
            fwm.type = RCFileFormatMeta.META.getType();
            fwm.metadata = new HashMap<>();
            return Arrays.asList(fwm);
        }
        return Collections.emptyList();
    }
}
