package com.daltetra.dip.util.jcleanstack;

import com.daltetra.dip.exceptions.StackTraceElt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Collapses the frames that a flattened exception chain repeats. In a chain "frames of t, CausedBy,
 * frames of the cause, ...", the trace of each cause ends with the frames it shares with the trace
 * of the exception that wraps it; those shared frames are dropped from the cause, as Java's
 * "... n more" does.
 */
public class StackUnicizer {
    private StackUnicizer() {
    }

    public static void unicizeStackTrace(List<StackTraceElt> stackTrace) {
        if (stackTrace == null || stackTrace.isEmpty()) {
            return;
        }
        // Split into segments: each starts after a CausedBy entry, which stays at its head
        List<List<StackTraceElt>> segments = new ArrayList<>();
        List<StackTraceElt> current = new ArrayList<>();
        segments.add(current);
        for (StackTraceElt elt : stackTrace) {
            if ("CausedBy".equals(elt.file)) {
                current = new ArrayList<>();
                segments.add(current);
            }
            current.add(elt);
        }

        List<StackTraceElt> result = new ArrayList<>(stackTrace.size());
        List<StackTraceElt> previous = null;
        for (List<StackTraceElt> segment : segments) {
            int kept = segment.size();
            if (previous != null) {
                int common = 0;
                // The CausedBy entry at index 0 is never part of the common tail
                while (common < segment.size() - 1 && common < previous.size()
                        && sameFrame(segment.get(segment.size() - 1 - common), previous.get(previous.size() - 1 - common))) {
                    common++;
                }
                kept = segment.size() - common;
            }
            result.addAll(segment.subList(0, kept));
            previous = segment;
        }
        stackTrace.clear();
        stackTrace.addAll(result);
    }

    private static boolean sameFrame(StackTraceElt a, StackTraceElt b) {
        return a.line == b.line && Objects.equals(a.file, b.file) && Objects.equals(a.function, b.function);
    }
}
