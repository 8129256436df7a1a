/*
 * Abstracts a text source read one line per readLine call.
 */
package com.daltetra.dip.input.stream;

import java.io.IOException;

public interface LineReader {

	public String readLine() throws IOException;

}
