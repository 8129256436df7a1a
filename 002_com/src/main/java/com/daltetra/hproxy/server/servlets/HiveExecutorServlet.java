/*
 * Serves Hive query validation. /check reads a JSON ValidationQuery, runs the Hive Checker with
 * this servlet's class loader and the context's Hadoop filesystem, and writes the result as JSON.
 */
package com.daltetra.hproxy.server.servlets;

import com.daltetra.hproxy.model.hive.ValidationQuery;
import com.daltetra.hproxy.server.Context;
import com.daltetra.hproxy.server.hive.checker.Checker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class HiveExecutorServlet extends BaseServlet {
    private static final long serialVersionUID = 1L;

    private ClassLoader checkerClassLoader;

    public HiveExecutorServlet(Context ctx) {
        super(ctx);
        // Acquired once and kept for the servlet's lifetime, so every check reuses this sandbox,
        // hive and hive-additional loader.
        checkerClassLoader = ctx.getClassLoaderPool().requirePooled("sandbox", "hive", "hive-additional");
    }

    @Override
	public void serviceCall(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo();

		try {
			switch (path) {
			case "/check":
				handleCheck(req, resp);
				break;
			default:
				sendError(resp, new Exception("Unknown command"));
				break;
			}
		} catch (Throwable e) {
			// Catching Throwable also covers a null path info, because switching on a null string
			// throws NullPointerException. Every failure becomes a 500 JSON error.
			sendError(resp, e);
		}

	}

	@Override
	public void destroy() {
	}

	private void handleCheck(HttpServletRequest req, HttpServletResponse resp) throws Throwable {
		ValidationQuery query = getParameter(req, "query", ValidationQuery.class);
		writeJSON(resp, new Checker(checkerClassLoader, getContext().getHadoopFS()).check(query));
	}


}
