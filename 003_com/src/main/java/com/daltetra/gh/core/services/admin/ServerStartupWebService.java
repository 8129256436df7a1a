package com.daltetra.gh.core.services.admin;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.gh.core.services.plugins.IPluginsLoadService;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Is run after the server has started and is running. Is intended to handle tasks involving outside calls.
 */
@Service
public class ServerStartupWebService implements ApplicationListener<DSSStartedEvent> {
    @Autowired private IPluginsLoadService pluginsLoadService;

    /**
     * compareAndSet lets exactly one delivery, even if two arrive concurrently, perform the plugin
     * auto-load.
     */
    private final AtomicBoolean loaded = new AtomicBoolean(false);

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        // It can be called twice
        if (loaded.compareAndSet(false, true)) {
            // This runs only for the first delivery of the event.
            pluginsLoadService.autoLoad();
        }
    }
}
