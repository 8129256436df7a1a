/*
 * Collects notification events of several kinds into per-project buckets, then renders them as
 * HTML strings grouped by project for an email. Callers call the add overloads any number of times
 * and then gather. gather walks the recorded project keys in sorted order and builds one
 * ProjectData per key through makeProjectData. Export events are all filed under the NO_PROJECT
 * key, which gather puts in noProject rather than byProject. Instances hold mutable state and get
 * their services by autowiring themselves in the constructor.
 */
package com.daltetra.dip.server.notifications;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.CommitMentionEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionMentionEvent;
import com.daltetra.dip.server.notifications.backend.ExportStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.markups.Markup;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class EmailNotificationsGatherer {

    /**
     * Bucket key that holds export events; it is sorted with the real keys in gather but then
     * split out into noProject.
     */
    private static final String NO_PROJECT = "$NO_PROJECT$";

    @Autowired
    ProjectsService projectsService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    MarkupFormattersService linksService;

    /**
     * Union of every key that received an event; gather iterates over this set only, so a project
     * appears in the output only if some add recorded it.
     */
    private Set<String> projects = new HashSet<>();
    private Map<String, List<TimelineItem>> timelineItems = new HashMap<>();
    private Map<String, List<JobStateChangedEvent>> jobs = new HashMap<>();
    private Map<String, List<MLTaskStateChangedEvent> > mlTasks = new HashMap<>();
    private Map<String, List<ExportStateChangedEvent>> exports = new HashMap<>();
    private Map<String, List<CommitMentionEvent>> commitMentions = new HashMap<>();
    private Map<String, List<DiscussionMentionEvent>> discussionMentions = new HashMap<>();

    /**
     * The autowired service fields stay null until this call injects them, so makeProjectData can
     * only work once it has run.
     */
    public EmailNotificationsGatherer() throws Exception {
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Each add overload creates the project's list on first use, appends the event so insertion
     * order is kept, and records the key in projects.
     */
    public void add(TimelineItem ti) {
        if (!timelineItems.containsKey(ti.projectKey)) timelineItems.put(ti.projectKey, new ArrayList<>());
        timelineItems.get(ti.projectKey).add(ti);
        projects.add(ti.projectKey);
    }

    public void add(JobStateChangedEvent evt) {
        String projectKey = evt.projectKey;
        if (!jobs.containsKey(projectKey)) jobs.put(projectKey, new ArrayList<>());
        jobs.get(projectKey).add(evt);
        projects.add(projectKey);
    }

    /**
     * Any project of an export event is ignored; every export lands in the single NO_PROJECT
     * bucket.
     */
    public void add(ExportStateChangedEvent evt) {
        String projectKey = NO_PROJECT;
        if (!exports.containsKey(projectKey)) exports.put(projectKey, new ArrayList<>());
        exports.get(projectKey).add(evt);
        projects.add(projectKey);
    }

    public void add(MLTaskStateChangedEvent evt) {
        String projectKey = evt.projectKey;
        if (!mlTasks.containsKey(projectKey)) mlTasks.put(projectKey, new ArrayList<>());
        mlTasks.get(projectKey).add(evt);
        projects.add(projectKey);
    }

    public void add(CommitMentionEvent me) {
        if (!commitMentions.containsKey(me.projectKey)) commitMentions.put(me.projectKey, new ArrayList<>());
        commitMentions.get(me.projectKey).add(me);
        projects.add(me.projectKey);
    }

    public void add(DiscussionMentionEvent me) {
        if (!discussionMentions.containsKey(me.projectKey)) discussionMentions.put(me.projectKey, new ArrayList<>());
        discussionMentions.get(me.projectKey).add(me);
        projects.add(me.projectKey);
    }

    /**
     * Per-project render result: each list holds one HTML string per event, in the order the
     * events were added. projectKey and projectName stay null for the NO_PROJECT bucket.
     */
    public static class ProjectData {
        public String projectKey, projectName;
        public List<String> timelineItems = new ArrayList<>();
        public List<String> jobs = new ArrayList<>();
        public List<String> mlTasks = new ArrayList<>();
        public List<String> exports = new ArrayList<>();
        public List<String> mentions = new ArrayList<>();

        public String getProjectKey() {
            return projectKey;
        }

        public String getProjectName() {
            return projectName;
        }

        public List<String> getTimelineItems() {
            return timelineItems;
        }

        public List<String> getJobs() {
            return jobs;
        }

        public List<String> getExports() {
            return exports;
        }

        public List<String> getMentions() {
            return mentions;
        }

        public List<String> getMlTasks() {
            return mlTasks;
        }
    }

    /**
     * byProject is ordered by project key; noProject stays null unless some export event was
     * added.
     */
    public static class GroupedNotifications {
        public List<ProjectData> byProject = new ArrayList<>();
        public ProjectData noProject;

        public List<ProjectData> getByProject() {
            return byProject;
        }

        public ProjectData getNoProject() {
            return noProject;
        }
    }

    /**
     * Keys are sorted in natural String order. Example: keys {"B", NO_PROJECT, "A"} give byProject
     * [A, B], and noProject is filled from the export bucket.
     */
    public GroupedNotifications gather() throws Exception {
        GroupedNotifications ret = new GroupedNotifications();
        ArrayList<String> projectsList = Lists.newArrayList(projects);
        Collections.sort(projectsList);
        for (String projectKey: projectsList) {
            if (NO_PROJECT.equals(projectKey)) {
                ret.noProject = makeProjectData(NO_PROJECT);
            } else {
                ret.byProject.add(makeProjectData(projectKey));
            }
        }
        return ret;
    }

    /**
     * All events are rendered with the HTML formatter. A key with no bucket for some event kind
     * leaves that list empty rather than null.
     */
    private ProjectData makeProjectData(String projectKey) throws Exception {
        ProjectData data = new ProjectData();
        MarkupFormatter links = linksService.getMarkupFormatter(Markup.HTML);

        if (!NO_PROJECT.equals(projectKey)) {
            // The project name is read inside a read transaction, and try-with-resources closes it
            // before rendering starts.
            try (Transaction t = transactionService.beginRead()) {
                String projectName = projectsService.getMandatoryUnsafe(projectKey).name;
                // projectName holds the formatter's project link markup, not the raw name.
                data.projectName = links.project(projectKey, projectName);
                data.projectKey = projectKey;
            }
        }

        if (timelineItems.get(projectKey) != null) {
            for (TimelineItem ti : timelineItems.get(projectKey)) {
                data.timelineItems.add(ti.toHumanReadableString(links));
            }
        }
        if (jobs.get(projectKey) != null) {
            for (JobStateChangedEvent jsce : jobs.get(projectKey)) {
                data.jobs.add(jsce.toHumanReadableString(links));
            }
        }
        if (mlTasks.get(projectKey) != null) {
            for (MLTaskStateChangedEvent me : mlTasks.get(projectKey)) {
                data.mlTasks.add(me.toHumanReadableString(links));
            }
        }
        if (exports.get(projectKey) != null) {
            for (ExportStateChangedEvent esce : exports.get(projectKey)) {
                data.exports.add(esce.toHumanReadableString(links));
            }
        }
        if (commitMentions.get(projectKey) != null) {
            // Only commit mentions are rendered; discussion mentions are not included here
            for (CommitMentionEvent me : commitMentions.get(projectKey)) {
                data.mentions.add(me.toHumanReadableString(links));
            }
        }

        return data;
    }

}
