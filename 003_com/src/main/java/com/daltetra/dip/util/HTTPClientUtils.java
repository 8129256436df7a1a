/*
 * Performs HTTP GETs on a fresh client per call, with optional extra headers and proxy settings:
 * one decodes a JSON response into a given class, the other streams a response body into a file.
 * The download first sends a HEAD to learn the body length, then wraps the file stream in a
 * counting stream that reports progress as a percentage or as raw bytes. During the copy, a
 * progress state and an abort hook that closes that stream are pushed. Each method shuts down its
 * client's connection manager on exit and wraps failures in its try block as IOException.
 */
package com.daltetra.dip.util;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpHead;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class HTTPClientUtils extends HTTPClientBaseUtils{

	public static <T> T getFromJSON_GET(String url, Class<T> ofClass, Map<String,String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException{
		final HttpGet get = new HttpGet(url);

		if(specialHeaders != null){
			for(Map.Entry<String, String> specialHeader : specialHeaders.entrySet()){
				get.setHeader(specialHeader.getKey(), specialHeader.getValue());
			}
		}

		DefaultHttpClient client = new DefaultHttpClient();
		ConnectionUtils.setHttpClientProxy(client, proxySettings);
		try {
			HttpResponse resp = client.execute(get);
			try {
				// The entity is consumed in the finally even when handleJSONResp throws, so the
				// connection is released before the manager shuts down.
				return InternalAPIClient.handleJSONResp(resp, ofClass);
			} finally {
				EntityUtils.consume(resp.getEntity());
			}
		} catch (Exception e) {
			// Any exception, including an APIErrorException raised while handling the response,
			// becomes the cause of this IOException.
			throw new IOException("Error while trying to GET url", e);
		}finally{
			client.getConnectionManager().shutdown();
		}
	}

	/** Helper to attach a progress to an outputstream, basing on expected length,
	 * in order to report progress during copy operation */
	private static class ProgressOutputStream extends OutputStream {

		private OutputStream underlying ;
		/**
		 * Zero or negative means the length is unknown, which switches reporting from percent to
		 * bytes.
		 */
		private long expectedLength;
		private long count; // number of bytes written

		public ProgressOutputStream(OutputStream underlying, long expectedLength) {
			super();
			this.underlying = underlying;
			this.expectedLength = expectedLength;
			this.count = 0L;
		}

		private void incrementCount(int amount) throws IOException {
			count += amount;
			try {
				if (expectedLength > 0L) {
					// For example, 512 bytes written of an expected 2048 reports 25.0.
					FutureProgress.updateState(100.0 * count / expectedLength);
				} else {
					// With no known length, the raw count of bytes written so far is reported.
					FutureProgress.updateState(count);
				}
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the stream closed, and the interruption is
				// wrapped so it fits the IOException signatures of OutputStream.
				Thread.currentThread().interrupt();
				this.close();
				throw new IOException(e);
			}
		}

		@Override
		public void close() throws IOException {
			underlying.close();
		}

		@Override
		public void flush() throws IOException {
			underlying.flush();
		}

		@Override
		public void write(int b) throws IOException {
			underlying.write(b);
			// Progress is reported after every write call, so single-byte writes report once per
			// byte.
			incrementCount(1);
		}

		@Override
		public void write(byte[] b) throws IOException {
			underlying.write(b);
			// The call goes straight to the underlying array write, and the whole array length is
			// counted.
			incrementCount(b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			underlying.write(b, off, len);
			incrementCount(len);
		}
	}

	/**
	 * Special headers are set on both the HEAD and the GET.
	 */
	public static void downloadToFile(String url, File target, Map<String,String> specialHeaders, @Nullable ProxySettings proxySettings) throws IOException, APIError.APIErrorException{
		final HttpHead head=new HttpHead(url);
		final HttpGet get = new HttpGet(url);

		if(specialHeaders != null){
			for(Map.Entry<String, String> specialHeader : specialHeaders.entrySet()){
				head.setHeader(specialHeader.getKey(), specialHeader.getValue());
				get.setHeader(specialHeader.getKey(), specialHeader.getValue());
			}
		}
		long expectedLength;

		DefaultHttpClient client = new DefaultHttpClient();
		ConnectionUtils.setHttpClientProxy(client, proxySettings);
		try {
			// A HEAD failure, a non-200 HEAD or a missing Content-Length all leave expectedLength
			// at -1, which reports bytes instead of a percentage.
			try{
				HttpResponse headResp=client.execute(head);
				if(headResp.getStatusLine().getStatusCode() == 200 && headResp.containsHeader("Content-Length")){
					// A malformed value makes parseLong throw, which the catch below turns into
					// -1. A Content-Length of 0 is kept but later treated as unknown, because the
					// checks test for a value greater than zero.
					expectedLength=Long.parseLong(headResp.getFirstHeader("Content-Length").getValue());
				}else{
					expectedLength=-1L;
				}
			}catch(Exception e){
				logger.info("HEAD request not supported, assuming unbounded content", e);
				expectedLength=-1;
			}
			HttpResponse resp = client.execute(get);
			try {
				int code = resp.getStatusLine().getStatusCode();
				if(code == 200 ) {
					// copy with progress report
					InputStream is = resp.getEntity().getContent();
					// With a known length the state total is 100.0 with unit NONE; otherwise it is
					// 0.0 with unit SIZE. The resources close in reverse order: the abort hook
					// first, then the progress state, then the file stream.
					try (OutputStream os = new ProgressOutputStream(new FileOutputStream(target), expectedLength);
							FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Downloading", expectedLength>0 ? 100.0 : 0.0, expectedLength>0 ? FutureProgressState.StateUnit.NONE : FutureProgressState.StateUnit.SIZE);
							FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new DownloadAborter(os))
							)
					{
						IOUtils.copy(is, os);
					}
				} else {
					// A non-200 body is read as UTF-8 text and put into the exception message.
					String s = IOUtils.toString(resp.getEntity().getContent(), "utf8");
					throw new IOException("Unknown error while GETting: " + s);
				}
			} catch (Exception e) {
				// Aborting drops the connection after a failed or partial read instead of
				// returning it for reuse. The exception is then rethrown to the outer wrap.
				get.abort();
				throw e;
			}finally{
				EntityUtils.consume(resp.getEntity());
			}
		} catch (Exception e) {
			throw new IOException("Error while trying to downlod URL", e);
		}finally{
			client.getConnectionManager().shutdown();
		}
	}

	private static class DownloadAborter implements Runnable {
		private OutputStream os;

		public DownloadAborter(OutputStream os) {
			this.os = os;
		}

		@Override
		public void run() {
			try {
				// Closing the progress stream closes the file stream, so the copy's next write
				// fails with an IOException. Errors from the close itself are ignored.
				os.close();
			} catch (IOException e) {
				// ok
			}
		}
	}


	/**
	 * A private constructor means the class is used only through its static methods.
	 */
	private HTTPClientUtils() {}

	/**
	 * Used only to log a failed HEAD before falling back to an unknown length.
	 */
	private static Logger logger = Logger.getLogger("dip.http.utils");
}
