/*
 * Keeps a JSON document fetched from a fixed URL and deserialized as T in fetchedList, or the
 * failure in fetchException. After Spring injection, init starts a background thread that fetches
 * at once, then again every 24 hours, or after 4 hours if the last fetch failed. Each fetch sends
 * custom tracking headers from the settings service, lets the subclass filter the result in
 * filterListItems, and publishes the list and the error together inside a block synchronized on
 * the fetcher.
 */
package com.daltetra.dip.util;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.utils.DKUtils;

import jakarta.annotation.PostConstruct;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class RepeatingListFetcher<T>  {
    
    @Autowired protected GeneralSettingsService settingsService;

    protected T fetchedList;
    protected SerializedError fetchException;
    private final String listURL;
    private final Logger logger;
    private final Class<T> classOfT;
    /**
     * Loaded on the first fetchNow() call and reused after that, so later changes to the tracking
     * headers are not picked up by this instance.
     */
    private Map<String, String> specialHeaders = null;
    
    public RepeatingListFetcher(String listURL, Logger logger, Class<T> classOfT) {
        this.listURL = listURL;
        this.logger = logger;
        this.classOfT = classOfT;
    }
    
    @PostConstruct
    public void init() {
        logger.debug("Init fetcher service");
        new FetchThread().start();
        logger.debug("Done init fetcher service");
    }
    
    private class FetchThread extends Thread {
        @Override
        public void run() {
            while(true) {
                fetchNow();
                boolean isExceptionCatchedInPreviousFetch = false;
                synchronized (this) {
                    isExceptionCatchedInPreviousFetch = fetchException != null;
                }
                // Retry after 4 hours on failure, refresh daily otherwise
                if (isExceptionCatchedInPreviousFetch) {
                    // 1000*3600*4 is 14,400,000 ms (4 hours) and 1000*3600*24 is 86,400,000 ms (24
                    // hours); both fit in an int.
                    DKUtils.unsafeSleep(1000*3600*4);
                } else {
                    DKUtils.unsafeSleep(1000*3600*24);
                }      
            }
        }
    }
    
    public void fetchNow() {
        if (specialHeaders == null) {
            specialHeaders = settingsService.getCustomHeadersForTracking(null);
        }
        fetchNow(specialHeaders);
    }

    /**
     * Both fields are cleared before the request, so between the clear and the final publish,
     * readers see a null list and no error.
     */
    protected void fetchNow(Map<String, String> specialHeaders) {
        T localFetchedList = null;
        SerializedError localFetchException = null;
        synchronized (this) {
            fetchedList = null;
            fetchException = null;
        }
        try {
            logger.info("Fetching list from "+listURL);
            localFetchedList = HTTPClientUtils.getFromJSON_GET(listURL, classOfT, specialHeaders, ApplicationConfigurator.getProxySettings());
            // The filter runs before publishing and may change the list in place. If it throws,
            // the fetch counts as failed and the list is dropped.
            filterListItems(localFetchedList);
        } catch (Exception e) {
            logger.warn("Failed to fetch "+classOfT.getName(), e);
            localFetchedList = null;
            // Stack traces and log tails go into the error only when the application is not set to
            // hide them.
            localFetchException = new SerializedError(e, !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideErrorStacks(), !ApplicationConfigurator.hideLogTails());
        }
        synchronized (this) {
            fetchedList = localFetchedList;
            fetchException = localFetchException;
        }
        
    }
    
    public abstract void filterListItems(T items);

}
