/*
 * Runs one webapp's backend process and publishes it through nginx. Endpoints reported to
 * endpointsChanged are kept in `registered`, and each change rewrites a per-webapp nginx config
 * file and sends nginx a HUP. The file holds one proxy location per endpoint, plus direct-URL
 * rewrite locations under /webapps/ and /public-webapps/ for the first endpoint. stopAndStart and
 * stop swap the current WebAppBackendInstance under the object's lock, stop the old one, and keep
 * an instance-info JSON file so a later stop can clean up a run left behind. probeBackend sends a
 * GET to one endpoint's liveliness path, and the static builders turn security, redirect and CORS
 * settings into nginx location text.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exposition.AbstractExposedEndpointCollector;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPBlacklistVerifier;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.plugins.CustomWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.params.BasicHttpParams;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpParams;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The parent collector feeds endpoint lists to endpointsChanged, and its clear() is what
 * clearRegisteredInstances calls when an instance is being stopped.
 */
public class WebAppBackend extends AbstractExposedEndpointCollector {
    /**
     * A probe that gets neither a 200 nor an expected 401 returns this text followed by the
     * response body, so callers can recognise a failed probe by the start of its html.
     */
    public static final String FAILED_BACKEND_PROBE_TEXT = "Failed to get html for backend: ";

    @Autowired
    private FutureService futureService;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsService webAppsService;

    private final WebApp webApp;
    
    public final String backendIdForLegacyMode; // basically, the random part that is part of the outside URL (legacy mode)
	private final String projectKey;
	private final boolean legacyUrl;

    /**
     * The instance currently running or starting. It is replaced only inside the synchronized
     * blocks of stopAndStart, and readers outside the lock copy it to a local first.
     */
    private WebAppBackendInstance webAppBackendInstance;
    /**
     * Replaced by a new list on each change and never mutated in place, so writeNewNGINXConfig and
     * getOneRegisteredInstance work on a consistent list.
     */
    private List<ExposedEndpointConsumer.ExposedEndpoint> registered = Lists.newArrayList();
    private WebAppSecurityInfo securityInfo = new WebAppSecurityInfo();
    /**
     * When true, a 401 from a probe is treated as expected, because the probe request carries no
     * credentials.
     */
    private boolean backendForcesAuthentication = false;
    /**
     * Path appended to the proxied URL in getNGINXConfig, with ${projectKey}, ${codeStudioId} and
     * ${backendUrl} substituted. Null, blank or "/" mean publish at the root.
     */
    private String proxiedUrlSuffix = null;

    /**
     * Set by stop() and never reset. Once it is true, stopAndStart stops the old instance but
     * creates no new one and throws.
     */
    private volatile boolean stopped = false;

    public WebAppBackend(WebApp webApp) {
    	this.webApp = webApp;
    	this.projectKey = webApp.projectKey;
    	this.legacyUrl = webApp.hasLegacyBackendURL();
        // Generated once per WebAppBackend object, so both the legacy URL and the legacy config
        // file name differ between objects built for the same webapp.
        this.backendIdForLegacyMode = SecretKeyGenerator.generate(8);
        // The @Autowired service fields are filled by this call, so they are null until the
        // constructor reaches this line.
        SpringUtils.getInstance().autowire(this);
    }
    
    /**
     * Both values are read when the nginx config is next written and when the next probe runs.
     * Changing them does not rewrite the config by itself.
     */
    public void setSecurityInfo(WebAppSecurityInfo securityInfo, boolean backendForcesAuthentication) {
    	this.securityInfo = securityInfo;
    	this.backendForcesAuthentication = backendForcesAuthentication;
    }
    
    public void setProxiedUrlSuffix(String proxiedUrlSuffix) {
    	this.proxiedUrlSuffix = proxiedUrlSuffix;
    }
    
    public WebAppMeta getWebAppMeta() {
        return WebAppRegistry.getMeta(webApp.type);
    }
    
    public WebApp.WebAppParams getWebAppParams() {
    	return webApp.params;
    }
    
    public String getProjectKey() {
        return webApp.projectKey;
    }
    
    public String getWebAppId() {
        return webApp.id;
    }
    
    public String getWebAppType() {
        return webApp.type;
    }
    
    /**
     * The same folder is exported under two variable names, so processes that read either name see
     * it.
     */
    public static void putResourceFolderEnvironmentVariable(Map<String, String> env, String resourceFolder) {
        env.put("DKU_PLUGIN_RESOURCES", resourceFolder);
        env.put("DKU_CUSTOM_RESOURCE_FOLDER", resourceFolder);
    }

