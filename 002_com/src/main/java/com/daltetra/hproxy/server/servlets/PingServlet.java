/*
 * Health check endpoint. Any HTTP method on /ping answers a PingResponse with ok set to true, once
 * the base class has accepted the shared secret.
 */
package com.daltetra.hproxy.server.servlets;

import com.daltetra.hproxy.model.PingResponse;
import com.daltetra.hproxy.server.Context;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

public class PingServlet extends BaseServlet {
	private static final long serialVersionUID = -1L;

	public PingServlet(Context ctx) {
	    super(ctx);
	}

    @Override
	public void serviceCall(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo();
		logger.info("Received command : " + path);
		try {
			switch (path) {
			case "/ping":
				handlePing(resp);
				break;
			// Any other path, including a null one through the catch below, yields a 500 JSON
			// error.
			default:
				sendError(resp, new Exception("Unknown command"));
				break;
			}
		} catch (Throwable e) {
			sendError(resp, e);
		}
	}

	private void handlePing(HttpServletResponse resp) throws IOException {
		logger.info("Received ping");
		PingResponse pr = new PingResponse();
		pr.ok = true;
		writeJSON(resp, pr);
	}
	
	/**
	 * Declared last, but static initialization runs before any instance exists, so the handlers
	 * can use it.
	 */
	private static Logger logger = Logger.getLogger(PingServlet.class);
}
