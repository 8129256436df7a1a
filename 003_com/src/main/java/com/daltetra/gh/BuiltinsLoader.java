package com.daltetra.gh;

import com.daltetra.dip.futures.FutureOrResultResponse;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;

public class BuiltinsLoader {
	/**
	 * Forces class initialization of DSSAuthCtx and UserQueryFilter so their static setup runs now.
	 * Then it registers mail channels and JSON adapters. main calls this before the server is
	 * built.
	 */
	public static void load() {
		DKUtils.forceInit(DSSAuthCtx.class);
		DKUtils.forceInit(UserQueryFilter.class);
		IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
		IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);
		AbstractGlobalScopePublicAPIKey.registerAdapter();
		FutureOrResultResponse.registerJsonAdapter();
	}
}
