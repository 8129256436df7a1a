/*
 * Runs one Spark history server as a child process over a job activity's event-log folder and
 * exposes it through nginx under a path specific to that server. The constructor fixes a random
 * password, a free port, the proxy path, the nginx config file and the backend access-check URL.
 * The expected order is start, then enableProxy, then stop. The password is handed to the server's
 * basic-auth filter through the environment and also added by nginx as an Authorization header.
 * Each proxied request first passes an auth subrequest to the access check, and clients never need
 * the password.
 */
package com.daltetra.dip.recipes.code.spark.historyserver;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.webapps.backend.NginxUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class SparkHistoryServerHandle {
	public final String id;
	private final String folder;
	private final String password;
	private final File nginxConfigFile;
	private final int port;
	private final String locationPath;
	private final String accessCheckURL;
	private DKUtils.ExecWaitingThread monitorThread;
	
	public SparkHistoryServerHandle(
		String projectKey,
		String jobId,
		String activityId,
		String historyServerId,
		String folder
	) throws IOException {
		this.id = historyServerId;
		this.folder = folder;
		this.password = SecretKeyGenerator.generate(16);
		this.locationPath = "/spark-history-server-proxy/"+historyServerId;
		this.port = DKUNetUtils.findUnusedPort();
		this.nginxConfigFile = DKUApp.getFile("install-support/backends.d/"+projectKey+"/sparkhistory-"+historyServerId+".conf");
		// The access check targets the local backend with project, job and activity in the path,
		// so the backend can allow or deny each proxied request for that activity.
		this.accessCheckURL = "http://127.0.0.1:"+RemoteRunNetworkingUtils.getBackendPortForLocalAccess()+"/dip/api/spark/check-history-server-access/"+projectKey+"/"+jobId+"/"+activityId;
	}

	public void start() throws InterruptedException, IOException {
		File sparkClassFile = new File(System.getenv("DKU_SPARK_HOME"), "bin/spark-class");
		// The history server is launched through the spark-class script under DKU_SPARK_HOME;
		// start fails early if the script is absent.
		if (!sparkClassFile.exists())
			throw new IllegalArgumentException("No spark-class found at "+sparkClassFile.getAbsolutePath());
		
		final ProcessBuilder pb = new ProcessBuilder(sparkClassFile.getAbsolutePath(), "org.apache.spark.deploy.history.HistoryServer");
		List<String> jars = Lists.newArrayList("daltetra-app-platform.jar", "daltetra-core.jar", "daltetra-spark-authentication-filter.jar");
		List<String> jarPaths = jars.stream().map(n -> DKUApp.getInstallFile("dist", n).getAbsolutePath()).collect(Collectors.toList());
		// These jars go on the daemon classpath, joined with the platform path separator, so the
		// filter class named on the next lines can be loaded.
		pb.environment().put("SPARK_DAEMON_CLASSPATH", jarPaths.stream().collect(Collectors.joining(File.pathSeparator)));
		List<String> opts = Lists.newArrayList();
		opts.add("-Dspark.ui.filters=com.daltetra.dip.security.EnvironmentBasedBasicAuthFilter");
		opts.add("-Dspark.history.fs.logDirectory="+folder);
		opts.add("-Dspark.history.ui.port="+port);
		// The proxy base equals the nginx location prefix, so links generated by the UI keep the
		// prefix and route back through the proxy.
		opts.add("-Dspark.ui.proxyBase="+locationPath);
		// The redirect URI is set only when the parameter is true (its default) and an external
		// URL is configured.
		if (DKUApp.getParams().getBoolParam("dku.spark.historyServer.fixupRedirectURI", true) && StringUtils.isNotBlank(ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl))
			opts.add("-Dspark.ui.proxyRedirectUri="+ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl);
		pb.environment().put("SPARK_HISTORY_OPTS", opts.stream().collect(Collectors.joining(" ")));
		pb.environment().put("SPARK_DAEMON_MEMORY", DKUApp.getParams().getParam("dku.spark.historyServer.xmx", "128m"));
		pb.environment().put("DKU_BASIC_AUTH_FILTER_USER", "daltetra");
		pb.environment().put("DKU_BASIC_AUTH_FILTER_PASSWORD", password);
		
		DKUtils.ExecBuilder builder = new DKUtils.ExecBuilder()
			.withProcessBuilder(pb)
			.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
			.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.WARN));
		// The process runs on a monitoring thread, with stdout logged at INFO and stderr at WARN,
		// so start can go on to probe the port.
		monitorThread = new DKUtils.ExecWaitingThread(builder);
		monitorThread.start();
		
		try (CloseableHttpClient client = HttpClientBuilder.create().addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR).build()) {
			// Polls up to 50 times at 500 ms intervals (about 25 s); any HTTP response counts as
			// up, and if none arrives start still returns normally.
			for (int i = 0; i < 50; i++) {
				try {
					client.execute(new HttpGet("http://127.0.0.1:"+port));
					break;
				} catch (IOException e) {
					logger.info("Spark history server not up yet: "+ExceptionUtils.getMessageWithCauses(e));
					Thread.sleep(500);
				}
			}			
		}
	}

	public void stop() throws IOException, InterruptedException {
		monitorThread.abort();
		// Removing the location file and sending HUP to nginx makes nginx drop the proxy path once
		// the process is aborted.
		DKUFileUtils.mkdirsParent(nginxConfigFile);
		DKUFileUtils.forceDelete(nginxConfigFile);
		NginxUtils.hupNginx();
	}

	public void enableProxy() throws IOException, InterruptedException {
		// Uses the same user and password as the basic-auth environment set in start, so nginx
		// requests pass the server's filter.
		String authorizationHeader = "Basic "+Base64.encodeBase64String(("daltetra:"+password).getBytes(StandardCharsets.UTF_8));
		String proxyTarget = "http://127.0.0.1:"+port;

        // The id is part of locationPath, which is embedded in the nginx config below, so it is
        // checked first.
        com.daltetra.dip.utils.NginxUtils.ensureSafe(id);
		// A random auth location name keeps each server's auth subrequest path distinct within the
		// shared nginx config.
		String authId = "auth_"+SecretKeyGenerator.generate(6);

		// The ^~ prefix match stops nginx from checking regex locations, and the trailing slash on
		// proxy_pass removes the prefix before forwarding; 502 covers a server that is down, and
		// 401 and 403 cover denied access checks.
		String protectedLocation = 
			"location ^~ "+locationPath+"/ {\n" +
			"  resolver 127.0.0.1;\n" +
			"  proxy_pass "+proxyTarget+"/;\n" +
			"  proxy_set_header Authorization \""+authorizationHeader+"\";\n" + 
			"  proxy_next_upstream off; # Don't retry\n" +
			"  proxy_read_timeout 3600; # We have long queries\n" +
			"  auth_request /"+authId+";\n" +
			"  auth_request_set $auth_studiourl $upstream_http_x_dku_studiourl;\n"+
			"  error_page 502 /spark-history-server-error-502.html;\n"+
			"  error_page 401 /spark-history-server-error-401.html;\n"+
			"  error_page 403 /spark-history-server-error-403.html;\n" +
			"}\n\n";
		
		// An exact-match location serves the auth subrequest: the body is dropped and the original
		// URI goes in a header for the access check to evaluate.
		String authLocation = 
			"location = /"+authId+" {\n" +
			"  proxy_pass "+accessCheckURL+";\n" +
			"  proxy_pass_request_body off;\n" +
			"  proxy_set_header Content-Type \"\";\n" +
			"  proxy_set_header X-Original-URI $request_uri;\n" +
			"}";

		List<String> configs = Lists.newArrayList(protectedLocation, authLocation);
		DKUFileUtils.mkdirsParent(nginxConfigFile);
		// The two blocks are written as one file and nginx is sent HUP so it reloads and the new
		// locations take effect.
		DKUFileUtils.writeFileUTF8(nginxConfigFile, Joiner.on("\n\n").join(configs));
		NginxUtils.hupNginx();
	}
	private static DKULogger logger = DKULogger.getLogger("dku.spark.history");

}
