/*
 * Turns one audit trail target settings object into a live AuditTarget by testing its concrete
 * class in a fixed order. The caller gets back a new target per call. Settings of any other kind
 * end in an IllegalArgumentException.
 */
package com.daltetra.gh.dao;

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
import com.daltetra.gh.ApplicationConfigurator;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the audit targets that the Govern general settings name: Log4J, the event server (its
 * key decrypted on a copy of the settings) or Kafka.
 */
@Service
public class GHAuditTrailTargetFactory implements IAuditTrailTargetFactory {

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    @Override
    public AuditTarget build(AuditTrailTargetSettings settings) throws IOException, DKUSecurityException {
        if (settings instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) settings);
        } else if (settings instanceof EventServerTargetSettings) {
            // The settings are deep-copied before the key is decrypted. The decrypted key lands
            // only on the copy handed to the target, and the caller's settings object keeps its
            // stored form.
            EventServerTargetSettings es = JSON.deepCopy((EventServerTargetSettings) settings);
            es.authKey = symetricCryptoService.decryptIfEncrypted(es.authKey);
            // The current node type is passed as a string together with the decrypted copy. The
            // two remaining constructor arguments are passed as null.
            return new EventServerTarget(es, null, ApplicationConfigurator.getNodeType().toString(), null);
        } else if (settings instanceof KafkaTargetSettings) {
            return new KafkaTarget((KafkaTargetSettings) settings);
        } else {
            // Null settings also land here, because instanceof is false for null, and the message
            // then reads "Invalid audit target: null".
            throw new IllegalArgumentException("Invalid audit target: " + settings);
        }
    }
}
