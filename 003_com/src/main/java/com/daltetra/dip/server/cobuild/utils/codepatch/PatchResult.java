package com.daltetra.dip.server.cobuild.utils.codepatch;

import java.util.List;

/**
 * The content obtained by applying a text patch, with the warnings met while parsing the patch.
 */
public record PatchResult(String patchedContent, List<String> parsingWarnings) {
}
