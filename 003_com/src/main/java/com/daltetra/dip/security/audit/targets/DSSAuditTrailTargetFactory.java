/*
 * Builds the audit target that matches the concrete type of a target-settings object: Log4J, event
 * server, Kafka or file-like storage. Only the event-server branch needs extra work: it decrypts
 * its fields, and it needs the nodes directory, the node type and, when it can be read, the
 * instance name.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.IAuditTrailTargetFactory;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.FsLikeTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DSSAuditTrailTargetFactory implements IAuditTrailTargetFactory {

    /**
     * Used only to decrypt the encrypted fields of event-server settings.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    /**
     * Taken through an ObjectProvider so that the factory can still be built when no
     * NodesDirectoryService bean exists; the lack is only reported when an event-server target is
     * requested.
     */
    @Autowired private ObjectProvider<NodesDirectoryService> nodesDirectoryServiceProvider;

    @Override
    public AuditTarget build(AuditTrailTargetSettings atts) throws IOException, DKUSecurityException, CodedException {
        if (atts instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) atts);
        } else if (atts instanceof EventServerTargetSettings) {
            // Decryption is applied to the result of JSON.deepCopy, not to atts itself.
            EventServerTargetSettings ests = JSON.deepCopy((EventServerTargetSettings) atts);
            ests.decryptFields(symetricCryptoService);
            // getIfAvailable returns null when no such bean is present, which is turned into an
            // explicit IllegalStateException below.
            NodesDirectoryService nodesDirectoryService = nodesDirectoryServiceProvider.getIfAvailable();
            if (nodesDirectoryService == null) {
                throw new IllegalStateException("NodesDirectoryService is required to configure event-server audit targets");
            }
            NodesDirectory directory = nodesDirectoryService.getNodesDirectory_AutoTXN();
            String nodeType = ApplicationConfigurator.getNodeType().toString();
            String instanceName = null;
            // Any Throwable while reading general settings leaves instanceName null, and the
            // target is still built.
            try {
                instanceName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().nodeName;
            } catch (Throwable t) {
                // Nothing to do
            }
            return new EventServerTarget(ests, directory, nodeType, instanceName);
        } else if (atts instanceof KafkaTargetSettings) {
            return new KafkaTarget((KafkaTargetSettings) atts);
        } else if (atts instanceof FsLikeTargetSettings) {
            return new FsLikeTarget((FsLikeTargetSettings) atts);
        } else {
            throw new IllegalArgumentException("Invalid audit target: " + atts);
        }
    }

}
