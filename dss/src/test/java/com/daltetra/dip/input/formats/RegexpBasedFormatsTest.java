package com.daltetra.dip.input.formats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** Detection of the built-in log layouts on a sample of lines: a layout fits when at least half the lines (rounded down) match. */
class RegexpBasedFormatsTest {
    static final String ACCESS = "127.0.0.1 - frank [10/Oct/2000:13:55:36 -0700] \"GET /a.gif HTTP/1.0\" 200 2326 \"-\" \"Mozilla/4.08\"";
    static final String SYSLOG = "Oct 11 22:14:15 myhost sshd[123]: Accepted password for ann";

    static List<String> detected(String... lines) {
        LineOrientedInputSample sample = new LineOrientedInputSample();
        sample.lines.addAll(List.of(lines));
        return new RegexpBasedFormats().detect(sample).stream().map(f -> f.type + ":" + (int) f.detectionScore).toList();
    }

    @Test
    void layoutsFitOnHalfTheLines() {
        assertEquals(List.of("apache_combined:800"), detected(ACCESS, "noise", "more noise"));
        assertEquals(List.of(), detected(ACCESS, "noise", "more noise", "still noise"));
        assertEquals(List.of("syslog:600"), detected(SYSLOG, "  " + SYSLOG + "  "));
        assertEquals(List.of("apache_combined:800", "syslog:600"), detected(ACCESS, SYSLOG));
        assertEquals(List.of(), detected());
    }

    /** Syslog pads days 1 to 9 with a space, not a zero */
    @Test
    void syslogDayPaddedWithSpace() {
        assertEquals(List.of("syslog:600"), detected("Oct  1 22:14:15 myhost sshd[123]: Accepted password for ann"));
    }
}
