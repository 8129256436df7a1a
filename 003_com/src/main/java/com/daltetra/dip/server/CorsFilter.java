/*
 * Adds CORS response headers when a request's Origin matches an allowed-origin pattern from the
 * general settings, which are fetched through the DAO on every request. The request always
 * continues down the filter chain: requests that do not match get no CORS headers but are not
 * rejected.
 */
package com.daltetra.dip.server;

import com.daltetra.dip.dao.GeneralSettingsDAO;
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

@Component("CorsFilter")
public class CorsFilter extends OncePerRequestFilter {
	@Autowired
	GeneralSettingsDAO generalSettingsDAO;

	@Override
	protected void doFilterInternal(HttpServletRequest req, HttpServletResponse res,
			FilterChain filterChain) throws ServletException, IOException {
		String origin = req.getHeader("Origin");

		GeneralSettingsDAO.CorsSettings corsSettings = generalSettingsDAO.getUnsafeAutoTXN().corsSettings;

		if (doesOriginMatchCorsFilter(origin, corsSettings.accessControlAllowOriginRegExps)) {
			// The request's own origin is echoed back, not the pattern that matched, so a "*"
			// entry still produces a concrete origin value.
			res.addHeader("Access-Control-Allow-Origin", origin);
			// Each list header is written only when its list is non-empty, joined with ", ", e.g.
			// methods GET and POST give "GET, POST".
			if (corsSettings.accessControlAllowHeaders.size() > 0) {
				res.addHeader("Access-Control-Allow-Headers",
						Joiner.on(", ").join(corsSettings.accessControlAllowHeaders));
			}

			if (corsSettings.accessControlAllowMethods.size() > 0) {
				res.addHeader("Access-Control-Allow-Methods",
						Joiner.on(", ").join(corsSettings.accessControlAllowMethods));
			}

			if (corsSettings.accessControlExposeHeaders.size() > 0) {
				res.addHeader("Access-Control-Expose-Headers",
						Joiner.on(", ").join(corsSettings.accessControlExposeHeaders));
			}

			// Max-Age is optional; null leaves the header out.
			if (corsSettings.accessControlMaxAge != null) {
				res.addHeader("Access-Control-Max-Age", String.valueOf(corsSettings.accessControlMaxAge));
			}

			if (corsSettings.accessControlAllowCredentials) {
				res.addHeader("Access-Control-Allow-Credentials", "true");
			}
		}

		filterChain.doFilter(req, res);
	}

	private boolean doesOriginMatchCorsFilter(String origin, Set<String> accessControlAllowOrigin) {
		// A request with no Origin header never gets CORS headers.
		if (origin == null) {
			return false;
		}

		// A "*" entry matches any origin before any pattern is tried.
		if (accessControlAllowOrigin.contains("*")) {
			return true;
		}

		for (String corsOriginRegExp : accessControlAllowOrigin) {
			// String.matches needs the whole origin to match: pattern "a.*" matches "abc", but
			// pattern "b" does not match "abc".
			if (origin.matches(corsOriginRegExp)) {
				return true;
			}
		}

		return false;
	}
}
