/*
 * Runs a single Twitter filter stream shared by many datasets and routes each incoming tweet to
 * the datasets whose keywords it contains. Registered datasets add their keywords to the track
 * terms and to a keyword-to-stream routing map; because the track terms are fixed when the client
 * connects, registerDataset and removeDataset stop the client and restart it if it was streaming.
 * The client pushes raw messages into a bounded queue, and a background QueueEmptier thread polls
 * it, builds a matchable string per tweet and calls process on each matching TwitterStream.
 * setConnection must supply credentials before startStreaming can connect. The emptier reads the
 * keyword maps without locking, which holds up because every mutation happens after stopStreaming
 * has joined that thread.
 */
package com.daltetra.dip.datasets.twitter;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.TwitterConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.DSSAuthCtx;
import com.twitter.hbc.ClientBuilder;
import com.twitter.hbc.core.endpoint.StatusesFilterEndpoint;
import com.twitter.hbc.core.processor.StringDelimitedProcessor;
import com.twitter.hbc.httpclient.BasicClient;
import com.twitter.hbc.httpclient.auth.Authentication;
import com.twitter.hbc.httpclient.auth.OAuth1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterStreamManager {

	/**
	 * Capacity of globalQueue, the buffer between the client and the emptier thread.
	 */
	private static final int MAX_QUEUE_SIZE = 10000;
	
	/**
	 * Distinct keywords across all registered datasets; used both as the track terms sent to
	 * Twitter and as the set iterated when matching.
	 */
	private Set<String> keywordsSet = new java.util.HashSet<String>();
	
	private Map<String, Pattern> keywordsPatterns = new HashMap<>();
	
	/**
	 * Message queue from the twitter client to this manager
	 */
	private BlockingQueue<String> globalQueue = new LinkedBlockingQueue<String>(MAX_QUEUE_SIZE);

	private AuthParameters authParameters;

	private TwitterStreamManager.QueueEmptier thread;

	private BasicClient client;
	
	private ProxySettings proxySettings;
	
	/**
	 * A dataset with several keywords is the same TwitterStream instance in each of their lists.
	 */
	private Map<String, ArrayList<TwitterStream>> keywordsRouting = new HashMap<String, ArrayList<TwitterStream>>();

	/**
	 * Streaming state is sampled before stopping so the client is reopened only if it was running
	 * and keywords remain afterwards.
	 */
	public synchronized void removeDataset(String name) {
		
		boolean restart = false;
		if (client != null) {
			restart = isStreaming();
			stopStreaming();
		}
		
		// Remove references to dataset
		Set<String> keywordsToRemove = new HashSet<>();
		boolean isClosed = false;
		for (Map.Entry<String, ArrayList<TwitterStream>> entry : keywordsRouting.entrySet()) {
			String k = entry.getKey();
			ArrayList<TwitterStream> l = entry.getValue();
			Iterator<TwitterStream> iter = l.iterator();
			while (iter.hasNext()) {
				TwitterStream s = iter.next();
				if (s.getName().equals(name)) {
					// The same instance sits in every list for the dataset's keywords, so the flag
					// keeps close from running more than once while the instance is still removed
					// from each list.
					if (!isClosed) {
						s.close();
						isClosed = true;
					}
					iter.remove();
				}
			}
			if (l.isEmpty()) {
				keywordsToRemove.add(k);
			}
		}
		
		// Remove dead ends if needed
		for (String k : keywordsToRemove) {
			keywordsRouting.remove(k);
			keywordsSet.remove(k);
			keywordsPatterns.remove(k);
		}
		
		if (hasFilters() && restart) {
			startStreaming();
		}
	}
	
	/**
	 * Builds one TwitterStream per call and adds it under each configured keyword; a keyword
	 * repeated in the config puts the stream twice in that list, so the keyword is reported twice
	 * for it.
	 */
	public synchronized void registerDataset(Dataset dataset) {
		boolean restart = false;
		if (client != null) {
			restart = isStreaming();
			stopStreaming();
		}

		TwitterStream ts = new TwitterStream(DSSAuthCtx.newNone(), dataset); 

		for (String k: dataset.getParamsAs(TwitterDatasetConfig.class).keywords) {

			if (!keywordsSet.contains(k)) {
				keywordsSet.add(k);
				keywordsPatterns.put(k, Pattern.compile(".*" + Pattern.quote(k) + ".*", Pattern.CASE_INSENSITIVE|Pattern.DOTALL));
			}
			
			ArrayList<TwitterStream> l = keywordsRouting.get(k);
			if (l == null) {
				l = new ArrayList<TwitterStream>();
				l.add(ts);
				keywordsRouting.put(k, l);
			} else {
				l.add(ts);
			}
		}
		
		// Registering a dataset does not start streaming by itself; the client is restarted only
		// if it was already running.
		if (hasFilters() && restart) {
			startStreaming();
		}
		
	}
	

	/**
	 * Not synchronized; the resolved credentials take effect at the next startStreaming. A proxy
	 * that requires authentication is rejected with an UnsupportedOperationException, which the
	 * catch below does not log.
	 */
	public void setConnection(String conn) throws DKUSecurityException, IOException {
		TwitterConnection tc;
		try {
			tc = ConnectionsDAO.get().getMandatoryConnectionAs(DSSAuthCtx.newNone(), conn, TwitterConnection.class);
			proxySettings = tc.getProxySettings();
			if (proxySettings.hasProxy() && proxySettings.hasAuthentication()) {
				throw new UnsupportedOperationException("Twitter connection doesn't support proxy authentication.");
			}
		} catch (IOException | DKUSecurityException e) {
			logger.error("Could not open twitter connection " + conn, e);
			throw e;
		}
		// Set before resolving so that getFullyResolvedCredentials_fsLike resolves the API key,
		// API secret, token key and token secret, which become the OAuth1 parameters.
		tc.forceLocalResolution = true;
		TwitterConnection.SerializableTwitterCredentials creds = tc.getFullyResolvedCredentials_fsLike(
				new ConnectionWithBasicCredential.CredentialResolutionContext(DSSAuthCtx.newNone(), null),
				TwitterConnection.SerializableTwitterCredentials.class);
		authParameters = new AuthParameters(creds.api_key, creds.api_secret,
				creds.token_key, creds.token_secret);
	}
	
	/**
	 * Each unmet precondition (no keywords, no credentials, already connected) is logged and
	 * returns without throwing.
	 */
	public synchronized void startStreaming() {
	    
		if (!hasFilters()) {
			logger.error("register a dataset before streaming");
			return;
		}
		
		if (authParameters == null) {
			logger.error("set a connection before streaming");
			return;
		}
		
		if (isStreaming()) {
			logger.error("already connected");
			return;
		}
		
		// A client that exists but reports done is torn down here so its emptier thread is joined
		// before a new one starts.
		if (client != null) {
			stopStreaming();
		}
	    
	    StatusesFilterEndpoint endpoint = new StatusesFilterEndpoint();
	    endpoint.stallWarnings(false);

	    ArrayList<String> trackTermsList = new ArrayList<String>();
	    trackTermsList.addAll(keywordsSet);
	    endpoint.trackTerms(trackTermsList);

	    // Configure and start client
	    client = new ClientBuilder() {
			@Override
			public BasicClient build() {
				BasicHttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUserAgent(params, "Hosebird-Client");

				HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
				HttpConnectionParams.setConnectionTimeout(params, connectionTimeoutMillis);
				if (proxySettings.hasProxy()) {
					params.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxySettings.host, proxySettings.port));
				}

				SchemeRegistry schemeRegistry = SchemeRegistryFactory.createDefault();

				return new BasicClient(name, hosts, this.endpoint, auth, enableGZip, processor, reconnectionManager, rateTracker, executorService, eventQueue,
						params, schemeRegistry);
			}
	    	
	    }.name("daltetraTwitterClient")
	    .hosts("https://stream.twitter.com")
	    .endpoint(endpoint).authentication(authParameters.getAuth())
	    .processor(new StringDelimitedProcessor(globalQueue))
	    .build();

	    logger.debug("twitter request sent : " + endpoint.getPostParamString());
	    client.connect();
	    
		// Start queue emptier
	    thread = new QueueEmptier();
	    thread.start();
	}
	
	/**
	 * The client is stopped before the thread so no new messages arrive, and the join waits at
	 * most about one poll timeout. Messages still in globalQueue are not cleared and are handled
	 * by the next emptier.
	 */
	public synchronized void stopStreaming() {
		if (client != null) {
		    client.stop();
		    client = null;
		    thread.stopThread();
		    try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			thread = null;
		    
		} else {
			logger.error("cannot stop streaming : not streaming");
		}

	}

	public synchronized boolean hasFilters() {
		return !keywordsSet.isEmpty() && !keywordsRouting.isEmpty();
	}
	
	public synchronized boolean isStreaming() {
		return client != null && !client.isDone();
	}

	public synchronized void printRouting() {
		for (Map.Entry<String, ArrayList<TwitterStream>> entry : keywordsRouting.entrySet())
		{
			String keyword = entry.getKey();
			StringBuilder datasetNames = new StringBuilder();
			
			for (TwitterStream stream : entry.getValue()) {
				datasetNames.append(stream.getName()).append(" ");
			}
			
			logger.debug("filtering keyword " + keyword + " : " + datasetNames.toString());
		}
	}
	
	/**
	 * Message queue dispatcher
	 */
	private class QueueEmptier extends Thread{
		
		private boolean running = true;
		
		/**
		 * Both accessors are synchronized so the stop flag written by stopStreaming is seen by the
		 * polling loop.
		 */
		public synchronized void stopThread() {
			running = false;
		}
		
		public synchronized boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			while (isRunning()){
				
				String msg = null;
				
				try {
					// The one-second timeout lets the loop recheck running even when no tweets
					// arrive.
					msg = globalQueue.poll(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}

				if (msg != null) {
					processTweet(msg);
				}
				
			}
		}

		private void processTweet(String msg) {
			
			JSONObject root;
			try {
				root = new JSONObject(msg);
			} catch (Exception e) {
				logger.error("Unparsable tweet " + msg, e);
				return; // Do not crash on unparsable tweet
			}
			
			
			if (root.has("text")) {

				String tweet = toMatch(root);
				
				// Matched keywords are grouped per stream so each stream gets one process call per
				// tweet: with "java" and "jvm" both routed to stream A, the text "Java on the JVM"
				// yields A.process(root, [java, jvm]), in HashSet iteration order.
				Map<TwitterStream, List<String>> matchingStreams = new HashMap<>();
				
				// Check against each matching pattern registered
				for (String k : keywordsSet) {
					Pattern p = keywordsPatterns.get(k); 

					Matcher m = p.matcher(tweet);
					if (m.matches()) {
						// This tweet matches this search term. We should remember it for all the registered datasets
						for (TwitterStream stream : keywordsRouting.get(k)) {
							List<String> l = matchingStreams.get(stream);
							if (l == null) {
								l = new ArrayList<>();
								matchingStreams.put(stream, l);
							}
							l.add(k);
						}
					}
				}
				
				// A tweet that no local pattern matches is logged here and reaches no stream.
				if (matchingStreams.size() == 0) {
					logger.warn("No matching stream found ! : " + msg);
				}
				
				for (Map.Entry<TwitterStream, List<String>> entry : matchingStreams.entrySet()) {
					entry.getKey().process(root, entry.getValue());
				}
			
			} else if (root.has("limit") || root.has("delete")) {
				// ignore

			}
			else {
				logger.warn("Unrecognized message : " + msg);
			}
		}
		
	}
	
	
	/**
	 * Holds the four OAuth1 values; getAuth builds a new OAuth1 object on each call.
	 */
	private static class AuthParameters {

		private String consumerKey;
		private String consumerSecret;
		private String token;
		private String secret;

		public AuthParameters(String consumerKey, String consumerSecret,
				String token, String secret) {
			super();
			this.consumerKey = consumerKey;
			this.consumerSecret = consumerSecret;
			this.token = token;
			this.secret = secret;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof AuthParameters)) return false;
			AuthParameters ap = (AuthParameters) o;
			return consumerKey.equals(ap.consumerKey)
					&& consumerSecret.equals(ap.consumerSecret)
					&& token.equals(ap.token)
					&& secret.equals(ap.secret);
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(consumerKey)
					.append(consumerSecret).append(token).append(secret).toHashCode();
		}
		
		public Authentication getAuth() {
			return new OAuth1(consumerKey, consumerSecret,
					token, secret);
		}
		
	}
	
	/**
	 * Generate a string usable for matching for a tweet
	 * @param root parsed JSON object for the tweet
	 * @return a string to match against user set keywords
	 */
	private static String toMatch(JSONObject root) {
		
		StringBuilder tweet = new StringBuilder();
		
		try {
			tweet.append(root.getString("text"));
		} catch (JSONException e) {
			logger.error("Tweet has no 'text' field");
			return "";
		}
		
		// Append all URLS to be able to search inside URL contents
		try {
			JSONObject entities = root.getJSONObject("entities");
			if (entities.has("urls")) {
				JSONArray urls = entities.getJSONArray("urls");
				for (int i = 0; i < urls.length(); i++) {
					JSONObject url = urls.getJSONObject(i);
					tweet.append(url.getString("expanded_url"));
				}
			}
			
			// Append retweeted texts
			if (root.has("retweeted_status")) {
				tweet.append(toMatch(root.getJSONObject("retweeted_status")));
			}
			
		} catch (JSONException e) {
			logger.debug("Could not retrieve tweet field", e);
		}
		
		return tweet.toString();
	}
	
	private static Logger logger = Logger.getLogger("dip.twitter");

}
