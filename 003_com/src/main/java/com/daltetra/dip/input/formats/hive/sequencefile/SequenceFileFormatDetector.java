/*
 * Recognizes Hadoop sequence files by the three-byte magic at the start of the header and offers
 * them as a single candidate, with a default sequence file configuration, the type from
 * SequenceFileFormatMeta and empty metadata.
 */
package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.input.formats.BinaryHeader;
import com.daltetra.dip.input.formats.InputFormatsDetector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class SequenceFileFormatDetector {
    private static final byte[] SEQUENCEFILE_MAGIC = {'S', 'E', 'Q'};

    /**
     * Returns one sequence file candidate when the header starts with the bytes "SEQ", and an
     * empty list otherwise.
     */
    public Collection<? extends InputFormatsDetector.FormatWithMetadata> detect(BinaryHeader header) {
        // A header shorter than the magic cannot match; this check also keeps copyOfRange from
        // padding the header with zeros.
        if (header.bytes.length < SEQUENCEFILE_MAGIC.length)
            return Collections.emptyList();

        if (Arrays.equals(SEQUENCEFILE_MAGIC, Arrays.copyOfRange(header.bytes, 0, SEQUENCEFILE_MAGIC.length))) {
            InputFormatsDetector.FormatWithMetadata fwm = new InputFormatsDetector.FormatWithMetadata();
            fwm.detectionScore = 600;
            fwm.params = new SequenceFileFormatConfig();
            fwm.type = SequenceFileFormatMeta.META.getType();
            fwm.metadata = new HashMap<>();
            return Arrays.asList(fwm);
        }
        return Collections.emptyList();
    }
}
