/*
 * Runs the notification senders on a fixed-size worker pool whose thread count and queue length
 * are read from application properties at startup. sendNotification looks up a NotificationSender
 * from MessagingChannelService by the channel's type and configuration version, then passes it
 * this one shared pool along with the channel, reporter, check, result and status. The sender
 * decides what it submits to the pool. The pool is created in init after injection and shut down
 * in finish when the bean is destroyed.
 */
package com.daltetra.fm.server.notifications;

import com.daltetra.dip.DKUApp;
import com.daltetra.fm.model.db.CheckReporter;
import com.daltetra.fm.model.db.ElementCheck;
import com.daltetra.fm.model.db.MessagingChannel;
import com.daltetra.fm.server.alerts.CheckResult;
import com.daltetra.fm.server.alerts.MessagingChannelService;
import com.daltetra.fm.server.alerts.senders.NotificationSender;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@NullMarked
public class NotificationService {
    private static final int MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT = 10;
    private static final int MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT = 2000;

    @Autowired
    private MessagingChannelService messagingChannelService;

    //Forcing a pool of workers to perform the notifications asynchronously and in parallel
    private @Nullable ExecutorService executorService;

    @PostConstruct
    private void init() {
        // Each property falls back to its constant when unset, so by default there are 10 worker
        // threads and a queue of 2000 waiting notifications.
        int maxNumberOfParallelThreads = DKUApp.getProperty("dku.fm.alerting.notifications.maxNumberOfParallelThreads", MAX_NUMBER_OF_PARALLEL_THREADS_DEFAULT);
        int maxNumberOfQueuedNotifications = DKUApp.getProperty("dku.fm.alerting.notifications.maxNumberOfQueuedNotifications", MAX_NUMBER_OF_QUEUED_NOTIFICATIONS_DEFAULT);

        // Core and maximum sizes are equal, so the pool holds exactly N threads and the zero
        // keep-alive never shrinks it. The bounded queue means that once all threads are busy and
        // the queue is full, further submissions are rejected with RejectedExecutionException
        // under the executor's default policy. With the defaults, 10 running plus 2000 queued
        // tasks are accepted, and the 2011th concurrent task is refused.
        executorService = new ThreadPoolExecutor(//
                maxNumberOfParallelThreads, // core pool size
                maxNumberOfParallelThreads, // maximum pool size (nothing more, nothing less)
                0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(maxNumberOfQueuedNotifications));
    }

    @PreDestroy
    private void finish() {
        if (executorService != null) {
            // shutdown stops new submissions but lets already queued notifications run. It does
            // not wait for them to finish.
            executorService.shutdown();
        }
    }

    public enum NotificationStatus {
        FAILURE, RESOLUTION
    }

    public void sendNotification(MessagingChannel messagingChannel, CheckReporter checkReporter, ElementCheck elementCheck,
            CheckResult checkResult,
            NotificationStatus notificationType) throws Exception {

        NotificationSender notificationSender = messagingChannelService.getNotificationSender(messagingChannel.getType(), messagingChannel.getConfigurationVersion());
        // Every sender gets the same pool, so all channel types together share its thread and
        // queue limits.
        notificationSender.sendNotification(executorService, messagingChannel, checkReporter, elementCheck, checkResult, notificationType);
    }

}
