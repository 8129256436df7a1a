/*
 * A zero-complexity token matching any text, lazily as .*? or greedily as .*.
 */
package com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.token;

public class Anything extends SimpleToken {
	public Anything(boolean lazy) {
		super((lazy ? ".*?" : ".*"), 0);		
	}
}
