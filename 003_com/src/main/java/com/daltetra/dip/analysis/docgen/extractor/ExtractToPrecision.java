package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;

/**
 * Reads one numeric value at a JsonPath and renders it with a fixed number of significant digits.
 */
public class ExtractToPrecision implements ModelExtractor<String> {
	
	private final JsonPath compiled;
	private final String jsonPath;
	private final int precision;
	
	/** Formats a number with the given number of significant digits */
	public static String toPrecision(double number, int digits) {
		// falls back to 16 significant digits when digits is not positive,
		// then strips the leading 0 of the exponent to avoid e+0X
        return String.format("%." + (digits > 0 ? digits : 16) + "g", number)
        		.replace("e+0", "e+")
                .replace("e-0", "e-");
    }
	
	public ExtractToPrecision(String jsonPath, int precision) {
		// The path is compiled once here, so a malformed path fails when the extractor is built
		// rather than on each extract call.
		this.compiled = JsonPath.compile(jsonPath);
		this.jsonPath = jsonPath;
		this.precision = precision;
	}
	
	@Override
	public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
		try {
			Object out = documentContext.read(compiled);
			// A null result, or a list from a path matching several nodes, is reported with the
			// same error as a missing path.
			if (out instanceof Number) {
				// For example, precision 3 turns 1234.5678 into "1.23e+3".
				return toPrecision(((Number) out).doubleValue(), precision);
			} else {
				throw new IOException("Cannot extract the JsonPath \""+this.jsonPath+"\".");
			}
		} catch (PathNotFoundException e) {
			throw new IOException("Cannot extract the JsonPath \""+this.jsonPath+"\".");
		}
		
	}
}
