/*
 * IOException that RetryingWriter retries on, carrying the cause's text as its message, or a fixed
 * name when no cause is given.
 */
package com.daltetra.dip.sql.bigquery;

import java.io.IOException;

public class WriteStreamNotFoundException extends IOException {
	public WriteStreamNotFoundException(Throwable t) {
		super(t != null ? (t.toString() != null ? t.toString() : t.getClass().getName()) : "WriteStreamNotFoundException", t);
	}
}
