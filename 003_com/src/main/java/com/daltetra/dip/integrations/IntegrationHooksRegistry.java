/*
 * Keeps a static map from integration type to its IntegrationMeta and builds event handlers from
 * it. register adds or replaces an entry, and getMeta looks one up by type, either directly or
 * through a hook's or channel's type. An unregistered type throws the unchecked
 * UnknownIntegrationTypeException. buildSender builds the handler from the hook's meta and
 * autowires it before returning it.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

public class IntegrationHooksRegistry {

	public static class UnknownIntegrationTypeException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public UnknownIntegrationTypeException(String msg) {
            super(msg);
        }
    }

	/**
	 * Insertion-ordered; registering a type again replaces its meta but keeps its first position.
	 */
	private static final Map<String, IntegrationMeta> library = Maps.newLinkedHashMap();

	public static IntegrationMeta getMeta(IntegrationHook messaging) {
		return getMeta(messaging.getType());
	}

	public static IntegrationMeta getMeta(IntegrationChannel channel) {
		return getMeta(channel.getType());
	}
	
	public synchronized static IntegrationMeta getMeta(String type) {
		if (library.containsKey(type)) {
			return library.get(type);
		} else {
			throw new UnknownIntegrationTypeException("Unknown integration type " + type);
		}
	}
	
	public synchronized static void register(IntegrationMeta meta) {
		library.put(meta.getType(), meta);
	}
	
	/**
	 * Autowiring runs only after buildHandler returns, so injected dependencies are not yet set
	 * while buildHandler executes.
	 */
	public static IntegrationEventHandler buildSender(AuthCtx authCtx, IntegrationHook hook, IntegrationMeta.PermissionCheckContext permissionCheckContext) throws IOException, DKUSecurityException {
		IntegrationEventHandler runner = getMeta(hook).buildHandler(authCtx, hook, permissionCheckContext);
        SpringUtils.getInstance().autowire(runner);
        return runner;
	}
}
