/*
 * Format parameters base that adds a compression name, empty by default.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.coremodel.FormatParams;

public abstract class CompressibleFormatParams implements FormatParams {

	// e.g. TARGZ, GZIP
    public String compress = "";
}
