/*
 * Describes the PROXY webapp type to the webapp framework. It reuses the standard webapp parameter
 * class and the standard backend runner, builds a ProxyWebAppHandler as its handler, and declares
 * itself neither a coding nor a custom webapp. Its code environments are Python ones. One shared
 * instance is exposed as META.
 */
package com.daltetra.dip.webapps.proxy;

import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.recipes.MetaWithSelectableCodeEnv;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.daltetra.dip.webapps.plugins.WebAppDesc;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.standard.backend.StandardWebAppBackendRunner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;

public class ProxyWebAppMeta implements WebAppMeta, MetaWithSelectableCodeEnv {
	/**
	 * Type key for proxy webapps; VirtualWebappRunner passes it to createVirtual when it creates a
	 * virtual webapp.
	 */
	public static final String TYPE = "PROXY";
	
	@Override
	public Class<? extends WebApp.WebAppParams> getParamsClass() {
		return StandardWebAppMeta.StandardWebAppParams.class; 
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public boolean isCodingWebApp() {
		return false;
	}

	@Override
	public boolean isCustomWebApp() {
		return false;
	}

	@Override
	public WebAppBackendRunner buildRunner(WebApp webApp, WebAppBackend webAppBackend, JsonObject exportedVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
		return new StandardWebAppBackendRunner(webApp, webAppBackend, exportedVariables, user, webAppBackendInstance);
	}

	@Override
	public WebAppHandler buildHandler(WebApp webapp) {
		return new ProxyWebAppHandler(webapp);
	}

	/**
	 * Throws an Error rather than an Exception, so catch (Exception) blocks in callers do not
	 * intercept it; isCustomWebApp returns false for this type.
	 */
	@Override
	public WebAppHandler buildCustomHandler(WebApp webApp, File webappFolder) {
		throw new Error("should never be called");
	}

	@Override
	public CodeEnvModel.EnvLang getEnvLang() {
		return CodeEnvModel.EnvLang.PYTHON;
	}
	
	@Override
	public WebAppDesc getWebAppDesc() {
		return null;
	}
	
	/**
	 * The list holds exactly three values in fixed order: the authentication flag, the Python code
	 * and the environment selection. Other parameter fields, such as libraries, are not part of
	 * it, so changing only them leaves the list equal.
	 */
	@Override
	public List<Object> getHashElements(WebApp webApp) {
		StandardWebAppMeta.StandardWebAppParams params = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
		List<Object> ret = Lists.newArrayList();
		ret.add(params.forceAuthentication);
		ret.add(params.python);
		ret.add(params.envSelection);
		return ret;
	}

	@Override
	public String getBackendMainFile() {
		throw new Error("should never be called");
	}

	/**
	 * Shared instance; the class has no instance fields, so one object can serve every caller.
	 */
	public static final ProxyWebAppMeta META = new ProxyWebAppMeta();
}
