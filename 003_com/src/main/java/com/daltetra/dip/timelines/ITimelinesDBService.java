/*
 * Declares the project-keyed timeline storage contract: connections, per-project setup and
 * removal, object renames and deletions, item writes, paged reads, and cross-project aggregations
 * returning maps keyed by object reference. getDao exposes the per-project data access object that
 * implementations route their calls through.
 */
package com.daltetra.dip.timelines;

import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.timelines.TimelinesService.TimelineWithVersioning;
import com.daltetra.dip.utils.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface ITimelinesDBService {
    /**
     * readOnly selects a read-only connection. The default of the one-argument overload is left to
     * implementations.
     */
    DSSDBConnection acquireConnection(String projectKey, boolean readOnly) throws CodedSQLException;
    DSSDBConnection acquireConnection(String projectKey) throws CodedSQLException;
    void createProject(String projectKey) throws CodedSQLException;
    void changeObjectId(String projectKey, TaggableType objectType, String oldId, String newId) throws CodedSQLException;
    void deleteForProject(String projectKey);
    /**
     * Unlike deleteForProject, this may throw CodedSQLException. The base class implements it by
     * deleting through the project's dao.
     */
    void clearForProject(String projectKey) throws CodedSQLException;

    /**
     * Takes many projects at once. The base implementation logs each project's failure and throws
     * nothing.
     */
    void flagDeletedUser(List<String> projectKeys, String user);

    void deleteObject(TaggableType objectType, String projectKey, String objectId);
    List<String> getContributorsForObject(TaggableType objectType, String projectKey, String objectId);
    List<String> getContributorsForWiki(String projectKey);

    List<String> getContributors(String projectKey) throws CodedSQLException;

    /**
     * Each cross-project read returns one merged map. In the base implementation, projects whose
     * read failed are left out without an error.
     */
    Map<TaggableObjectRef, List<TimelineItem>> getRecentTimelineItems(List<String> projects, final long since);

    Map<TaggableObjectRef, HeadWithVersioningInfo> getCreationAndUpdateInfoForAllObjects(List<String> projectKeys);

    Map<TaggableObjectRef, Collection<String>> getContributorsForAllObjects(List<String> projects);

    void insert(TimelineItem ti) throws CodedSQLException;
    void update(TimelineItem ti) throws CodedSQLException;

    /**
     * from and limit page through the items, whereas getForProjectExport takes no paging
     * arguments.
     */
    TimelineWithVersioning getForProject(String projectKey, int from, int limit) throws CodedSQLException;
    ProjectTimeline getForProjectExport(String projectKey) throws CodedSQLException;
    TimelineWithVersioning getForWiki(String projectKey, int from, int limit) throws CodedSQLException;
    List<TimelineItem> getForObject(TaggableType objectType, String projectKey, String objectId, int from, int limit) throws CodedSQLException;

    TimelineItem getFirstForObjectNoCache(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException;
    TimelineItem getFirstForObject(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException;
    TimelineItem getLatestForObject(TaggableType objectType, String projectKey, String objectId) throws CodedSQLException;
    TimelineItem getLatestForObjectAndUser(TaggableType objectType, String projectKey, String objectId, String user) throws CodedSQLException;
    Pair<TimelineItem, TimelineItem> getLatestForProjectAndLatestForProjectAndUser(String projectKey, String user) throws CodedSQLException;

    /**
     * May throw, and base-class callers request it before opening the connection.
     */
    ProjectTimelineBehavior getDao(String projectKey) throws CodedSQLException;
}
