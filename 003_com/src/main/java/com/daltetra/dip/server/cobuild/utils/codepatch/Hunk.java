package com.daltetra.dip.server.cobuild.utils.codepatch;

import java.util.List;

/**
 * One hunk of a TextPatch: the original lines from fromHash to toHash, both inclusive, are
 * replaced by replacementLines. The hashes are line hash tokens such as "2:9df"; "0:000" stands
 * for the position before the first line.
 */
public record Hunk(String fromHash, String toHash, List<String> replacementLines) {
}
