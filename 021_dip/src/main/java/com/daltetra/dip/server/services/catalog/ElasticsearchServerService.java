/*
 * Owns the embedded Elasticsearch node and its client. When the backend-started event is published
 * it starts the node, unless dku.catalog.enabled is false, and then publishes
 * ElasticsearchServerStartedEvent, which the catalog services use to start indexing. Each start
 * deletes the data directory, so the index is rebuilt from scratch on every run. Settings are
 * layered in this order: the bundled YAML, then path.home, then the user's YAML, then the forced
 * local data-node flags.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.BackendStartedEvent;
import com.daltetra.dip.server.notifications.backend.ElasticsearchServerStartedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.catalog.pages.NavigationSecurityPlugin;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.elasticsearch.Version;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.plugins.Plugin;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ElasticsearchServerService {
    
    @Autowired 
    private PubSubService pubSub;
    
    protected Node node;
    private Client client;

    /**
     * Uses Node's protected constructor so plugin classes on the classpath, here
     * NavigationSecurityPlugin, can be given to the node directly.
     */
    private class DkuNode extends Node {
        public DkuNode(Settings preparedSettings, Collection<Class<? extends Plugin>> classpathPlugins) {
            super(InternalSettingsPreparer.prepareEnvironment(preparedSettings, null), Version.CURRENT, classpathPlugins);
        }
    }

    @PostConstruct
    public void postConstruct() {
        pubSub.subscribe("backend-started", new DSSEventListener<BackendStartedEvent>() {
            @Override
            public void on(BackendStartedEvent evt) {
                if (!ApplicationConfigurator.getParams().getBoolParam("dku.catalog.enabled", true)) {
                    logger.info("Elasticsearch server is disabled");
                } else {
                    ElasticsearchServerService.this.start();
                    pubSub.publish(new ElasticsearchServerStartedEvent());
                }
            }
        });
    }

    public void start() {
        try {
            logger.debug("Starting Elasticsearch server");
            // Removes data left from a previous run before the node starts.
            FileUtils.deleteDirectory(new File(System.getProperty("DIP_HOME") + "/data-catalog/data"));
            Settings.Builder settings = Settings.settingsBuilder();
            String yaml;
            try (InputStream configStream = ElasticsearchServerService.class.getResourceAsStream("elasticsearch-config.yaml")) {
                yaml = IOUtils.toString(configStream, Charset.forName("UTF-8"));
            }
            settings.loadFromSource(yaml)
                            .put("path.home", System.getProperty("DIP_HOME") + "/data-catalog/");
            File userSettingsFile = new File(System.getProperty("DIP_HOME") + "/config/elasticsearch.yaml");
            if (userSettingsFile.exists()) {
                // Loaded after the bundled settings, so its keys override them, path.home
                // included.
                settings.loadFromSource(FileUtils.readFileToString(userSettingsFile));
            }
            // Put last so the user file cannot change these: the node is local-only and holds
            // data.
            settings
                    .put("node.local", true)
                    .put("node.data", true)
            ;
            node = new DkuNode(settings.build(), Collections.singletonList(NavigationSecurityPlugin.class));
            node.start();
            // Set only after the node started; if anything above throws, the error is logged and
            // the client keeps its previous value.
            client = node.client();
        } catch (Exception e) {
            logger.error("Failed to start Elasticsearch server", e);
        }
    }
    
    /**
     * After shutdown getClient returns null.
     */
    @PreDestroy
    public void stop() {
        if (node != null) {
            node.close();
        }
        client = null;
    }

    public Node getNode() {
        return node;
    }

    public Client getClient() {
        return client;
    }
    
    protected static final DKULogger logger = DKULogger.getLogger(ElasticsearchServerService.class.getCanonicalName());
}
