package com.daltetra.gh.server;

import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.google.common.base.Joiner;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Adds the CORS headers of Govern's general settings to the public API answers whose Origin
 * matches a configured pattern ("*" matches any origin, other entries are regular expressions).
 */
@Component("CorsFilter")
public class CorsFilter extends OncePerRequestFilter {
	/**
	 * Source of the CORS settings, queried on every request.
	 */
	@Autowired
	GeneralSettingsDAO generalSettingsDAO;

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res,
			FilterChain filterChain) throws ServletException, IOException {
		String origin = req.getHeader("Origin");
		// The headers below are added only when the Origin passes the pattern check.
		GeneralSettingsDAO.CorsSettings corsSettings = generalSettingsDAO.getUnsafeAutoTXN().corsSettings;
		if (doesOriginMatchCorsFilter(origin, corsSettings.accessControlAllowOriginRegExps)) {
			// Echoes the request's own origin rather than "*", even when the "*" entry is what
			// matched.
			res.addHeader("Access-Control-Allow-Origin", origin);
			// Each list is joined with ", " into one header value, and an empty list leaves its
			// header out; e.g. methods [GET, POST] gives "GET, POST".
			if (corsSettings.accessControlAllowHeaders.size() > 0) {
				res.addHeader("Access-Control-Allow-Headers", Joiner.on(", ").join(corsSettings.accessControlAllowHeaders));
			}
			if (corsSettings.accessControlAllowMethods.size() > 0) {
				res.addHeader("Access-Control-Allow-Methods", Joiner.on(", ").join(corsSettings.accessControlAllowMethods));
			}
			if (corsSettings.accessControlExposeHeaders.size() > 0) {
				res.addHeader("Access-Control-Expose-Headers", Joiner.on(", ").join(corsSettings.accessControlExposeHeaders));
			}
			if (corsSettings.accessControlMaxAge != null) {
				res.addHeader("Access-Control-Max-Age", String.valueOf(corsSettings.accessControlMaxAge));
			}
			if (corsSettings.accessControlAllowCredentials) {
				res.addHeader("Access-Control-Allow-Credentials", "true");
			}
		}
		// The chain continues whether or not the origin matched; a non-matching origin just gets
		// no CORS headers.
		filterChain.doFilter(req, res);
	}

	private boolean doesOriginMatchCorsFilter(String origin, Set<String> accessControlAllowOrigin) {
		// Requests without an Origin header get no CORS headers.
		if (origin == null) {
			return false;
		}
		if (accessControlAllowOrigin.contains("*")) {
			return true;
		}
		for (String corsOriginRegExp : accessControlAllowOrigin) {
			if (origin.matches(corsOriginRegExp)) {
				return true;
			}
		}
		return false;
	}
}
