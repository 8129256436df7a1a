/*
 * Adapts an Apache HTTP request so an AWS SDK signer can read its method, endpoint, path, query
 * parameters, headers and body, and write signature headers back onto it. Every read is taken live
 * from the wrapped request, so a signer sees the request exactly as built. Header writes go
 * straight onto the wrapped request. Parameter and content setters are no-ops, so the URI and
 * entity are the only sources for those values.
 */
package com.daltetra.dip.datasets.elasticsearch;

import com.daltetra.dss.shadelib.com.amazonaws.ReadLimitInfo;
import com.daltetra.dss.shadelib.com.amazonaws.SDKGlobalTime;
import com.daltetra.dss.shadelib.com.amazonaws.SignableRequest;
import com.daltetra.dss.shadelib.com.amazonaws.http.HttpMethodName;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntityEnclosingRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;

public class AWSSignableRequest implements SignableRequest<HttpUriRequest> {
	private final HttpUriRequest request;
	
	public AWSSignableRequest(HttpUriRequest request) {
		this.request = request;
	}
	
	@Override
	public void addHeader(String key, String value) {
		this.request.addHeader(key, value);
	}

	@Override
	public void addParameter(String name, String value) {
		// Parameters are read from the wrapped request's URI
	}

	@Override
	public void setContent(InputStream inputStream) {
		// Content is read from the wrapped request's entity
	}
	
	@Override
	public Map<String, String> getHeaders() {
		// The placeholder entry goes in before the copy loop, so a header of exactly the same name
		// on the request replaces it. Headers repeated under one name collapse to the last one
		// seen, because each later put overwrites the earlier value.
		Map<String, String> headers = new HashMap<>();
		headers.put("x-amz-content-sha256", "required");
		for(Header header : this.request.getAllHeaders()) {
			headers.put(header.getName(), String.join(";", header.getValue()));
		}
		return headers;
	}

	@Override
	public String getResourcePath() {
		return this.request.getURI().getRawPath();
	}

	@Override
	public Map<String, List<String>> getParameters() {
		// Query parameters are parsed from the URI. Repeated names keep every value in query
		// order, so "?a=1&a=2" yields a -> [1, 2]. Pairs with a null name are dropped.
		URIBuilder uriBuilder = new URIBuilder(this.request.getURI());
		Map<String, List<String>> params = new HashMap<>();
		for (final NameValuePair q : uriBuilder.getQueryParams()) {
			if (q.getName() != null) {
				params.computeIfAbsent(q.getName(), (k) -> new ArrayList<>()).add(q.getValue());
			}
		}
		return params;
	}

	@Override
	public URI getEndpoint() {
		try {
			URI uri = this.request.getURI();
			// Only scheme, host and port are kept; path, query and fragment are stripped. A URI
			// without an explicit port passes -1, which leaves the port out of the endpoint.
			return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null, null, null);
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public HttpMethodName getHttpMethod() {
		// The method string must match an SDK enum constant exactly, or valueOf throws
		// IllegalArgumentException.
		return HttpMethodName.valueOf(this.request.getMethod());
	}
	
	@Override
	public int getTimeOffset() {
		return SDKGlobalTime.getGlobalTimeOffset();
	}

	@Override
	public InputStream getContent() {
		InputStream content = null;
		// Only entity-enclosing requests such as POST or PUT can carry a body. Other requests, or
		// an enclosing request with no entity, yield null. An IOException from the entity is
		// rethrown unchecked because the interface method declares no checked exceptions.
		if(this.request instanceof HttpEntityEnclosingRequestBase) {
			HttpEntity entity = ((HttpEntityEnclosingRequest) this.request).getEntity();
			if (entity != null) {
				try {
					content = entity.getContent();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return content;
	}
	
	@Override
	public InputStream getContentUnwrapped() {
		return getContent();
	}
	
	@Override
	public ReadLimitInfo getReadLimitInfo() {
		return null;
	}

	@Override
	public HttpUriRequest getOriginalRequestObject() {
		return request;
	}
}
