package com.daltetra.dip.shaker.processors.typespecific;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Makes a visitor id from what identifies a visitor in a log line (IP address, user agent, ...):
 * the same values, in the same order, always give the same id. Empty values count as absent.
 */
public class VisitorIdGeneratorAlgorithm {

    /** 16 hexadecimal characters */
    public String generateId(List<String> values) {
        StringBuilder key = new StringBuilder();
        for (String value : values) {
            key.append(value == null ? "" : value).append('\u0001');
        }
        return Hashing.sha256().hashString(key, StandardCharsets.UTF_8).toString().substring(0, 16);
    }
}
