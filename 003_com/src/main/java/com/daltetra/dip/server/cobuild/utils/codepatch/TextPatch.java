package com.daltetra.dip.server.cobuild.utils.codepatch;

import java.util.List;

/**
 * A parsed text patch: the MD5 of the content it was built against, its hunks in order, and the
 * warnings met while parsing it.
 */
public record TextPatch(String baseMd5, List<Hunk> hunks, List<String> parsingWarnings) {
}
