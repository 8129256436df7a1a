/*
 * Scores a value as an IP address, returning 0.7 or 0. Exactly three dots send it to the IPv4
 * pattern. Otherwise two or more colons, under 40 characters and a hex-digit or colon first
 * character send it to Guava's InetAddresses parser.
 */
package com.daltetra.dip.shaker.types;

import com.daltetra.dip.utils.FastSafePatternMatcher;
import com.daltetra.dip.utils.StringUtils;
import com.google.common.net.InetAddresses;

import java.util.regex.Pattern;

/**
 * Detects IPv4 and IPv6 addresses
 */
public class IPAddress extends AbstractAnumMeaning {
	
	public static final Pattern ipv4Pattern = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");

	private static final FastSafePatternMatcher m1 = new FastSafePatternMatcher(ipv4Pattern);

	@Override
	public double detects(String v) {
		if (v == null) {
			return 0;
		}
		
		// OPTIMIZATION is to start with a simple and rapid string test
		int nbDots = StringUtils.countChar(v, '.');
		if (nbDots == 3) {
			return m1.matches(v) ? 0.7 : 0;			
		}
		
		int nbColons = StringUtils.countChar(v, ':');
		if (nbColons >= 2 && v.length() < 40 && "0123456789:ABCDEFabcedf".contains("" + v.charAt(0))) {
			return InetAddresses.isInetAddress(v) ? 0.7 : 0;
		}
		
		return 0;
	}

}
