/*
 * Collects reflected events from direct publish calls and from the reflected-event pub/sub
 * channel, and passes each through the inherited bounded queue, whose worker calls process.
 * process appends the event to a JSON file under caches, dropping the oldest entries to stay under
 * a cap. popBatchToSend takes the oldest events out of that file, at most five at a time. Both
 * file operations are synchronized on this instance, which readData requires, so one
 * read-modify-write never interleaves with another.
 */
package com.daltetra.dip.reports;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.server.notifications.backend.ReflectedEventEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.utils.AbstractBoundedQueueHandler;
import com.daltetra.dip.utils.JSON;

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
    
    @Autowired private PubSubService pubSub;
    private static final Logger logger = Logger.getLogger("dku.reports.reflectedevents");

    public ReflectedEventsService() {
        super("dku.reflectedEvents.queue.max", 1000, "ReflectedEventsQueueThread", "dku.reflectedEvents");
    }

    @PostConstruct
    public void init() {
        // Each pub/sub message is cast to ReflectedEventEvent, and its payload goes into the same
        // queue as publish calls.
        pubSub.subscribe("reflected-event", given -> {
            ReflectedEventEvent evt = (ReflectedEventEvent) given;
            logger.info("Handling reflected event via pubsub: " + evt.payload.message);
            enqueueIgnore(evt.payload);
        });
    }

    @Override
    public synchronized void process(IReflectedEventsService.ReflectedEvent event) throws IOException {

        ReportedEventsFile data = readData();
        // Drops the oldest entries while 99 or more remain, so after the add the file holds at
        // most 99 events; e.g. with 99 stored, one is dropped and the new event brings the count
        // back to 99.
        while (data.events.size() >= MAX_EVENTS-1) {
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
        // Unless usage data reporting is in its default mode, an empty batch is returned and the
        // stored events stay in the file.
        if (gs.udrMode != UsageDataReporting.UsageDataReportingMode.DEFAULT) {
            logger.debug("UDR is disabled, not sending stored reflected events");
            return send;
        }

        ReportedEventsFile data = readData();

        // With 12 stored events, the first 5 are sent and the other 7 are written back; with 3,
        // all 3 are sent and an empty list is written.
        if (data.events.size() > BATCH_SIZE) {
            send.events = data.events.subList(0, BATCH_SIZE);
            data.events = data.events.subList(BATCH_SIZE, data.events.size());
        } else {
            send.events = data.events;
            data.events = new ArrayList<>();
        }
        // The file is rewritten before returning, so the returned events are no longer stored once
        // this method ends.
        JSON.prettyToFile(data, volatileFile);
        return send;
    }

    public static class ReportedEventsFile {
        public List<ReflectedEvent> events = new ArrayList<>();
    }

    @Override
    public void publish(IReflectedEventsService.ReflectedEvent event) throws IOException {
        enqueueIgnore(event);
    }

    private ReportedEventsFile readData() throws IOException  {
        // Callers must hold this instance's lock
        assert Thread.holdsLock(this);

        ReportedEventsFile data;
        File file = volatileFile;
        if (file.isFile()) {
            data = JSON.parseFile(file, ReportedEventsFile.class);
        } else {
            data = new ReportedEventsFile();
        }
        return data;
    }
}
