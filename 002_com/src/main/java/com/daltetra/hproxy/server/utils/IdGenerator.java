/*
 * Builds ids such as R123456C0 from a secure random int and a shared counter.
 */
package com.daltetra.hproxy.server.utils;

import java.security.SecureRandom;

public class IdGenerator {

	private static SecureRandom random;

	static {
		random = new SecureRandom();
	}
	
	private static int counter = 0;

	public static synchronized String generate() {
		int rand = random.nextInt();
		// Math.abs(Integer.MIN_VALUE) is still negative, so that one value is mapped to 0.
		rand = rand == Integer.MIN_VALUE ? 0 : rand;
		return "R" + Math.abs(rand) + "C" + (counter++);
	}
}
