/*
 * Declares one operation that writes a code studio bundle for a path into an HTTP response.
 */
package com.daltetra.dip.codestudio.runtime;

import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletResponse;

public interface CodeStudioLibsProvider {
    void getCodeStudioBundle_NT(AuthCtx ctx, String path, String basePath, HttpServletResponse httpServletResponse) throws Exception;
}
