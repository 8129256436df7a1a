/*
 * Signals an HTTP request that completed with a failing status, carrying the provider error code
 * plus the numeric status and reason phrase.
 */
package com.daltetra.dip.datasets.fs;

import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dss.shadelib.org.apache.http.StatusLine;

public class HTTPSourceException extends CodedIOException {

    private static final long serialVersionUID = 1L;

    HTTPSourceException(StatusLine statusLine) {
        this(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    HTTPSourceException(int statusCode, String statusReason) {
        // For status 404 with reason "Not Found" the message is "HTTP 404: Not Found".
        super(FSProviderCodes.ERR_FSPROVIDER_HTTP_REQUEST_FAILED_STATUS, "HTTP " + statusCode + ": " + statusReason);
        this.statusCode = statusCode;
        this.statusReason = statusReason;
    }

    public final int statusCode;
    public final String statusReason;
}
