/*
 * Plain public fields describing one suggestions query.
 */
package com.daltetra.dip.shaker.server;

public class SuggestionsRequest {
	public String type;
	public int row;
	public String column;
	public int startOffset;
	public int endOffset;
	public String content;
}
