/*
 * Supplies a MarkupFormatter per Markup, cached in a Guava LoadingCache whose loader reads the
 * general settings and the user list inside a read transaction. When the studio external URL is
 * blank, the loader builds a formatter without links. Otherwise it builds one that links through
 * an HrefContext rooted at that URL. init() subscribes to settings-change and user-change events
 * that empty the whole cache, so the next request rebuilds each formatter from fresh data.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.UserChangedEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MarkupFormattersService {
    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PubSubService pubSub;

    /**
     * Built without a size limit or expiry, so entries leave only through invalidateAll in the
     * event listeners.
     */
    private LoadingCache<Markup, MarkupFormatter> linkFactories = CacheBuilder.newBuilder().build(new CacheLoader<Markup, MarkupFormatter>() {
        @Override
        public MarkupFormatter load(Markup markup) {
            // try-with-resources closes the transaction once the formatter is built; the user list
            // is read inside it.
            try (Transaction ignored = transactionService.beginRead()) {
                final GeneralSettingsDAO.GeneralSettings settings = generalSettingsDAO.read();
                if (StringUtils.isBlank(settings.studioExternalUrl)) {
                    logger.warn("DSS external URL is not set: cannot generate links to your instance");
                    return new NoLinkMarkupFormatter(markup, usersDAO.listUsers());
                } else {
                    final HrefContext href = new HrefContext(settings.studioExternalUrl);
                    return new HrefMarkupFormatter(href, markup, usersDAO.listUsers());
                }
            } catch (Exception e) {
                logger.warn("Failed to create link factory", e);
                // The rethrow makes the cache load fail, and getUnchecked reports that as an
                // unchecked exception, which getMarkupFormatter handles.
                throw new RuntimeException("Failed to create link factory", e);
            }
        }
    });

    public MarkupFormatter getMarkupFormatter(Markup markup) {
        // On a load failure the caller still gets a formatter, but it has no links and an empty
        // user list instead of the instance's users.
        try {
            return linkFactories.getUnchecked(markup);
        } catch (RuntimeException e) {
            // Not cached, so the next call tries to load again.
            return new NoLinkMarkupFormatter(markup, new ArrayList<>());
        }
    }

    @PostConstruct
    public void init() {
        logger.debug("Init links service");
        // Runs an explicit autowire of this instance before the subscriptions below use pubSub.
        SpringUtils.getInstance().autowire(this);
        pubSub.subscribe("general-settings-changed", new DSSEventListener<GeneralSettingsChangedEvent>() {
            @Override
            public void on(GeneralSettingsChangedEvent evt) {
                // Any settings change drops every cached formatter, since each one captured the
                // external URL when it was loaded.
                linkFactories.invalidateAll();
            }
        });
        pubSub.subscribe("user-edited", new DSSEventListener<UserChangedEvent>() {
            @Override
            public void on(UserChangedEvent evt) {
                // A user edit also drops them all, because each formatter holds the user list as
                // it was read at load time.
                linkFactories.invalidateAll();
            }
        });
        logger.debug("Done init links service");
    }

    private static Logger logger = Logger.getLogger("dku.notifications.links");
}
