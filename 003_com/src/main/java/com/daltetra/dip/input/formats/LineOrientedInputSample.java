package com.daltetra.dip.input.formats;

import java.util.ArrayList;
import java.util.List;

/**
 * The first lines of a file, decoded with one charset, that text format detectors work on.
 */
public class LineOrientedInputSample {
    /** The charset that decoded the sample */
    public String usedCharset;
    /** The lines with their separators, as one text */
    public StringBuilder allLines = new StringBuilder();
    /** The lines without their separators */
    public List<String> lines = new ArrayList<>();
    /** Set when a line was longer than the reader accepts; the sample stops at that line */
    public boolean hadHugeLines;
}
