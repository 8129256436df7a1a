/*
 * Works out what changed in the collaborative metadata of one taggable object between two
 * versions, then announces it. diff compares display name, descriptions, project status, custom
 * fields, tags and checklist tasks and collects the result in a TaggableObjectsDiff. publish or
 * publishAfterTransaction wraps that diff in a TaggableObjectChangedEvent whose JSON details come
 * from toEventDetails, and awards achievements from the same diff. getAddedTags and getRemovedTags
 * read the tag keys back from event details, and addTagEditInfoIfNeeded writes the same keys into
 * details built elsewhere. The service holds no state besides its two injected collaborators.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.Checklist;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TaggableObjectDiffService {

    /**
     * These keys are shared by every writer and reader of event details. Renaming one changes what
     * getAddedTags, getRemovedTags and isAboutTags find.
     */
    public static final String ADDED_TAGS_PROPERTY = "addedTags";
    public static final String REMOVED_TAGS_PROPERTY = "removedTags";
    @Autowired
    private PubSubService pubSub;

    @Autowired
    private AchievementsService achievementService;

    /**
     * Mutable result of diff. Its list fields start empty and diff never sets them to null, so
     * callers can test isEmpty directly. After diff runs, addedTags and removedTags hold lists
     * from Stream.toList, which cannot be modified.
     */
    public static class TaggableObjectsDiff {

        public ITaggingService.TaggableType objectType;
        public String projectKey;
        public String objectId;
        public String user;
        public boolean creation;
        public boolean renamed;
        public String oldName;
        public String newName;
        public boolean descriptionEdited;
        public boolean shortDescEdited;
        public String newShortDesc;
        public boolean projectStatusEdited;

        /**
         * These static tests classify a details object from toEventDetails by the keys it
         * contains: totalTasks marks task changes, either tag key marks tag changes, and either
         * description flag marks description changes.
         */
        public static boolean isAboutTags(JsonObject elt) {
            return elt.has(ADDED_TAGS_PROPERTY) || elt.has(REMOVED_TAGS_PROPERTY);
        }
        public static boolean isAboutTasks(JsonObject elt) {
            return elt.has("totalTasks");
        }
        public static boolean isAboutDescriptions(JsonObject elt) {
            return elt.has("descriptionEdited") || elt.has("shortDescEdited");
        }
        public static boolean isAboutTagsOnly(JsonObject elt) {
            return isAboutTags(elt) && !isAboutTasks(elt) && !isAboutDescriptions(elt);
        }
        public static boolean isAboutTasksOnly(JsonObject elt) {
            return !isAboutTags(elt) && isAboutTasks(elt) && !isAboutDescriptions(elt);
        }
        /**
         * True for anything that is not purely tags or purely tasks, including mixtures and
         * details with none of the three markers. For example, details holding only
         * addedChecklists have no totalTasks key, because adding or removing checklists alone does
         * not write it, so this returns true.
         */
        public static boolean isMoreComplex(JsonObject elt) {
            return !isAboutTasksOnly(elt) && !isAboutTagsOnly(elt);
        }

        /**
         * Writes only non-empty lists and true flags, so an absent key means no change of that
         * kind. Renames, custom fields and project status are not written at all, and the
         * completed-task list is stored under doneTasks.
         */
        public JsonObject toEventDetails() {
            JsonObject elt = new JsonObject();
            if (addedChecklists.size() > 0) {
                elt.add("addedChecklists", JSON.gson().toJsonTree(addedChecklists).getAsJsonArray());
            }
            if (removedChecklists.size() > 0) {
                elt.add("removedChecklists", JSON.gson().toJsonTree(removedChecklists).getAsJsonArray());
            }
            if (addedTasks.size() > 0) {
                elt.add("addedTasks", JSON.gson().toJsonTree(addedTasks).getAsJsonArray());
            }
            if (removedTasks.size() > 0) {
                elt.add("removedTasks", JSON.gson().toJsonTree(removedTasks).getAsJsonArray());
            }
            if (justCompletedTasks.size() > 0) {
                elt.add("doneTasks", JSON.gson().toJsonTree(justCompletedTasks).getAsJsonArray());
            }
            if (undoneTasks.size() > 0) {
                elt.add("undoneTasks", JSON.gson().toJsonTree(undoneTasks).getAsJsonArray());
            }
            // The totals are written only when some task-level list is non-empty. They cover the
            // tasks in checklists as they stand after the change, for example totalDoneTasks=3
            // totalTasks=5.
            if (addedTasks.size() + removedTasks.size() + justCompletedTasks.size() + undoneTasks.size() > 0) {
                elt.addProperty("totalDoneTasks", totalCompletedTasks);
                elt.addProperty("totalTasks", totalTasks);
            }
            if (justCompletedAllObjectTasks) {
                elt.addProperty("doneAllTasks", true);
            }

            if (descriptionEdited) {
                elt.addProperty("descriptionEdited", true);
            }
            if (shortDescEdited) {
                elt.addProperty("shortDescEdited", true);
                // Written together with the flag; it is null when the short description was
                // cleared.
                elt.addProperty("newShortDesc", newShortDesc);
            }
            if (addedTags.size() > 0) {
                elt.add(ADDED_TAGS_PROPERTY, JSON.gson().toJsonTree(addedTags).getAsJsonArray());
            }
            if (removedTags.size() > 0) {
                elt.add(REMOVED_TAGS_PROPERTY, JSON.gson().toJsonTree(removedTags).getAsJsonArray());
            }
            return elt;
        }

        public List<String> addedTags = new ArrayList<>();
        public List<String> removedTags = new ArrayList<>();
        public List<String> addedTasks = new ArrayList<>();
        public List<String> removedTasks = new ArrayList<>();
        public List<String> justCompletedTasks = new ArrayList<>();
        public List<String> undoneTasks = new ArrayList<>();
        public List<String> addedChecklists = new ArrayList<>();
        public List<String> removedChecklists = new ArrayList<>();
        /**
         * Package-private counters filled by diff. The totals count the tasks of added and kept
         * checklists as they are after the change; tasks of removed checklists are not counted.
         */
        boolean justCompletedAllObjectTasks;
        int totalTasks;
        int totalCompletedTasks;

        public boolean customFieldsEdited;

        /**
         * A creation is never reported as a metadata change, whatever the other fields hold.
         */
        public boolean metadataChanged() {
            if (creation) {
                return false;
            }
            return metadataOtherThanTasksChanged() || tasksChanged();
        }

        /**
         * Adding or removing a checklist counts as a task change even when it holds no tasks; the
         * totals are not consulted.
         */
        public boolean tasksChanged() {
            return !addedChecklists.isEmpty()
                    || !removedChecklists.isEmpty()
                    || !justCompletedTasks.isEmpty()
                    || !addedTasks.isEmpty()
                    || !removedTasks.isEmpty()
                    || !undoneTasks.isEmpty();
        }

        /**
         * The publish methods use this to decide the TEAM_PLAYER achievement.
         */
        public boolean metadataOtherThanTasksChanged() {
            return renamed
                    || descriptionEdited
                    || shortDescEdited
                    || customFieldsEdited
                    || projectStatusEdited
                    || !addedTags.isEmpty()
                    || !removedTags.isEmpty();
        }
    }

    /**
     * Returns a diff even on bad input. A null after gives an empty diff and logs an error. A null
     * before marks a creation carrying only the identity fields taken from after. Any Throwable
     * during the comparison is logged and the partly filled diff is returned. Strings are compared
     * null-safely, so null and an empty string count as different.
     */
    public TaggableObjectsDiff diff(TaggableObjectsService.TaggableObject before, TaggableObjectsService.TaggableObject after, String user) {
        TaggableObjectsDiff diff = new TaggableObjectsDiff();
        try {
            if (after == null) {
                logger.errorV("Cannot compute diff to a null object");
                return diff;
            }

            diff.objectType = after.getTaggableType();
            diff.projectKey = after.getProjectKey();
            diff.objectId = after.getId();
            diff.user = user;
            if (before == null) {
                diff.creation = true;
                return diff;
            }
            diff.oldName = before.getDisplayName();
            diff.newName = after.getDisplayName();
            diff.renamed = !StringUtils.equals(diff.oldName, diff.newName);

            diff.descriptionEdited = !StringUtils.equals(before.description,  after.description);
            diff.shortDescEdited = !StringUtils.equals(before.shortDesc, after.shortDesc);
            if (diff.shortDescEdited) {
                diff.newShortDesc = after.shortDesc;
            }
            // Project status is compared only when both versions are SerializedProject or both are
            // UIProject; any other pairing leaves the flag false.
            if (before instanceof SerializedProject beforeSP && after instanceof SerializedProject afterSP) {
                diff.projectStatusEdited = !StringUtils.equals(beforeSP.projectStatus, afterSP.projectStatus);
            }
            if (before instanceof ProjectsService.UIProject beforeUIP && after instanceof ProjectsService.UIProject afterUIP) {
                diff.projectStatusEdited = !StringUtils.equals(beforeUIP.projectStatus, afterUIP.projectStatus);
            }
            diff.customFieldsEdited = !Objects.equals(before.customFields, after.customFields);

            // Diff tags
            diff.addedTags = computeAddedTags(before, after);
            diff.removedTags = computeRemovedTags(before, after);

            // Diff checklists (and tasks at once)
            Map<String, Checklist> checklistIndexBefore = new HashMap<>();
            // Checklists are indexed by id. If two share an id, the later one replaces the earlier
            // and only it takes part in the comparison.
            for (var checklist : before.checklists.checklists) {
                checklistIndexBefore.put(checklist.id, checklist);
            }
            Map<String, Checklist> checklistIndexAfter = new HashMap<>();
            for (var checklist : after.checklists.checklists) {
                checklistIndexAfter.put(checklist.id, checklist);
            }
            // Each id found in either version falls into exactly one branch: present only after
            // (added), only before (removed), or in both (compare tasks).
            for (String id : Sets.union(checklistIndexBefore.keySet(), checklistIndexAfter.keySet())) {
                if (!checklistIndexBefore.containsKey(id)) {
                    Checklist cl = checklistIndexAfter.get(id);
                    // For a new checklist only its title is listed. Its tasks count toward the
                    // totals but do not appear in addedTasks.
                    diff.addedChecklists.add(cl.title);
                    for (var task : cl.items) {
                        diff.totalTasks++;
                        if (task.done) {
                            diff.totalCompletedTasks++;
                        }
                    }
                }
                else if (!checklistIndexAfter.containsKey(id)) {
                    // A removed checklist contributes only its title; its tasks are neither
                    // counted nor listed as removed.
                    diff.removedChecklists.add(checklistIndexBefore.get(id).title);
                }
                else {
                    /* Checklist unchanged wrt id set. Check individual tasks now. */
                    Checklist b = checklistIndexBefore.get(id), a = checklistIndexAfter.get(id);
                    assert(a != null);
                    assert(b != null);
                    // Tasks are matched by createdOn, so tasks sharing that value collapse to the
                    // last one in the list. A task whose text changes under the same createdOn is
                    // not reported.
                    Map<Long, Checklist.ChecklistItem> tasksIndexBefore = new HashMap<>(b.items.size());
                    Map<Long, Checklist.ChecklistItem> tasksIndexAfter = new HashMap<>(a.items.size());
                    for (var task : b.items) {
                        tasksIndexBefore.put(task.createdOn, task);
                    }
                    // The totals are taken from the after side only.
                    for (var task : a.items) {
                        tasksIndexAfter.put(task.createdOn, task);
                        diff.totalTasks++;
                        if (task.done) {
                            diff.totalCompletedTasks++;
                        }
                    }
                    for (Long taskId : Sets.union(tasksIndexBefore.keySet(), tasksIndexAfter.keySet())) {
                        if (!tasksIndexBefore.containsKey(taskId)) {
                            diff.addedTasks.add(tasksIndexAfter.get(taskId).text);
                        }
                        else if (!tasksIndexAfter.containsKey(taskId)) {
                            diff.removedTasks.add(tasksIndexBefore.get(taskId).text);
                        }
                        else {
                            // Still there before and after -> check if marked as done
                            if (!tasksIndexBefore.get(taskId).done && tasksIndexAfter.get(taskId).done) {
                                // Just completed the task
                                diff.justCompletedTasks.add(tasksIndexAfter.get(taskId).text);
                            }
                            else if (tasksIndexBefore.get(taskId).done && !tasksIndexAfter.get(taskId).done) {
                                // Oops, changed your mind on that one?
                                diff.undoneTasks.add(tasksIndexBefore.get(taskId).text);
                            }
                        }
                    }
                }
            }
            // Suppose 5 tasks exist after the change, all done, and one was just completed: the
            // flag is set. If nothing was completed in this change, or there are no tasks at all
            // (0 equals 0), it stays false because justCompletedTasks is empty.
            boolean allChecklistsCompleted = diff.totalCompletedTasks == diff.totalTasks;
            diff.justCompletedAllObjectTasks = allChecklistsCompleted && diff.justCompletedTasks.size() > 0;
        }
        catch (Throwable t) {
            logger.errorV("Failed to compute object metadata diff %s (%s): %s",
                    after.getFullId(), after.getTaggableType(), ExceptionUtils.getMessageWithCauses(t));
        }
        // The guard means the pretty JSON is built only when trace logging is on. The early return
        // for a null after never reaches this point.
        if (logger.isTraceEnabled()) {
            logger.traceV("Metadata diff on %s (%s): %s", after.getFullId(), after.getTaggableType(), JSON.prettyLog(diff));
        }
        return diff;
    }

    /**
     * A null tag list counts as empty. The result keeps the order of after and any duplicates in
     * it: before [a, b] and after [b, c, c] give [c, c]. The list comes from Stream.toList and
     * cannot be modified.
     */
    private static List<String> computeAddedTags(TaggableObjectsService.@NonNull TaggableObject before,
                                                 TaggableObjectsService.@NonNull TaggableObject after) {
        List<String> beforeTags = before.getTags() == null ? new ArrayList<>(): before.getTags();
        List<String> afterTags = after.getTags() == null ? new ArrayList<>(): after.getTags();

        return afterTags.stream()
                .filter(tag -> !beforeTags.contains(tag))
                .toList();
    }

    /**
     * Mirror of computeAddedTags with the roles swapped: before [a, b] and after [b, c] give [a].
     */
    private static List<String> computeRemovedTags(TaggableObjectsService.@NonNull TaggableObject before,
                                                   TaggableObjectsService.@NonNull TaggableObject after) {
        List<String> beforeTags = before.getTags() == null ? new ArrayList<>(): before.getTags();
        List<String> afterTags = after.getTags() == null ? new ArrayList<>(): after.getTags();

        return beforeTags.stream()
                .filter(tag -> !afterTags.contains(tag))
                .toList();
    }

    /**
     * Adds each tag key to the caller's details only when its list is non-empty. An existing
     * member under the same key is replaced, and other members are left alone.
     */
    public static void addTagEditInfoIfNeeded(TaggableObjectsService.@NonNull TaggableObject before,
                                              TaggableObjectsService.@NonNull TaggableObject after,
                                              JsonObject details) {
        List<String> addedTags = computeAddedTags(before, after);
        if (!addedTags.isEmpty()) {
            details.add(ADDED_TAGS_PROPERTY, JSON.gson().toJsonTree(addedTags).getAsJsonArray());
        }
        List<String> removedTags = computeRemovedTags(before, after);
        if (!removedTags.isEmpty()) {
            details.add(REMOVED_TAGS_PROPERTY, JSON.gson().toJsonTree(removedTags).getAsJsonArray());
        }
    }

    /**
     * The user who receives the achievements comes from the write transaction in the current
     * context, not from diff.user. The event goes to pubSub for publication after the transaction.
     * TEAM_PLAYER is awarded for any non-task metadata change, and IT_HAD_TO_BE_DONE when this
     * change completed every task.
     */
    public void publishAfterTransaction(TaggableObjectsDiff diff) {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        logger.info("Publish diff" + JSON.prettyLog(diff));
        pubSub.publishAfterTransaction(buildTaggableObjectChangedEvent(diff));
        if (diff.metadataOtherThanTasksChanged()) {
            achievementService.win(t.getUser(), AchievementsService.AchievementId.TEAM_PLAYER);
        }
        if (diff.justCompletedAllObjectTasks) {
            achievementService.win(t.getUser(), AchievementsService.AchievementId.IT_HAD_TO_BE_DONE);
        }
    }

    /**
     * Follows the same event and achievement rules as publishAfterTransaction. The difference is
     * that the event goes to pubSub.publish and achievements go to the given authCtx.
     */
    public void publish(TaggableObjectsDiff diff, AuthCtx authCtx) {
        logger.info("Publish diff" + JSON.prettyLog(diff));
        pubSub.publish(buildTaggableObjectChangedEvent(diff));
        if (diff.metadataOtherThanTasksChanged()) {
            achievementService.win(authCtx, AchievementsService.AchievementId.TEAM_PLAYER);
        }
        if (diff.justCompletedAllObjectTasks) {
            achievementService.win(authCtx, AchievementsService.AchievementId.IT_HAD_TO_BE_DONE);
        }
    }

    /**
     * The event carries both the JSON summary from toEventDetails and the diff object itself,
     * always with the EDIT_COLLABORATIVE_METADATA action.
     */
    private static TaggableObjectChangedEvent buildTaggableObjectChangedEvent(TaggableObjectsDiff diff) {
        TaggableObjectChangedEvent toce = new TaggableObjectChangedEvent(diff.objectType, diff.projectKey, diff.objectId, diff.user,
                TaggableObjectChangedEvent.ActionType.EDIT_COLLABORATIVE_METADATA);
        toce.details = diff.toEventDetails();
        toce.metadataDiff = diff;
        return toce;
    }

    /**
     * Reads back the list stored under ADDED_TAGS_PROPERTY, using JsonUtils.getArrayDefault for
     * the lookup.
     */
    public static List<String> getAddedTags(TaggableObjectChangedEvent event) {
        return getAsListOfString(JsonUtils.getArrayDefault(event.details, ADDED_TAGS_PROPERTY));
    }

    public static List<String> getRemovedTags(TaggableObjectChangedEvent event) {
        return getAsListOfString(JsonUtils.getArrayDefault(event.details, REMOVED_TAGS_PROPERTY));
    }

    /**
     * Each element is converted with getAsString, and Gson throws for an element that is a JSON
     * object.
     */
    private static List<String> getAsListOfString(JsonArray jsonArray) {
        Stream<JsonElement> arrayStream = StreamSupport.stream(jsonArray.spliterator(), false);
        return arrayStream.map(JsonElement::getAsString).toList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.collaboration.diff");
}
