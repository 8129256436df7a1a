/*
 * Recognises Avro container files from the first bytes of a header. When the leading bytes match
 * the magic sequence, it proposes a single Avro format with default configuration, a fixed
 * detection score and empty metadata; otherwise it proposes nothing.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.input.formats.BinaryHeader;
import com.daltetra.dip.input.formats.InputFormatsDetector.FormatWithMetadata;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AvroFormatDetector {

    /**
     * Avro files always start by this "Obj" header + major version number
     */
    private static final byte[] AVRO_MAGIC = new byte[]{79, 98, 106, 1};

    public List<FormatWithMetadata> detect(BinaryHeader header) {
        // Without this guard, copyOfRange would pad a short header with zeros instead of failing,
        // so the length is checked first.
        if (header.bytes.length < 4) {
            return Collections.emptyList();
        }
        if (Arrays.equals(AVRO_MAGIC, Arrays.copyOfRange(header.bytes, 0, AVRO_MAGIC.length))) {
            FormatWithMetadata fwm = new FormatWithMetadata();
            fwm.detectionScore = 601.0;
            fwm.params = new AvroFormatConfig();
            fwm.type = AvroFormatMeta.META.getType();
            fwm.metadata = new HashMap<>();
            return Arrays.asList(fwm);
        }
        return Collections.emptyList();
    }


}
