/*
 * An OutputStream that gathers bytes into lines, stamps each complete line with the local time and
 * stores it in a 500000-character rolling buffer. toString returns the text still retained.
 */
package com.daltetra.hproxy.server.utils;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogCollector extends OutputStream {
	ByteArrayOutputStream inside = new ByteArrayOutputStream();
	LinkedStringBuffer buffer = new LinkedStringBuffer(500000);

	DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss");

	boolean wasOk;

	@Override
	public synchronized void write(int b) throws IOException {
		inside.write(b);
		if (b == '\n') {
			String logString = inside.toString();

			boolean isOk = logString.equals("OK\n");

			// Of consecutive lines that are exactly OK, only the first is stored.
			if (!isOk || !wasOk) {
				buffer.write("[" + dtf.print(DateTime.now()) + "]" + "  - " + logString);
			}

			wasOk = isOk;

			inside.reset();
		}
	}

	@Override
	public synchronized String toString() {
		// Flushes any pending partial line, without a timestamp, so it appears in the returned
		// text.
		buffer.write(inside.toString());
		inside.reset();

		return buffer.read();
	}
}
