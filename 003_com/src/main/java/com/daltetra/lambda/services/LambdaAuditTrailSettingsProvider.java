package com.daltetra.lambda.services;

import com.daltetra.dip.security.audit.AuditTrailSettingsProvider;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.lambda.LambdaContext;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * The API node keeps its audit trail settings in the audit log section of config/server.json.
 */
public class LambdaAuditTrailSettingsProvider implements AuditTrailSettingsProvider {

	@Autowired
	private LambdaContext lambdaContext;

	@Override
	public AuditTrailSettings get() {
		return lambdaContext.getAuditConfig().settings;
	}
}
