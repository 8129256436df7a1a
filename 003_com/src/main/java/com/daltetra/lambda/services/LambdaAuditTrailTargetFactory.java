/*
 * Builds the audit trail target that matches the concrete settings type. Log4J and Kafka settings
 * go straight to their targets. Event-server settings are copied, and the copy's auth key is
 * decrypted before the target is built with the node type string. Any other type is rejected with
 * an IllegalArgumentException.
 */
package com.daltetra.lambda.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.security.audit.targets.KafkaTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class LambdaAuditTrailTargetFactory implements IAuditTrailTargetFactory {
	
	@Autowired
	private PasswordEncryptionService symetricCryptoService;

	@Override
	public AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException {
		if(settings instanceof Log4JTargetSettings) {
			return new Log4JTarget((Log4JTargetSettings)settings);
		} else if(settings instanceof EventServerTargetSettings) {
			// Only the copy is decrypted, so the settings object the caller holds keeps its
			// original key value.
			EventServerTargetSettings es = JSON.deepCopy((EventServerTargetSettings)settings); // get a copy to decrypt the authKey
			
			es.authKey = symetricCryptoService.decryptIfEncrypted(es.authKey);
			
			String type = ApplicationConfigurator.getNodeType().toString();
			
			return new EventServerTarget(es, null, type, null);
		} else if(settings instanceof KafkaTargetSettings) {
			return new KafkaTarget((KafkaTargetSettings)settings);
		} else {
			// A null settings argument fails every instanceof test and also ends here, giving the
			// message "Invalid audit target: null".
			throw new IllegalArgumentException("Invalid audit target: " + settings);
		}
	}

}