    /**
     * Stores the new endpoint list, tells the instance whether it now has any endpoint, and
     * rewrites the nginx config. A non-empty list with no instance throws IllegalStateException.
     * An empty list with no instance still writes a config file, which then contains no locations.
     */
    @Override
    protected synchronized void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) throws Exception {
        registered = Lists.newArrayList(endpoints);
        if (webAppBackendInstance == null) {
            if (endpoints.size() > 0) {
                throw new IllegalStateException("Trying to register port without an actual backend process running");
            }
        } else {
            webAppBackendInstance.setHasExposedEndpoint(endpoints.size() > 0);
        }
        writeNewNGINXConfig();
    }

    private synchronized ExposedEndpointConsumer.ExposedEndpoint getOneRegisteredInstance() {
    	if (registered.size() > 0) {
            // Picks an endpoint at random, so probes and state reports are spread over all
            // endpoints. With one endpoint it always returns that one, and with none the caller
            // gets null.
            int i = new Random().nextInt(registered.size());
            return registered.get(i);
    	}
    	return null;
    }

    private synchronized void clearRegisteredInstances() throws Exception {
        super.clear();
    }

    /**
     * Uses a randomly chosen endpoint. With no endpoint registered, the URL carries no endpoint-id
     * suffix.
     */
    public String getBackendUrl() {
    	ExposedEndpointConsumer.ExposedEndpoint hostPort = getOneRegisteredInstance();
    	return getBackendUrl(hostPort);
    }
    
	public String getBackendUrl(ExposedEndpointConsumer.ExposedEndpoint hostPort) {
        // we add a suffix to the backendUrl, because the same process is launched by different instances of the same webapp
        // => when one of these instance restarts, its backendUrl changes and this breaks all urls in the HTML from other instances of the same webapp
        String urlChunk = legacyUrl ? backendIdForLegacyMode : webApp.id;
        if (hostPort != null && StringUtils.isNotBlank(hostPort.id)) {
        	urlChunk = urlChunk + "_" + hostPort.id;
        }
        if(legacyUrl) {
        	return "/html-apps-backends/" + urlChunk + "/";
        } else {
        	return "/web-apps-backends/"+projectKey+"/" + urlChunk + "/";
        }
    }

    /**
     * Builds the GET from the instance's liveliness path and a random endpoint. It throws if no
     * instance exists and returns null if no endpoint is registered yet.
     */
    private HttpGet getProbeUrl() {
        if (webAppBackendInstance == null) {
            throw new IllegalStateException("Trying to get backend url before backend process is launched");
        }
        ExposedEndpointConsumer.ExposedEndpoint hostPort = getOneRegisteredInstance();
        if (hostPort == null) {
        	return null;
        }
    	
    	String suffix = webAppBackendInstance.getLivelinessPath();
    	
    	if(suffix != null) {
			// Every {baseUrlPortN} placeholder is first folded into {baseUrl}, so
			// "${baseUrlPort8080}/health" becomes "${baseUrl}/health". The next line replaces
			// "${baseUrl}" with this endpoint's backend URL after PathUtils.makeLeadingNoTrailing.
			suffix = suffix.replaceAll("\\{baseUrlPort[0-9]+\\}", "{baseUrl}");
    		suffix = suffix.replace("${baseUrl}", PathUtils.makeLeadingNoTrailing(getBackendUrl(hostPort)));
    	}
    	
    	String hostPortUrl = hostPort.getUrl();

        // A null liveliness path becomes "", so the GET goes to the endpoint URL itself. The
        // endpoint's proxied headers are copied, so the probe carries the same headers nginx adds.
        HttpGet get = new HttpGet(hostPortUrl + StringUtils.defaultString(suffix));
        for (Map.Entry<String, String> header : hostPort.getProxiedHeaders().entrySet()) {
            get.setHeader(header.getKey(), header.getValue());
        }
        return get;
    
    }

    /**
     * The default values, code -1 and html null, mean no request was sent because no endpoint was
     * registered.
     */
    public static class BackendProbingResult {

        public int code = -1;
        public String html = null;

        public BackendProbingResult() {}

        public BackendProbingResult(HttpResponse resp, boolean forceAuthentication) throws IOException {
            code = resp.getStatusLine().getStatusCode();
            // Only a 200 body is returned as-is. A 401 under forced authentication is replaced by
            // a fixed note. Every other status, including a 401 without forced authentication,
            // gets FAILED_BACKEND_PROBE_TEXT in front of its body.
            if (code == 200) {
                html = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            } else if (code == 401 && forceAuthentication) {
                html = "Expected auth failure because test call has no auth";
            } else {
                html = FAILED_BACKEND_PROBE_TEXT + IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Sends the probe GET built by getProbeUrl and wraps the response in a BackendProbingResult.
     */
    public BackendProbingResult probeBackend(int requestTimeout) throws IOException {
        HttpGet request = getProbeUrl();
        if (request == null) {
        	logger.info("No backend url ready");
            return new BackendProbingResult();
        }
        HttpParams httpParams = null;
        // A timeout of zero or less leaves httpParams null, so the client keeps its default
        // timeouts. A positive value is used for both the connect timeout and the socket read
        // timeout.
        if (requestTimeout > 0) {
            httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, requestTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, requestTimeout);
    	}
    	
        logger.info("Get " + request.getURI().toString());
        
        // https endpoints get their client from ConnectionUtils.newNonValidatingHttpClient, and
        // plain http uses DefaultHttpClient. Both use the same timeout params.
        DefaultHttpClient client = "https".equals(request.getURI().getScheme()) ? ConnectionUtils.newNonValidatingHttpClient(httpParams) : new DefaultHttpClient(httpParams);

        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        try {
            HttpResponse resp = client.execute(request);
            return new BackendProbingResult(resp, backendForcesAuthentication);
        } finally {
            // Runs whether execute throws or not, releasing the client's connections. The body has
            // already been read into the result by this point.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * The legacy path depends on backendIdForLegacyMode, so it is unique to this object. The
     * non-legacy path is keyed by project and webapp id, so a rebuilt object overwrites the same
     * file.
     */
    private File getConfigFile() {
    	if(legacyUrl) {
			return ApplicationConfigurator.getFile("install-support/python-backends.d/" + backendIdForLegacyMode +".conf");
    	} else {
			return ApplicationConfigurator.getFile("install-support/backends.d/" + projectKey +"/" + webApp.id +".conf");
    	}
    }
    
    /**
     * Deletes both backend config folders and then HUPs nginx. Each step has its own try block, so
     * a failed delete does not skip the later steps, and every failure is ignored.
     */
    public static void clearNginxConfs() {
    	try {
    		DKUFileUtils.forceDelete(ApplicationConfigurator.getFile("install-support/python-backends.d/"));
    	} catch (Exception e) {
        }
    	try {
    		DKUFileUtils.forceDelete(ApplicationConfigurator.getFile("install-support/backends.d/"));
    	} catch(Exception e) {
        }
    	try {
    		NginxUtils.hupNginx();
    	} catch(Exception e) {
    	}
    }
    
    @VisibleForTesting
    List<String> getNGINXConfig(ExposedEndpointConsumer.ExposedEndpoint hostPort) throws CodedIOException {
        String proxiedUrl = hostPort.getUrl();
        String backendUrl = getBackendUrl(hostPort);
        
    	if(StringUtils.isNotBlank(proxiedUrlSuffix) && !("/".equals(proxiedUrlSuffix))) {
    		Map<String, String> replacements = Maps.newHashMap();
    		replacements.put("projectKey", webApp.projectKey);
    		replacements.put("codeStudioId", webApp.id);
    		replacements.put("backendUrl", backendUrl);
    		
    		StrSubstitutor subst = new StrSubstitutor(replacements, "${", "}");
    		// Collapses doubled slashes left by substitution. For example, "${backendUrl}/x" first
    		// becomes ".../w1//x" and then ".../w1/x".
    		String userProxiedUrlPart = subst.replace(StringUtils.defaultIfBlank(proxiedUrlSuffix, "")).replaceAll("//", "/");
    		
    		// This case is reached when the suffix is not blank but substitution leaves it blank,
    		// for example when the substituted values are themselves empty.
    		if(StringUtils.isBlank(userProxiedUrlPart)) {
    			// the user wants to publish at the root of the webapp, add trailing slash if needed
    			if (!proxiedUrl.endsWith("/")) {
    				proxiedUrl += "/";
    			}
    		} else {
    			// the user may want to publish a subset of the webapp, be clever when adding the suffix
    			while (proxiedUrl.endsWith("/")) {
    				proxiedUrl = proxiedUrl.substring(0, proxiedUrl.length() - 1);
    			}
    			proxiedUrl += userProxiedUrlPart;
    		}
    	} else {
    		// publish at the root of the webapp, with a trailing "/"
    		proxiedUrl += "/";
    	}

        return buildNGINXConfig(backendUrl, proxiedUrl, hostPort.getProxiedHeaders(), webApp.projectKey, webApp.id, webApp.type, securityInfo, hostPort.scheme);
    }
    
    @VisibleForTesting
    List<String> getDirectURLsNGINXConfig(ExposedEndpointConsumer.ExposedEndpoint hostPort) {
    	return buildDirectURLsNGINXConfig(getBackendUrl(hostPort), webApp.projectKey, webApp.id, webApp.type, securityInfo);
    }

    /**
     * Returns complete location blocks, and callers join them into one file. Blocks added to
     * nginxLocations are left open and get their CORS headers and closing brace from
     * addCorsHeadersAndClose. Blocks added to fullLocations are already closed. The result lists
     * the closed blocks first and the CORS-closed ones after them.
     */
    public static List<String> buildNGINXConfig(String backendUrl, String proxiedUrl, Map<String, String> proxiedHeaders, String projectKey, String webAppId, String webAppType, WebAppSecurityInfo securityInfo, String scheme) throws CodedIOException {
        // The upstream URL is checked against the IP blacklist before any text is built, and an
        // exception from the check propagates to the caller.
        IPBlacklistVerifier.validateUriNotBlacklisted(proxiedUrl, false);
        
    	// A null security info is treated as default settings.
    	if(securityInfo == null) {
    		securityInfo = new WebAppSecurityInfo();
    	}
    	List<String> nginxLocations = Lists.newArrayList();
    	List<String> fullLocations = Lists.newArrayList();
    	
    	String accessTokenCookieHiding;
    	// The two regexes remove the named cookie in two cases: when another cookie follows it, or
    	// when it is last in the header. The rewritten value then replaces the Cookie header. For
    	// example, "a=1; tok=x; b=2" with name tok becomes "a=1;  b=2".
    	if(securityInfo.hideAccessToken) {
    		// remove the access token from the cookie, so the backend doesn't get it
    		accessTokenCookieHiding = "" +
    			"  set $new_cookie $http_cookie; \n"+ 
    			"  if ($http_cookie ~ \"^(.*)\\s*"+securityInfo.accessTokenCookieName+"\\s*=[^;]+;(.*)$\") { \n"+ 
    			"    set $new_cookie $1$2; \n"+ 
    			"  } \n"+ 
    			"  if ($http_cookie ~ \"^(.*)\\s*"+securityInfo.accessTokenCookieName+"\\s*=[^;]+\\s*$\") { \n"+ 
    			"    set $new_cookie $1; \n"+
    			"  } \n"+ 
    			"  proxy_set_header Cookie $new_cookie; \n";
    	} else {
    		accessTokenCookieHiding = "";
    	}

        // Each proxied header becomes one proxy_set_header line, with its value in double quotes.
        String proxiedHeadersString = proxiedHeaders.entrySet().stream().map(e -> {
            return String.format("  proxy_set_header %s \"%s\";\n", e.getKey(), e.getValue());
        }).collect(Collectors.joining());

        String proxySSLNameString = "";
        // For https upstreams, the proxied Host header value is used as the TLS server name. With
        // no Host header, no SNI lines are added.
        if ("https".equals(scheme)) {
            // keep the proxied Host header as the SSL server name
            Optional<Map.Entry<String, String>> hostHeaderEntry = proxiedHeaders.entrySet()
                    .stream()
                    .filter(e -> "Host".equalsIgnoreCase(e.getKey()))
                    .findAny();
            if (hostHeaderEntry.isPresent()) {
                proxySSLNameString = "  proxy_ssl_name \"" + hostHeaderEntry.get().getValue() + "\";\n"
                        + "  proxy_ssl_server_name on;\n";
            }
        }


    	String extraProxyLocationCommands = accessTokenCookieHiding 
                + proxiedHeadersString
                + proxySSLNameString;
        // HTTP/1.1 together with forwarded Upgrade and Connection headers lets websocket
        // connections pass through the proxy.
        extraProxyLocationCommands += "" +
        	"  proxy_http_version 1.1; \n"+ 
        	"  proxy_set_header Upgrade $http_upgrade; \n"+ 
        	"  proxy_set_header Connection \"upgrade\"; \n";
    	String resolver = DKUApp.getParams().getParam("dip.nginx.resolver", "127.0.0.1"); // External calls may go through a DNS entry => use the resolver option

    	// Called only for its check. Its return value is not used, because webAppId itself does
    	// not appear in this block.
    	com.daltetra.dip.utils.NginxUtils.ensureSafe(webAppId);
    	// The backend URL, after NginxUtils.ensureSafe and PathUtils.slashes, is the prefix that
    	// the proxy location and the redirect-login location match.
    	String baseBackendUrlLT = PathUtils.slashes(com.daltetra.dip.utils.NginxUtils.ensureSafe(backendUrl), true, true, true, "/");

    	if (securityInfo.backendCheckAccess) {
    		// nginx has no easy answer when it comes to error handling in error_page locations. For now, we have to duplicate locations that emulate error pages 
    		// (without failing internal rewrites)
    		String authId = "auth_" + SecretKeyGenerator.generate(6);
    		// Each request first runs an auth subrequest to /authId. A 401 from it goes to the
    		// error location and a 403 to the reject location. The auth response's X-DKU-StudioUrl
    		// and X-DKU-AccessForbiddenReason headers are stored in variables, and the reason is
    		// later written into the 403 page.
    		String protectedLocation = "" + 
				"location ^~ " + baseBackendUrlLT + " {\n" + 
				"  resolver "+resolver+";\n" + 
				"  if ($custom_basehref = false) {\n" + 
				"     set $custom_basehref \"\";\n" + 
				"  }\n" + 
				"  proxy_set_header \"X-DKU-BaseHRef\" \"$custom_basehref\";\n" + 
				"  proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" + 
				"  proxy_pass "+proxiedUrl+";\n" + 
				"  proxy_next_upstream off; # Don't retry\n" + 
				"  proxy_read_timeout 3600; # We have long queries\n" + 
				"  auth_request /"+authId+";\n" +
				"  auth_request_set $auth_studiourl $upstream_http_x_dku_studiourl;\n" +
				"  auth_request_set $auth_accessforbiddenreason $upstream_http_x_dku_accessforbiddenreason;\n" +
				"  error_page 502 /webapp-error-502.html;\n" +
				"  error_page 401 @error_location_"+authId+";\n" +
				"  error_page 403 @reject_location_"+authId+";\n" +
				extraProxyLocationCommands;
    		
    		// Forwards the auth subrequest to the local check-access API for this project and
    		// webapp, without the request body. The API key comes from the X-DKU-APIKey header, or
    		// from the dku_graphics_export_api_key cookie for websocket upgrades. X-Original-URI
    		// passes the requested URI along.
    		String authLocation = "" +
    			"location = /"+authId+" {\n" +
    			"  proxy_pass http://127.0.0.1:"+RemoteRunNetworkingUtils.getBackendPortForLocalAccess()+"/dip/api/webapps/check-access/"+projectKey+"/"+webAppId+"/;\n" +
    			"  proxy_pass_request_body off;\n" +
    			"  proxy_set_header Content-Length \"\";\n" +
    			"  proxy_set_header Content-Type \"\";\n" +
    			"  set $dku_export_api_key $http_x_dku_apikey;\n" +
				"  if ($http_upgrade = websocket) {\n" +
    			"    set $dku_export_api_key $cookie_dku_graphics_export_api_key;\n" +
    			"  }\n" +

    			"  proxy_set_header X-DKU-APIKey $dku_export_api_key;\n" +
    			"  proxy_set_header Sec-WebSocket-Protocol \"\";\n" +
    			"  proxy_set_header X-Original-URI $request_uri;\n" +
    			"  proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" +
    			"}";

    		// A custom redirect URL changes how a 401 is handled. Instead of an error page, the
    		// request is redirected to <base>redirect-login/login, and the login location proxies
    		// that path to the custom URL with the project, webapp id and type as headers.
    		GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
			if(StringUtils.isNotBlank(generalSettings.webAppSecuritySettings.webAppAuthCustomRedirectUrl)) {
    			
    			String errorLocation = "location @error_location_"+authId+" {\n" +
    					"  return 302 "+baseBackendUrlLT+"redirect-login/login;\n" +
    					"}";
    			fullLocations.add(errorLocation);
    			
    			
    			String loginLocation = "" +
    					"location ^~ " + baseBackendUrlLT + "redirect-login/ {\n" +
    					    "  resolver "+resolver+";\n" +
    						"  proxy_pass "+generalSettings.webAppSecuritySettings.webAppAuthCustomRedirectUrl+";\n" +
    						"  proxy_set_header X-DKU-projectKey "+projectKey+";\n" +
    						"  proxy_set_header X-DKU-webAppId "+webAppId+";\n" +
    						"  proxy_set_header X-DKU-webAppType "+webAppType+";\n" +
    						"  proxy_next_upstream off; # Don't retry\n" + 
    						"  proxy_read_timeout 3600; # We have long queries\n" + 
    						"  error_page 502 /webapp-error-502.html;\n";
    			
    			// Left open so it gets the same CORS headers and closing brace as the main
    			// location.
    			nginxLocations.add(loginLocation);
    		} else {
    			
				// Without a custom redirect, GET and HEAD requests get the static 401 page, and
				// other methods get a bare 401.
				String errorLocation = "location @error_location_"+authId+" {\n" +
						"  if ($request_method !~ ^(GET|HEAD)$) {\n" +
						"    return 401;\n" +
						"  }\n" +
						"  try_files /webapp-error-401.html =401;\n" +
						"}";

				fullLocations.add(errorLocation);
			}
    		// Handles a 403 the same way as the 401 case. In addition, ERROR_MESSAGE_PLACEHOLDER
    		// in the served page is replaced once by the reason the auth call returned.
    		String rejectLocation = "location @reject_location_"+authId+" {\n" +
    				"  if ($request_method !~ ^(GET|HEAD)$) {\n" +
    						 "    return 403;\n" +
    						 "  }\n" +
    				"  try_files /webapp-error-403.html =403;\n" +
    				"  sub_filter \"ERROR_MESSAGE_PLACEHOLDER\" $auth_accessforbiddenreason;\n" +
    				"  sub_filter_once on;\n" +
    				"}";
    		fullLocations.add(rejectLocation);
    		
    		
        	nginxLocations.add(protectedLocation);
        	fullLocations.add(authLocation);
    		
    	} else {
	    	// The same proxy location as in the protected case, without the auth_request lines or
	    	// the 401 and 403 handlers.
	    	String baseLocation = "" + 
	    			"location ^~ " + baseBackendUrlLT + " {\n" +  
	    			"  resolver "+resolver+";\n" + 
	    			"  if ($custom_basehref = false) {\n" + 
	    			"     set $custom_basehref \"\";\n" + 
	    			"  }\n" + 
	    			"  proxy_set_header \"X-DKU-BaseHRef\" \"$custom_basehref\";\n" + 
	    			"  proxy_set_header X-Forwarded-For $proxy_add_x_forwarded_for;\n" + 
	    			"  proxy_pass "+proxiedUrl+";\n" + 
	    			"  proxy_next_upstream off; # Don't retry\n" + 
	    			"  proxy_read_timeout 3600; # We have long queries\n" + 
	    			"  error_page 502 /webapp-error-502.html;\n" +
	    			extraProxyLocationCommands;
	    	nginxLocations.add(baseLocation);
    	}
		
    	// Closes the open blocks and appends them after the blocks that are already complete.
    	fullLocations.addAll(addCorsHeadersAndClose(nginxLocations));
        return fullLocations;
    }

    /**
     * Publishes the same rewrites under two prefixes, /webapps/ and /public-webapps/. For each
     * prefix there is one location for project/id and, when set, one for the vanity URL.
     */
    public static List<String> buildDirectURLsNGINXConfig(String backendUrl, String projectKey, String webAppId, String webAppType, WebAppSecurityInfo securityInfo) {
        if(securityInfo == null) {
            securityInfo = new WebAppSecurityInfo();
        }
        List<String> nginxLocations = Lists.newArrayList();

        // publish the webapp both for authenticated and unauthenticated access
        nginxLocations.addAll(publishWebappOnPrefix("/webapps/", backendUrl, projectKey, webAppId, webAppType, securityInfo));
        nginxLocations.addAll(publishWebappOnPrefix("/public-webapps/", backendUrl, projectKey, webAppId, webAppType, securityInfo));

        return addCorsHeadersAndClose(nginxLocations);
    }

    /**
     * Builds up to two open location blocks that rewrite public paths into the backend URL, or
     * into the view API for STANDARD webapps. Custom webapps are handled by their base type. Any
     * type not listed in the switch leaves both contents null, so no location is produced.
     */
    protected static List<String> publishWebappOnPrefix(String prefix, String backendUrl, String projectKey, String webAppId, String webAppType,
                                                        WebAppSecurityInfo securityInfo) {
        List<String> nginxLocations = Lists.newArrayList();
        
    	String baseBackendUrlLT = PathUtils.slashes(com.daltetra.dip.utils.NginxUtils.ensureSafe(backendUrl), true, true, true, "/");

    	String safePkey = com.daltetra.dip.utils.NginxUtils.ensureSafe(projectKey);
    	String safeId = com.daltetra.dip.utils.NginxUtils.ensureSafe(webAppId);
        // When vanityURL is null, vanityLocationLocation ends in the text "null". The isNotBlank
        // check at the end keeps that location out of the result.
        String safeVanity = securityInfo.vanityURL == null ? null : com.daltetra.dip.utils.NginxUtils.ensureSafe(securityInfo.vanityURL);

        String regularLocationLocation = prefix + safePkey + "/" + safeId;
        String vanityLocationLocation = prefix + safeVanity;

        String regularLocationContent = null;
        String vanityLocationContent = null;

        String effectiveWebAppType;
        if (WebAppRegistry.getMeta(webAppType).isCustomWebApp()) {
            effectiveWebAppType = ((CustomWebAppMeta)WebAppRegistry.getMeta(webAppType)).getBaseType();
        } else {
            effectiveWebAppType = webAppType;
        }

        switch (effectiveWebAppType) {
            case "STANDARD":
                // STANDARD webapps first get a redirect that adds a trailing slash, so
                // "/webapps/P/w1" becomes "/webapps/P/w1/". Any path below that is then rewritten
                // internally, with last, to the view API for this project and webapp.
                String standardBaseBackendUrl = "/dip/api/webapps/view?projectKey="+ safePkey + "&webAppId=" + safeId;
                regularLocationContent = rewriteRedirectLine(securityInfo,
                                                       WebappRewrite.redirect("(" + regularLocationLocation  + ")", "$1/")) +

                                "  rewrite ^" + regularLocationLocation + "/(.*)$ " + standardBaseBackendUrl + " last;\n";

                vanityLocationContent = rewriteRedirectLine(securityInfo,
                                                     WebappRewrite.redirect("(" + vanityLocationLocation  + ")", "$1/")) +

                        "  rewrite ^" + vanityLocationLocation + "/(.*)$ " + standardBaseBackendUrl + " last;\n";
                break;
            case "DASH":
            case "SHINY":
            case "STREAMLIT":
            case "CODE_STUDIO_AS_WEBAPP":
                // For these types, "/webapps/P/w1/a/b" is rewritten internally to baseBackendUrlLT
                // + "a/b", which the proxy location for that prefix then matches.
                regularLocationContent = rewriteRedirectLine(securityInfo,
                                                       WebappRewrite.redirect("(" + regularLocationLocation + ")", "$1/")) +

                    "  rewrite ^" + regularLocationLocation + "/(.*)$ " + baseBackendUrlLT + "$1 last;\n";

                vanityLocationContent = rewriteRedirectLine(securityInfo,
                                             WebappRewrite.redirect("(" + vanityLocationLocation + ")", "$1/")) +

                        "  rewrite ^" + vanityLocationLocation + "/(.*)$ " + baseBackendUrlLT + "$1 last;\n";
                break;
            // BOKEH also redirects paths under /backend to the same path without that segment. For
            // example, "/webapps/P/w1/backend" becomes "/webapps/P/w1/", and
            // "/webapps/P/w1/backend/x" becomes "/webapps/P/w1/x". The redirects are written in
            // this order.
            case "BOKEH":
                regularLocationContent = rewriteRedirectLine(securityInfo,
                                                       WebappRewrite.redirect("(" + regularLocationLocation + ")/backend", "$1/"),
                                                       WebappRewrite.redirect("(" + regularLocationLocation + ")/backend/(.*)", "$1/$2"),
                                                       WebappRewrite.redirect("(" + regularLocationLocation + ")", "$1/")
                                                        ) +

                    "  rewrite ^" + regularLocationLocation + "/(.*)$ " + baseBackendUrlLT + "$1 last;\n";

                vanityLocationContent = rewriteRedirectLine(securityInfo,
                                             WebappRewrite.redirect("(" + vanityLocationLocation + ")/backend", "$1/"),
                                             WebappRewrite.redirect("(" + vanityLocationLocation + ")/backend/(.*)", "$1/$2"),
                                             WebappRewrite.redirect("(" + vanityLocationLocation + ")", "$1/")
                                            ) +

                        "  rewrite ^" + vanityLocationLocation + "/(.*)$ " + baseBackendUrlLT + "$1 last;\n";
                break;

        }

        if (regularLocationContent != null) {
            String regularLocationFragment =
                    "location ^~ " + regularLocationLocation + " {\n" +
                    "  set $custom_basehref \"" + regularLocationLocation + "\";\n" +
                    regularLocationContent;
            nginxLocations.add(regularLocationFragment);
        }

        if (StringUtils.isNotBlank(safeVanity) && vanityLocationContent != null) {
            String vanityLocationFragment =
                    "location ^~ " + vanityLocationLocation + " {\n" +
                    "  set $custom_basehref \"" + vanityLocationLocation + "\";\n" +
                    vanityLocationContent;

            nginxLocations.add(vanityLocationFragment);
        }

        return nginxLocations;
    }

    /**
     * One regex and replacement pair, written out as an nginx rewrite with the redirect flag.
     */
    private static class WebappRewrite {
        public String from;
        public String to;

        public static WebappRewrite redirect(String from, String to) {
            WebappRewrite r = new WebappRewrite();
            r.from = from;
            r.to = to;
            return r;
        }
    }

    /**
     * Writes one rewrite redirect line per pair. RELATIVE_URL adds absolute_redirect off, so
     * Location headers carry no scheme or host. USE_STUDIO_URL puts the studio URL in front of
     * each target and falls back to the default lines when that URL is blank.
     */
    public static String rewriteRedirectLine(WebAppSecurityInfo securityInfo, WebappRewrite... redirects) {
        List<String> lines = Lists.newArrayList();

        switch (securityInfo.redirectMode) {
            case DEFAULT:
                lines.addAll(getDefaultRewriteRedirectLines(redirects));
                break;
            case RELATIVE_URL:
                lines.add("  absolute_redirect off;");
                for (WebappRewrite r : redirects) {
                    lines.add("  rewrite ^" + r.from + "$ " + r.to + " redirect;");
                }
                break;
            case USE_STUDIO_URL:
                if (StringUtils.isNotBlank(securityInfo.studioUrl)) {
                    String studioUrl = securityInfo.studioUrl;
                    if (studioUrl.endsWith("/")) {
                        studioUrl = studioUrl.substring(0, studioUrl.lastIndexOf("/"));
                    }
                    if (!studioUrl.contains("://")) {
                        if (studioUrl.startsWith("/")) {
                            studioUrl = studioUrl.substring(1);
                        }
                        studioUrl = "http://" + studioUrl;
                    }
                    for (WebappRewrite r : redirects) {
                        lines.add("  rewrite ^" + r.from + "$ " + studioUrl + r.to + " redirect;");
                    }
                } else {
                    lines.addAll(getDefaultRewriteRedirectLines(redirects));
                }
        }

        // The trailing newline lets callers concatenate the rewrite line directly after the
        // result.
        return Joiner.on("\n").join(lines) + "\n";
    }

    public static List<String> getDefaultRewriteRedirectLines(WebappRewrite... redirects) {
        List<String> lines = Lists.newArrayList();
        for (WebappRewrite r : redirects) {
            lines.add("  rewrite ^" + r.from + "$ " + r.to + " redirect;");
        }
        return lines;
    }

    /**
     * Expects blocks that are not yet closed. For each block it appends one add_header per
     * non-empty CORS setting and then the closing brace. List values are joined with ", ", so
     * origins ["a","b"] give 'a, b'. The settings are read once per call.
     */
    public static List<String> addCorsHeadersAndClose(List<String> nginxLocations) {
        List<String> fullLocations = Lists.newArrayList();
        GeneralSettingsDAO.CorsSettings corsSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().corsSettings;
        for (String nginxLocation : nginxLocations) {
        	
        	if(corsSettings.accessControlAllowOriginRegExps.size() > 0) {
        		nginxLocation += "  add_header 'Access-Control-Allow-Origin' '" + Joiner.on(", ").join(corsSettings.accessControlAllowOriginRegExps) + "';\n";
        	}
        	if(corsSettings.accessControlAllowHeaders.size() > 0) {
        		nginxLocation += "  add_header 'Access-Control-Allow-Headers' '" + Joiner.on(", ").join(corsSettings.accessControlAllowHeaders) + "';\n";
        	}
        	if(corsSettings.accessControlAllowMethods.size() > 0) {
        		nginxLocation += "  add_header 'Access-Control-Allow-Methods' '" + Joiner.on(", ").join(corsSettings.accessControlAllowMethods) + "';\n";
        	}
        	if(corsSettings.accessControlExposeHeaders.size() > 0) {
        		nginxLocation += "  add_header 'Access-Control-Expose-Headers' '" + Joiner.on(", ").join(corsSettings.accessControlExposeHeaders) + "';\n";
        	}
        	if(corsSettings.accessControlMaxAge != null) {
        		nginxLocation += "  add_header 'Access-Control-Max-Age' '" + corsSettings.accessControlMaxAge + "';\n";
        	}
        	if(corsSettings.accessControlAllowCredentials) {
        		nginxLocation += "  add_header 'Access-Control-Allow-Credentials' true;\n";
        	}

        	nginxLocation += "}\n";
            
        	fullLocations.add(nginxLocation);
        }
        return fullLocations;
    }

    /**
     * Writes one config file for all endpoints, with the blocks separated by blank lines, and then
     * HUPs nginx. With no endpoint, the file is written empty.
     */
    private synchronized void writeNewNGINXConfig() throws Exception {
        List<ExposedEndpointConsumer.ExposedEndpoint> hostPorts = Lists.newArrayList(registered);
        List<String> configs = Lists.newArrayList();
        for (ExposedEndpointConsumer.ExposedEndpoint hostPort : hostPorts) {
            configs.addAll(getNGINXConfig(hostPort));
        }
        // the direct URLs are published for the first backend only
        if(!hostPorts.isEmpty()) {
        	configs.addAll(getDirectURLsNGINXConfig(hostPorts.get(0)));
        }

        // when every backend has an id, add an additional entry without id, pointing to the first backend
        boolean needToAddASingleWebappBackend = !hostPorts.isEmpty() && hostPorts.stream().allMatch(hp -> StringUtils.isNotBlank(hp.id));
        if (needToAddASingleWebappBackend) {
            // A deep copy is used so that clearing id does not change the endpoint stored in
            // `registered`.
            ExposedEndpointConsumer.ExposedEndpoint hostPortWithoutId = JSON.deepCopy(hostPorts.get(0));
            hostPortWithoutId.id = null;
            configs.addAll(getNGINXConfig(hostPortWithoutId));
        }

        File configFile = getConfigFile();
        DKUFileUtils.mkdirsParent(configFile);
        DKUFileUtils.writeFileUTF8(configFile, Joiner.on("\n\n").join(configs));
        NginxUtils.hupNginx();
    }
    
    /**
     * Restarts the backend only when forced, or when it is running and a freshly built test
     * instance has a different hash. If the backend has never started and no restart is forced, it
     * completes with null. A stopped or unchanged backend completes with its current state.
     */
    public FutureResponse<WebAppBackendInstance.BackendState> updateCurrentState(final AuthCtx authCtx, final WebApp webApp, final JsonObject userVariables, final boolean forceRestartBackend, final boolean keepSensitiveInfo) throws Exception {
        boolean hasChanged = false;

        // Read once into a local, because stopAndStart can replace the field concurrently.
        WebAppBackendInstance raceConditionSafeInstance = webAppBackendInstance;
        if (raceConditionSafeInstance != null) {
            WebAppBackendInstance testInstance = new WebAppBackendInstance(buildActualAuthCtx(authCtx, webApp), webApp, userVariables, this);
            hasChanged = !StringUtils.equals(testInstance.getHash(), raceConditionSafeInstance.getHash());
        }

        if (!forceRestartBackend) {
            if (raceConditionSafeInstance == null) {
                logger.info("Backend has not been started yet => do nothing");
                return FutureResponse.complete(null);
            }
            if (!hasChanged || !raceConditionSafeInstance.isRunning()) {
                logger.info("Backend is either stopped or already running with the up-to-date code, code env, config and authCtx => do nothing");
                return FutureResponse.complete(getBackendState(raceConditionSafeInstance, keepSensitiveInfo));
            }
        }

        return stopAndStart(authCtx, webApp, userVariables, keepSensitiveInfo);
    }
    

    /**
     * Swaps the instance under the lock, then stops the old one outside the lock, because
     * stopAndWait can block. It then persists the new instance's info, starts it, and returns a
     * future that waits for startup. If stop() has already run, the old instance is still stopped
     * but an exception is thrown.
     */
    public FutureResponse<WebAppBackendInstance.BackendState> stopAndStart(final AuthCtx authCtx, final WebApp webApp, final JsonObject userVariables, final boolean keepSensitiveInfo) throws Exception {
        AuthCtx realAuthCtx = buildActualAuthCtx(authCtx, webApp);
        logger.info("Starting webapp backend with authCtx: " + realAuthCtx);

        WebAppBackendInstance instanceToStop;
        WebAppBackendInstance instanceToStart;
        
        synchronized(this) {
        	// synchronized block so that when updating the instanceToStop / instanceToStart we cannot process another stop() or stopAndStart()
	        instanceToStop = webAppBackendInstance;
	        if (!stopped) {
	        	instanceToStart = new WebAppBackendInstance(realAuthCtx, webApp, userVariables, this);
	        	instanceToStart.instanceId = SecretKeyGenerator.generate(8);
	        	webAppBackendInstance = instanceToStart;
	        } else {
	        	instanceToStart = null;
	        }
        }
        
        // A failure to stop the old instance is logged and does not prevent the new one from
        // starting.
        try {
        	stopInstance(instanceToStop);
        } catch (Exception e) {
        	logger.error("Failed to stop webapp backend", e);
        }

        if (instanceToStart !=  null) {
	        // Written before the start, so stopInstance can later find this run from the file even
	        // if no instance is held in memory.
	        dumpPersistedInstanceInfo(instanceToStart);
	        
	        // Returns without waiting. The WebAppBackendInstanceStartWaitThread passed to
	        // runFuture below tracks startup and yields the resulting BackendState.
	        futureService.registerAndStartNoWait(instanceToStart);
	        if(webApp.isVirtual) {
	        	// add the virtual webapp to the virtual webapps map
	        	SpringUtils.getBean(WebAppsService.class).putVirtualWebApp(authCtx, webApp);
	        }
	        return futureService.runFuture(
	                new WebAppBackendInstanceStartWaitThread(realAuthCtx, webApp, this, instanceToStart, keepSensitiveInfo),
	                0, new TypeToken<FutureResponse<WebAppBackendInstance.BackendState>>() {});
        } else {
        	// we come here if stop() was called while we were in the middle of a stopAndStart
        	throw new Exception("Backend was stopped");
        }

        
    }

    /**
     * Marks the backend as stopped for good and then stops the current instance outside the lock.
     */
    public void stop() throws Exception {
        logger.info("Stopping backend for webapp " + webApp.projectKey + "." + webApp.id + " (legacyBackendId: " + backendIdForLegacyMode + ")");
        WebAppBackendInstance instanceToStop;
        
        synchronized(this) {
        	// synchronized block so that when updating the instanceToStop we cannot process another stop() or stopAndStart()
            instanceToStop = webAppBackendInstance;
            stopped = true;
        }
    	stopInstance(instanceToStop);
    }

    /**
     * Drops the registered endpoints first, then stops the instance. With no in-memory instance
     * but an existing info file, it rebuilds an instance from the file and stops its recorded run.
     * The file is deleted in both cases, even when that cleanup fails.
     */
    private void stopInstance(WebAppBackendInstance instanceToStop) throws Exception {
        clearRegisteredInstances();

        if (instanceToStop != null) {
            instanceToStop.stopAndWait();

            clearPersistedInstanceInfo();
        } else if (hasPersistedInstanceInfo()) {
        	try {
                WebAppBackendInstance cleanupInstance = getInstanceFromPersistedInfo();
                cleanupInstance.stopDanglingRun(cleanupInstance.currentRunId);
	        } catch(Exception e) {
	        	logger.warn("Failed to cleanup previous webapp backend", e);
	        }
        	clearPersistedInstanceInfo();
        }
    }

    /**
     * Shape of instance-info.json, as written by dumpPersistedInstanceInfo and read by
     * getInstanceFromPersistedInfo.
     */
    private static class WebAppBackendInstanceInfo {
    	public String instanceId;
    	public String runId;
    	public JsonObject userVariables;
    	public DSSAuthCtx authCtx;
    }
    
    private File getInstancePersistedInfoFile() {
    	return new File(WebAppRunContext.webAppFolder(webApp.projectKey, webApp.id), "instance-info.json");
    }
    
    /**
     * Rebuilds the instance with the auth context stored in the file, not a newly computed one.
     * Parse errors propagate, and stopInstance catches them.
     */
    private WebAppBackendInstance getInstanceFromPersistedInfo() throws IOException {
    	File f = getInstancePersistedInfoFile();
    	WebAppBackendInstanceInfo info = JSON.parseFile(f, WebAppBackendInstanceInfo.class);
    	WebAppBackendInstance instance = new WebAppBackendInstance(info.authCtx, webApp, info.userVariables, this);
    	instance.instanceId = info.instanceId;
    	instance.currentRunId = info.runId;
    	return instance;
    }
    
    public boolean hasPersistedInstanceInfo() {
    	File f = getInstancePersistedInfoFile();
    	return f.exists() && f.isFile();
    }
    
    public void clearPersistedInstanceInfo() {
    	File f = getInstancePersistedInfoFile();
    	if(f.exists()) {
    		if(!f.delete()) {
    			logger.warn("Unable to clear persisted instance info file: " + f.getAbsolutePath());
    		}
    	}
    }
    
    /**
     * Deletes any previous file first, and a failed delete is only logged. It then writes the
     * owner, user variables, instance id and run id.
     */
    public void dumpPersistedInstanceInfo(WebAppBackendInstance instance) throws IOException {
    	File f = getInstancePersistedInfoFile();
    	DKUFileUtils.mkdirsParent(f);
		if(f.exists()) {
			if(!f.delete()) {
				logger.warn("Unable to clear persisted instance info file: " + f.getAbsolutePath());
			}
		}

    	WebAppBackendInstanceInfo info = new WebAppBackendInstanceInfo();
		info.authCtx = instance.getOwner();
		info.userVariables = instance.userVariables;
		info.instanceId = instance.instanceId;
		info.runId = instance.currentRunId;
		
		JSON.prettyToFile(info, f);
    }

    /**
     * With no instance, this returns a default BackendState built from the webapp alone.
     */
    public WebAppBackendInstance.BackendState getState(boolean keepSensitiveInfo) throws IOException {
        return getBackendState(webAppBackendInstance, keepSensitiveInfo);
    }
    
    public AuthCtx getCurrentAuthCtx() {
        WebAppBackendInstance current = webAppBackendInstance;
        return current != null ? current.getOwner() : null;
    }
    
    /**
     * exposed is a randomly chosen endpoint, so with several endpoints registered, repeated calls
     * may report different ones.
     */
    public WebAppBackendInstance.BackendState getBackendState(WebAppBackendInstance instance, boolean keepSensitiveInfo) throws IOException {
        if (instance == null) {
            return new WebAppBackendInstance.BackendState(webApp);
        } else {
            WebAppBackendInstance.BackendState backendState = instance.getBackendState(keepSensitiveInfo);
            backendState.exposed = getOneRegisteredInstance();
            return backendState;
        }
    }

    /**
     * Reuses the attached transaction when there is one. Otherwise it opens a read transaction,
     * which try-with-resources closes after the call.
     */
    public AuthCtx buildActualAuthCtx(AuthCtx orig, WebApp webApp) throws DKUSecurityException {
        if(TransactionContext.hasAttachedTransaction()) {
            return webAppsService.buildActualAuthCtx_T(orig, webApp);
        } else {
            // buildActualAuthCtx_T needs a transaction
            try(Transaction t = transactionService.beginRead()) {
                return webAppsService.buildActualAuthCtx_T(orig, webApp);
            }
        }
    }
    
    public String getCurrentRunIdOrNull() {
    	return webAppBackendInstance == null ? null : webAppBackendInstance.currentRunId;
    }

    /**
     * Copies the nginx config into runDir/nginx-backends.d under the same file name. A copy
     * failure is only logged, so the instance's own diagnostic files are still gathered.
     */
    public void gatherFilesForDiagnostic(File runDir, String runId){

        try{
            File confFile = getConfigFile();
            FileUtils.copyFile(confFile,  new File(new File(runDir, "nginx-backends.d"), confFile.getName()));
        }catch (Exception e){
            logger.warn("Unable to copy nginx conf snippet", e);
        }       

        WebAppBackendInstance backendInstance = webAppBackendInstance;
        if(backendInstance != null) {
        	backendInstance.gatherFilesForDiagnostic(runDir, runId);
        }
    }


    /**
     * One static logger shared by every backend object.
     */
    static DKULogger logger = DKULogger.getLogger("dku.webapps.backends");

}
