/*
 * Holds bytes as a standard base64 string plus a content type, both as public fields.
 */
package com.daltetra.dip.util;

import com.google.common.io.BaseEncoding;

public class EncodedContent {
	public String data;
	public String contentType;
	
	public EncodedContent(byte[] content, String contentType) {
		this.data = BaseEncoding.base64().encode(content);
		this.contentType = contentType;
	}
}
