/*
 * Stores each user's notifications in an internal SQL table, one row per event, holding the user,
 * a millisecond timestamp, the event class name, a JSON body, an object id and an unread flag.
 * insert writes single rows, while processBatch applies queued pushes and acknowledgements in
 * order inside one transaction. In that transaction a repeated timeline action can be folded into
 * the latest unread row instead of adding a new one. Unread counts are cached per user in a
 * concurrent map, and every write path either adjusts, resets or drops a user's entry so a later
 * read refetches it. garbageCollect trims users with far too many rows and deletes expired ones.
 * initDB applies schema steps in version order.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.MiscCodes;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.db.AbstractDSSDBService;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.MarkupFormatter;
import com.daltetra.dip.server.notifications.backend.EventWithHumanReadableString;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.backend.UserEvent;
import com.daltetra.dip.sql.queries.CreateIndexQueryBuilder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PersistentNotificationsInternalDB extends AbstractDSSDBService {
  /**
   * Passed to the superclass. initDB gates its steps on currentSchemaVersion being below 3 and
   * below 4, so raising this number needs a matching new step there.
   */
  private static final int SCHEMA_VERSION = 4;

  /**
   * @param timestamp ms since epoch
   */
  public record PersistentNotification(long timestamp, String evtType, boolean unread, UserEvent evt) {
    /**
     * Events that cannot render themselves fall back to their JSON form.
     */
    public String toHumanReadableString(MarkupFormatter links) {
      if (evt instanceof EventWithHumanReadableString hrevt) return hrevt.toHumanReadableString(links);
      else return JSON.json(evt);
    }
  }

  /**
   * processBatch checks for the two acknowledgement types and casts anything else to
   * NotificationPush, so this permits list and that dispatch must change together.
   */
  public sealed interface NotificationOperation permits NotificationPush, AcknowledgeUser, AcknowledgeObject {
    String user();
    String log();
  }

  /**
   * markAsRead true stores the row with UNREAD 0, so it adds nothing to unread counts.
   */
  public record NotificationPush(String user, String id, DSSEvent evt, boolean markAsRead) implements NotificationOperation {
    @Override
    public String log() {
      return "push user=" + user + " object=" + id + " evt=" + evt.getName() + " read=" + markAsRead;
    }
  }

  public record AcknowledgeUser(String user) implements NotificationOperation {
    @Override
    public String log() {
      return "acknowledge user=" + user;
    }
  }

  public record AcknowledgeObject(String user, String id) implements NotificationOperation {
    @Override
    public String log() {
      return "acknowledge user=" + user + " object=" + id;
    }
  }

  /**
   * An absent entry means the count is unknown and must be read from the database.
   * getUnreadCountForUser uses -1 to detect that absence.
   */
  private final ConcurrentHashMap<String, Integer> cachedUnreadCountPerUser = new ConcurrentHashMap<>();

  /**
   * The six insert parameters follow the column order of notificationsColumns: USER, TIMESTAMP,
   * CLAZZ, BODY, OBJECT_ID, UNREAD. getForUser binds its LIMIT to maxNotificationsPerUser, and
   * both acknowledge statements only touch rows whose UNREAD is still 1.
   */
  private final String insert = "INSERT INTO " + getQuotedFullResolvedTableName(getName()) + " VALUES (?,?,?,?,?,?)",
  // The table has no primary key, so rows are matched on USER, OBJECT_ID and TIMESTAMP.
          update = "UPDATE " + getQuotedFullResolvedTableName(getName()) + " SET " + quote("BODY") + "=?, " + quote("TIMESTAMP") + "=? WHERE " + quote("USER") + "=? AND " + quote("OBJECT_ID") + "=? AND " + quote("TIMESTAMP") + "=?",
          getForAllUsers = "SELECT * FROM " + getQuotedFullResolvedTableName(getName()) + " ORDER BY " + quote("TIMESTAMP") + " DESC",
          getForUser = "SELECT * FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("USER") + "=? ORDER BY " + quote("TIMESTAMP") + " DESC LIMIT ?",
          getLatestForUserAndObject = "SELECT * FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("USER") + "=? AND " + quote("OBJECT_ID") + "=? ORDER BY " + quote("TIMESTAMP") + " DESC LIMIT 1",
          getCountsForUser = "SELECT SUM(" + quote("UNREAD") + ") FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("USER") + "=?",
          acknowledge = "UPDATE " + getQuotedFullResolvedTableName(getName()) + " SET " + quote("UNREAD") + "=0 WHERE " + quote("USER") + "=? AND " + quote("UNREAD") + "=1",
          acknowledgeObject = "UPDATE " + getQuotedFullResolvedTableName(getName()) + " SET " + quote("UNREAD") + "=0 WHERE " + quote("USER") + "=? AND " + quote("OBJECT_ID") + "=? AND " + quote("UNREAD") + "=1",
          updateTask = "UPDATE " + getQuotedFullResolvedTableName(getName()) + " SET " + quote("CLAZZ") + "=?, " + quote("BODY") + "=? WHERE " + quote("OBJECT_ID") + "=?",
          deleteForUser = "DELETE FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("USER") + "=?",
          garbageCollectForUser = "DELETE FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("USER") + "=? AND " + quote("TIMESTAMP") + "<?",
          deleteExpired = "DELETE FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote("TIMESTAMP") + "<?";

  /**
   * Used both as the read limit in getForUser and as the retention size in garbageCollect.
   */
  private final int maxNotificationsPerUser;

  /**
   * 30 × 24 × 60 × 60 = 2,592,000 seconds. garbageCollect uses it only when the expiration
   * parameter is not set.
   */
  private static final long DEFAULT_EXPIRATION_SECONDS = 30 * 24 * 60 * 60; // 30 days

  public static final String notificationsTable = "NOTIFICATIONS";
  private static final String USER_COLUMN = "USER";
  private static final SchemaColumn USER_SCHEMA_COLUMN = new SchemaColumn(USER_COLUMN, Type.STRING);
  private static final String OBJECT_ID_COLUMN = "OBJECT_ID";
  private static final SchemaColumn OBJECT_ID_SCHEMA_COLUMN = new SchemaColumn(OBJECT_ID_COLUMN, Type.STRING);
  private static final String TIMESTAMP_COLUMN = "TIMESTAMP";
  private static final String CLAZZ_COLUMN = "CLAZZ";
  private static final String BODY_COLUMN = "BODY";
  private static final String UNREAD_COLUMN = "UNREAD";
  /**
   * Table creation uses this order, and the positional INSERT relies on it, so reordering these
   * entries breaks every insert.
   */
  private static final SchemaColumn[] notificationsColumns = new SchemaColumn[] {
          USER_SCHEMA_COLUMN,
          new SchemaColumn(TIMESTAMP_COLUMN, Type.BIGINT),
          new SchemaColumn(CLAZZ_COLUMN, Type.STRING),
          new SchemaColumn(BODY_COLUMN, Type.STRING),
          OBJECT_ID_SCHEMA_COLUMN,
          new SchemaColumn(UNREAD_COLUMN, Type.TINYINT),
  };

  public PersistentNotificationsInternalDB(String notificationsServiceId, int maxNotificationsPerUser) {
    // The table name is the upper-cased service id plus "_NOTIFICATIONS", so "alerts" gives
    // "ALERTS_NOTIFICATIONS".
    super(ApplicationConfigurator.getDatabaseFile(notificationsServiceId), notificationsServiceId.toUpperCase() + "_NOTIFICATIONS", notificationsServiceId, SCHEMA_VERSION, false);
    this.maxNotificationsPerUser = maxNotificationsPerUser;
  }

  @Override
  protected void initDB(int currentSchemaVersion, DSSDBConnection conn) throws CodedSQLException {
    try {
      if (currentSchemaVersion == 0) {
        try (Statement st = conn.createStatement()) {
          createTable(getName(), notificationsColumns, null, st);
        }
      }

      if (currentSchemaVersion < 3) {
        // The upgrade DID NOT change any column's type.
        try (Statement st = conn.createStatement()) {
          logger.info("Create indexes for " + getName());
          CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(getName()))
                  .addColumns(USER_COLUMN).execute(st, getDialect());
          CreateIndexQueryBuilder.createAnonymousIndex(resolveTable(getName()))
                  .addColumns(OBJECT_ID_COLUMN).execute(st, getDialect());
        }
      }

      if (currentSchemaVersion < 4) {
        try (Statement st = conn.createStatement()) {
          logger.info("Create (USER, OBJECT_ID) index for " + getName());
          CreateIndexQueryBuilder.createNamedIndex(resolveTable(getName()), getName() + "_USER_OBJECT_ID_idx", true).addColumns(USER_COLUMN, OBJECT_ID_COLUMN).execute(st, getDialect());
        }
      }
    } catch (SQLException e) {
      // All SQL failures during setup surface as one coded error, with the cause kept.
      throw new CodedSQLException(MiscCodes.ERR_MISC_EIDB, "Failed to access internal database", e);
    }
  }

  /**
   * We don't do collapse at insert, only for queued pushes.
   */
  public void insert(String user, String id, DSSEvent evt, boolean markAsRead) {
    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, insert);
      ps.setString(1, user);
      // The current clock becomes part of the row's identity, because the update statement finds a
      // row by USER, OBJECT_ID and this TIMESTAMP.
      ps.setLong(2, System.currentTimeMillis());
      ps.setString(3, evt.getClass().getCanonicalName());
      ps.setString(4, JSON.json(evt));
      ps.setString(5, id);
      ps.setInt(6, markAsRead ? 0 : 1);
      ps.execute();
      conn.commit();
      // Only bump a known count; an unknown one is read from the database later
      if (!markAsRead) cachedUnreadCountPerUser.computeIfPresent(user, (u, c) -> c + 1);
    } catch (Exception e) {
      // Failures are only logged, so the caller cannot tell that the notification was lost.
      logger.info("Failed to insert notification for user " + user, e);
    }
  }

  /**
   * A mutable copy of the latest row for one (user, object) pair during a batch. Each operation
   * updates it, so later operations in the same batch see earlier effects without querying again.
   */
  private static class NotificationState {
    private long timestamp;
    private DSSEvent evt;
    private boolean unread;

    private NotificationState(long timestamp, DSSEvent evt, boolean unread) {
      this.timestamp = timestamp;
      this.evt = evt;
      this.unread = unread;
    }
  }

  private record NotificationKey(String user, String id) { }

  /**
   * Operations run in list order and commit together, or roll back together. For example, suppose
   * two pushes of the same timeline action arrive for one user and object, with an AcknowledgeUser
   * between them. The first push collapses into the unread latest row. The acknowledgement marks
   * that state read. The second push then inserts a new row, because collapse needs the latest row
   * to be unread.
   */
  public void processBatch(List<? extends NotificationOperation> operations) throws Exception {
    if (operations.isEmpty()) return;
    Map<NotificationKey, NotificationState> latestByKey = new HashMap<>();
    logger.debug("Start processing batch of " + operations.size() + " queued notification operations");
    boolean commitSucceeded = false;
    try (DSSDBConnection conn = acquireConnection()) {
      try {
        PreparedStatement latestStatement = getPreparedStatement(conn, getLatestForUserAndObject);
        PreparedStatement insertStatement = getPreparedStatement(conn, insert);
        PreparedStatement updateStatement = getPreparedStatement(conn, update);
        PreparedStatement acknowledgeStatement = getPreparedStatement(conn, acknowledge);
        PreparedStatement acknowledgeObjectStatement = getPreparedStatement(conn, acknowledgeObject);
        for (var operation : operations) {
          if (operation instanceof AcknowledgeUser acknowledgement) {
            acknowledgeStatement.setString(1, acknowledgement.user());
            acknowledgeStatement.executeUpdate();
            // Acknowledging all of a user's rows also clears unread on every cached state for that
            // user, so a later push in this batch won't fold into a row that is now read.
            latestByKey.forEach((userKey, latestState) -> {
              if (userKey.user().equals(acknowledgement.user())) {
                latestState.unread = false;
              }
            });
          } else if (operation instanceof AcknowledgeObject acknowledgement) {
            acknowledgeObjectStatement.setString(1, acknowledgement.user());
            acknowledgeObjectStatement.setString(2, acknowledgement.id());
            acknowledgeObjectStatement.executeUpdate();
            var latest = latestByKey.get(new NotificationKey(acknowledgement.user(), acknowledgement.id()));
            if (latest != null) latest.unread = false;
          } else {
            var notification = (NotificationPush) operation;
            var key = new NotificationKey(notification.user(), notification.id());
            var latest = latestByKey.get(key);
            // containsKey is used instead of a null check because a stored null records that no
            // row exists. This avoids running the same query again for that key.
            if (!latestByKey.containsKey(key)) {
              // Using computeIfAbsent(...) would lead to a lambda function that throws, which is so much fun
              latest = getLatestForUserAndObject(latestStatement, notification.user(), notification.id());
              latestByKey.put(key, latest);
            }
            long timestamp = System.currentTimeMillis();
            // On collapse the existing row gets the new body and timestamp. It is found by its old
            // timestamp, which is why latest.timestamp is advanced right after, so a second
            // collapse in the batch still finds the row.
            if (collapse(notification.evt(), latest)) {
              // Do not notify again
              updateStatement.setString(1, JSON.json(notification.evt()));
              updateStatement.setLong(2, timestamp);
              updateStatement.setString(3, notification.user());
              updateStatement.setString(4, notification.id());
              updateStatement.setLong(5, latest.timestamp);
              updateStatement.executeUpdate();
              latest.timestamp = timestamp;
              latest.evt = notification.evt();
            } else {
              insertStatement.setString(1, notification.user());
              insertStatement.setLong(2, timestamp);
              insertStatement.setString(3, notification.evt().getClass().getCanonicalName());
              insertStatement.setString(4, JSON.json(notification.evt()));
              insertStatement.setString(5, notification.id());
              insertStatement.setInt(6, notification.markAsRead() ? 0 : 1);
              insertStatement.executeUpdate();
              // The fresh row becomes the latest for this key, so a later push compares against
              // it.
              latestByKey.put(key, new NotificationState(timestamp, notification.evt(), !notification.markAsRead()));
            }
          }
        }
        conn.commit();
        commitSucceeded = true;
        // Cache entries for every user in the batch are dropped only after the commit, which
        // forces the next count read to hit the database. A failed batch leaves the cache
        // untouched.
        operations.forEach(operation -> cachedUnreadCountPerUser.remove(operation.user()));
        logger.debug("Processed batch of " + operations.size() + " queued notification operations");
      } catch (Exception e) {
        try {
          // The rollback error is logged and the original exception is rethrown.
          conn.rollback();
        } catch (Exception rollbackException) {
          // We only log a warning here, because there is already a better exception to react to
          logger.warn("Failed to roll back a batch", rollbackException);
        }
        throw e;
      }
    } catch (Exception e) {
      // After a successful commit, a failure while closing the connection does not lose data, so
      // it is logged instead of thrown.
      if (!commitSucceeded) {
        throw e;
      } else {
        logger.warn("Failed while closing the connection after successfully committing a batch of " + operations.size() + " notification operations", e);
      }
    }
  }

  /**
   * Counts every requested user in one grouped query with one placeholder per user. For users {a,
   * b}, where a has two unread rows and b has none, it returns {a=2, b=0}. On failure it drops
   * those users from the cache and returns an empty map, not zeros.
   */
  public Map<String, Integer> getUnreadCounts(Set<String> users) {
    if (users.isEmpty()) return Map.of();
    try (DSSDBConnection conn = acquireConnection()) {
      Map<String, Integer> unreadCounts = new HashMap<>();
      // Provide an explicit zero if absent, we should know the unread counts for every requested user
      users.forEach(user -> unreadCounts.put(user, 0));
      String placeholders = users.stream().map(user -> "?").collect(Collectors.joining(", "));
      String getCountsForUsers = "SELECT " + quote(USER_COLUMN) + ", SUM(" + quote(UNREAD_COLUMN) + ") FROM " + getQuotedFullResolvedTableName(getName()) + " WHERE " + quote(USER_COLUMN) + " IN (" + placeholders + ") GROUP BY " + quote(USER_COLUMN);
      PreparedStatement countStatement = getPreparedStatement(conn, getCountsForUsers);
      int parameterIndex = 1;
      for (var user : users) {
        countStatement.setString(parameterIndex++, user);
      }
      countStatement.execute();
      try (ResultSet rs = countStatement.getResultSet()) {
        while (rs.next()) unreadCounts.put(rs.getString(1), rs.getInt(2));
      }
      // The zero defaults are cached as well, since they are known results.
      this.cachedUnreadCountPerUser.putAll(unreadCounts);
      return unreadCounts;
    } catch (Exception e) {
      users.forEach(cachedUnreadCountPerUser::remove);
      logger.warn("Failed to retrieve unread notification counts for " + users.size() + " users", e);
      return Map.of();
    }
  }

  /**
   * Reuses the batch's prepared statement and returns null when no row matches. A body that fails
   * to parse throws, which fails the whole batch.
   */
  private NotificationState getLatestForUserAndObject(PreparedStatement statement, String user, String id) throws Exception {
    statement.setString(1, user);
    statement.setString(2, id);
    statement.execute();
    try (ResultSet rs = statement.getResultSet()) {
      if (!rs.next()) return null;
      var notification = readNotification(rs);
      return new NotificationState(notification.timestamp(), notification.evt(), notification.unread());
    }
  }

  /**
   * Collapses only when both events are timeline items with non-null items, the same action, the
   * same item user (null-safe comparison) and a latest row that is still unread. Every other case
   * inserts a new row.
   */
  private boolean collapse(DSSEvent event, NotificationState latest) {
    if (latest == null) return false;
    if (event instanceof TimelineItemEvent newEvent && latest.evt instanceof TimelineItemEvent latestEvent)
      return newEvent.item != null && latestEvent.item != null && newEvent.item.action == latestEvent.item.action && StringUtils.equals(newEvent.item.user, latestEvent.item.user) && latest.unread;
    return false;
  }

  /**
   * Rewrites the stored event of every user's notifications about this task; their timestamps and
   * read state are kept.
   */
  public void updateTask(String taskId, DSSEvent evt) throws Exception {
    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, updateTask);
      // The class name is rewritten with the body, so readNotification parses the new body as the
      // new event's class. Matching is on OBJECT_ID alone, so every user is affected.
      ps.setString(1, evt.getClass().getCanonicalName());
      ps.setString(2, JSON.json(evt));
      ps.setString(3, taskId);
      ps.executeUpdate();
      conn.commit();
    }
  }

  public void deleteForUser(String user) {
    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, deleteForUser);
      ps.setString(1, user);
      ps.execute();
      conn.commit();
      // No rows remain after the delete, so the cache can hold 0 directly. On failure the entry is
      // dropped so the count is reloaded later.
      this.cachedUnreadCountPerUser.put(user, 0);
    } catch (Exception e) {
      this.cachedUnreadCountPerUser.remove(user);
      logger.info("Failed to delete notifications for user " + user, e);
    }
  }

  /**
   * Rows that fail to parse are logged and skipped, so the list can be shorter than the number of
   * rows read.
   */
  private List<PersistentNotification> readResultSet(ResultSet rs) throws SQLException {
    List<PersistentNotification> ret = new ArrayList<>();
    while (rs.next()) {
      try {
        ret.add(readNotification(rs));
      } catch (Exception e) {
        logger.error("Failed to parse notification ", e);
      }
    }
    return ret;
  }

  private PersistentNotification readNotification(ResultSet rs) throws Exception {
    // Loads the class named in CLAZZ, parses BODY into it and casts the result to UserEvent. The
    // event's own name becomes the record's evtType.
    var evt = (UserEvent) JSON.parse(rs.getString("body"), Class.forName(rs.getString("clazz")));
    // A row is unread only when the column holds exactly 1.
    return new PersistentNotification(rs.getLong("timestamp"), evt.getName(), rs.getInt("unread") == 1, evt);
  }

  /**
   * Newest first, at most maxNotificationsPerUser rows. Any failure gives an empty list.
   */
  public List<PersistentNotification> getForUser(String user) {
    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, getForUser);
      ps.setString(1, user);
      ps.setInt(2, maxNotificationsPerUser);
      ps.execute();
      try (ResultSet rs = ps.getResultSet()) {
        return readResultSet(rs);
      }
    } catch (Exception e) {
      logger.info("Failed to get notifications for user " + user, e);
    }
    return new ArrayList<>();
  }

  /**
   * A cached value is returned without a query. On a miss the count is summed in the database. SUM
   * over no rows is SQL NULL, which getInt reads as 0. Unlike the other readers, this method
   * propagates errors.
   */
  public int getUnreadCountForUser(String user) throws Exception {
    int cachedCount = cachedUnreadCountPerUser.getOrDefault(user, -1);
    if (cachedCount != -1) {
      return cachedCount;
    }

    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, getCountsForUser);
      ps.setString(1, user);
      ps.execute();
      try (ResultSet rs = ps.getResultSet()) {
        int count = rs.next() ? rs.getInt(1) : 0;
        cachedUnreadCountPerUser.put(user, count);
        return count;
      }
    }
  }

  /**
   * Rows arrive newest first and are appended in that order, so each user's list is also newest
   * first. Unparseable rows are skipped.
   */
  public Map<String, List<PersistentNotification>> getForAllUsers() {
    try (DSSDBConnection conn = acquireConnection()) {
      PreparedStatement ps = getPreparedStatement(conn, getForAllUsers);
      ps.execute();
      try (ResultSet rs = ps.getResultSet()) {
        Map<String, List<PersistentNotification>> ret = new HashMap<>();
        while (rs.next()) {
          try {
            String user = rs.getString("user");
            if (!ret.containsKey(user)) ret.put(user, new ArrayList<>());
            ret.get(user).add(readNotification(rs));
          } catch (Exception e) {
            logger.error("Failed to parse notification ", e);
          }
        }
        return ret;
      }
    } catch (Exception e) {
      logger.info("Failed to get notifications for all users", e);
    }
    return new HashMap<>();
  }

  public void garbageCollect(boolean deleteExpiredNotifications) {
    // Long.MIN_VALUE means no row counts as expired. That is the value kept when expiry is off or
    // the configured seconds are negative.
    long expirationTimestamp = Long.MIN_VALUE;
    if (deleteExpiredNotifications) {
      long expirationSeconds = DKUApp.getParams().getLongParam("dku.pnotifications.expiration", DEFAULT_EXPIRATION_SECONDS);
      if (expirationSeconds >= 0) {
        // With the default it is now minus 2,592,000,000 ms.
        expirationTimestamp = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(expirationSeconds);
      }
    }

    Set<String> affectedUsers = new HashSet<>();
    try (DSSDBConnection conn = acquireConnection()) {
      Map<String, Integer> usersCounters = new HashMap<>();
      Map<String, Long> oldestKeptNotificationTimestamps = new HashMap<>();

      PreparedStatement getNotificationsStatement = getPreparedStatement(conn, getForAllUsers);

      getNotificationsStatement.execute();
      try (ResultSet rs = getNotificationsStatement.getResultSet()) {
        while (rs.next()) {
          String user = rs.getString(USER_COLUMN);
          long timestamp = rs.getLong(TIMESTAMP_COLUMN);
          int userCount = usersCounters.getOrDefault(user, 0);
          userCount += 1;
          usersCounters.put(user, userCount);

          // Rows come newest first, so the row that brings a user's count to the limit is the
          // oldest one to keep. Users below the limit get no entry and are never trimmed.
          if (userCount == maxNotificationsPerUser) {
            oldestKeptNotificationTimestamps.put(user, timestamp);
          }

          // Users with expired rows are recorded only so their cached counts can be dropped.
          if (deleteExpiredNotifications && timestamp < expirationTimestamp) {
            affectedUsers.add(user);
          }
        }
      }

      PreparedStatement countRetentionStatement = getPreparedStatement(conn, garbageCollectForUser);
      for (var entry : oldestKeptNotificationTimestamps.entrySet()) {
        // A user is trimmed only once they hold at least twice the limit. With a limit of 100, a
        // user with 250 rows keeps the rows at or after the 100th newest timestamp, while a user
        // with 150 rows is left alone.
        if (usersCounters.get(entry.getKey()) >= 2 * maxNotificationsPerUser) {
          countRetentionStatement.setString(1, entry.getKey());
          countRetentionStatement.setLong(2, entry.getValue());
          countRetentionStatement.executeUpdate();
          affectedUsers.add(entry.getKey());
        }
      }

      int deletedCount = 0;
      if (deleteExpiredNotifications) {
        PreparedStatement deleteStatement = getPreparedStatement(conn, deleteExpired);
        deleteStatement.setLong(1, expirationTimestamp);
        deletedCount = deleteStatement.executeUpdate();
      }

      conn.commit();

      // Cache entries are dropped only after the commit, and only for users whose rows may have
      // changed.
      cachedUnreadCountPerUser.keySet().removeAll(affectedUsers);

      if (deleteExpiredNotifications) {
        logger.info("Deleted " + deletedCount + " expired notifications; garbage collected notifications for " + affectedUsers.size() + " users");
      } else {
        logger.info("Garbage collected notifications for " + affectedUsers.size() + " users");
      }
    } catch (Exception e) {
      logger.info("Failed to garbage collect expired notifications", e);
    }
  }

  private final static DKULogger logger = DKULogger.getLogger("dku.pnotifications");
}
