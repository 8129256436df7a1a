/*
 * Keeps a bounded list of reflected events in a JSON file under caches and hands them out in small
 * batches for sending. Events arrive through publish or the "reflected-event" pub/sub topic, and
 * both paths enqueue them on the inherited bounded queue. process appends each event to the file.
 * popBatchToSend removes up to five at a time, but only when usage data reporting is in its
 * default mode. Both file-touching methods are synchronized because each one reads, modifies and
 * rewrites the same file.
 */
package com.daltetra.gh.reports;

import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.utils.AbstractBoundedQueueHandler;
import com.daltetra.dip.utils.JSON;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReflectedEventsService extends AbstractBoundedQueueHandler<IReflectedEventsService.ReflectedEvent> implements IReflectedEventsService {

    private static final int MAX_EVENTS = 100;

    private static final int BATCH_SIZE = 5;

    private final File volatileFile = ApplicationConfigurator.getFile("caches/reflected-events-v.json");

    @Autowired
    private PubSubService pubSub;

    private static final Logger logger = Logger.getLogger("dku.reports.reflectedevents");

    public ReflectedEventsService() {
        super("dku.reflectedEvents.queue.max", 1000, "ReflectedEventsQueueThread", "dku.reflectedEvents");
    }

    @PostConstruct
    public void init() {
        // Runs after injection, so pubSub is set by this point. Events from the topic take the
        // same queue path as publish.
        pubSub.subscribe("reflected-event", raw -> {
            ReflectedEventEvent evt = (ReflectedEventEvent) raw;
            logger.info("Handling reflected event via pubsub: " + evt.payload.message);
            enqueueIgnore(evt.payload);
        });
    }
    
    @UIModel
    public static class ReportedEventsFile {
        public List<IReflectedEventsService.ReflectedEvent> events = new ArrayList<>();
    }

    @Override
    public synchronized void process(IReflectedEventsService.ReflectedEvent event) throws IOException {
        ReportedEventsFile data = readData();
        // Trims before adding, so the file holds at most MAX_EVENTS - 1 entries. With 100, a list
        // of 99 is cut to 98 and then grows back to 99.
        while (data.events.size() >= MAX_EVENTS - 1) {
            logger.debug("Reflected events queue is full, dropping old event");
            data.events.remove(0);
        }
        data.events.add(event);
        logger.debug("Writing reflected events DB file=" + volatileFile + " size=" + data.events.size());
        JSON.prettyToFile(data, volatileFile);
    }

    public synchronized ReportedEventsFile popBatchToSend() throws IOException {
        ReportedEventsFile send = new ReportedEventsFile();
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettings();

        // When usage reporting is not in DEFAULT mode, nothing is removed, so stored events stay
        // in the file and keep accumulating up to the cap.
        if (gs.udrMode != UsageDataReporting.UsageDataReportingMode.DEFAULT) {
            logger.debug("UDR is disabled, not sending stored reflected events");
            return send;
        }

        ReportedEventsFile data = readData();
        // For example, 12 stored events send the first 5 and write the remaining 7 back. With 5 or
        // fewer, all are sent and the file is rewritten empty.
        if (data.events.size() > BATCH_SIZE) {
            send.events = data.events.subList(0, BATCH_SIZE);
            data.events = data.events.subList(BATCH_SIZE, data.events.size());
        } else {
            send.events = data.events;
            data.events = new ArrayList<>();
        }
        JSON.prettyToFile(data, volatileFile);
        return send;
    }

    public void publish(IReflectedEventsService.ReflectedEvent event) throws IOException {
        enqueueIgnore(event);
    }

    private ReportedEventsFile readData() throws IOException {
        // Callers must hold this object's monitor, as the synchronized methods do. A missing file
        // reads as an empty list.
        assert Thread.holdsLock(this);
        final var file = volatileFile;
        if (file.isFile())
            return JSON.parseFile(file, ReportedEventsFile.class);
        else
            return new ReportedEventsFile();
    }
 
}
