// Stand-in for the SPNEGO library's response wrapper, which is not served by the registries of this build (see the class comment).
package net.sourceforge.spnego;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * Stand-in for the response wrapper of the net.sourceforge.spnego library, which is not served by
 * the registries of this build: a response that records whether a status was set on it.
 */
public class SpnegoHttpServletResponse extends HttpServletResponseWrapper {
    private boolean statusSet;

    public SpnegoHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    @Override
    public void setStatus(int sc) {
        super.setStatus(sc);
        statusSet = true;
    }

    public boolean isStatusSet() {
        return statusSet;
    }
}
