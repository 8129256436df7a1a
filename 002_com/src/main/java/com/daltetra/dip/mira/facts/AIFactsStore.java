/*
 * Stores AI facts in the AI_FACTS table of the alerting SQLite store, each fact being an alert
 * analysis tied to a target and a contributing population of agents. ensureSchema creates the
 * table on a connection the caller supplies, while the other methods open their own. save, close
 * and discardObsoleteScopeFacts take the store's write lock, change rows and commit before
 * releasing it, while list reads without the lock. A fact is written OPEN and only moves to
 * CLOSED, and get and read turn rows back into AIFact objects.
 */
package com.daltetra.dip.mira.facts;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.dip.mira.facts.AIFact.Level;
import com.daltetra.dip.mira.facts.AIFact.Status;
import com.daltetra.dip.mira.facts.AIFact.Target;
import com.daltetra.dip.mira.facts.AIFact.Topic;
import com.daltetra.dip.mira.storage.alerting.MiraAlertingSQLiteStore;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIFactsStore {
    @Autowired
    private MiraAlertingSQLiteStore store;

    protected SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return store.openConnection();
    }

    /**
     * The writing methods hold this in try-with-resources, so their checks, updates and commit all
     * run while the lock is held.
     */
    protected AutoCloseable lockWrites() throws InterruptedException {
        return store.lockWrites();
    }

    public static void ensureSchema(SQLConnectionWrapper connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // infra_name, agent_id and scope_id are nullable, and list matches them with IS so
            // that a null part of a Target finds the NULL columns.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS AI_FACTS (
                    id TEXT PRIMARY KEY,
                    status TEXT NOT NULL,
                    level TEXT NOT NULL,
                    topic TEXT NOT NULL,
                    infra_name TEXT,
                    agent_id TEXT,
                    scope_id TEXT,
                    opened_at INTEGER NOT NULL,
                    updated_at INTEGER NOT NULL,
                    last_verified_at INTEGER NOT NULL,
                    dismissed_at INTEGER,
                    dismissed_by TEXT,
                    discarded_at INTEGER,
                    analysis_json TEXT NOT NULL,
                    population_json TEXT NOT NULL,
                    scope_revision TEXT)""");
            // Leads with the columns list filters on, in the same order, with status last for the
            // optional OPEN filter.
            statement.execute("""
                    CREATE INDEX IF NOT EXISTS AI_FACTS_TARGET_IDX
                    ON AI_FACTS(level, infra_name, agent_id, scope_id, status)""");
        }
    }

    /**
     * Returns one target's facts, latest update first, with id breaking ties for a stable order.
     * IS is used rather than = because = never matches NULL, so a target without a scope finds
     * only rows whose scope_id is NULL. Without includeClosed, only OPEN facts are returned.
     */
    public List<AIFact> list(Target target, boolean includeClosed) throws Exception {
        try (SQLConnectionWrapper connection = openConnection();
                PreparedStatement statement = connection.prepareStatement("""
                        SELECT * FROM AI_FACTS
                        WHERE level = ? AND infra_name IS ? AND agent_id IS ? AND scope_id IS ?""" + (includeClosed ? "" : " AND status = 'OPEN'") + " ORDER BY updated_at DESC, id")) {
            statement.setString(1, target.level().name());
            statement.setString(2, target.infraName());
            statement.setString(3, target.agentId());
            statement.setString(4, target.scopeId());
            List<AIFact> facts = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    facts.add(read(rs));
                }
            }
            return facts;
        }
    }

    /**
     * Inserts a new OPEN fact when id is null, otherwise updates that fact, and returns the id in
     * both cases. Failed preconditions throw IllegalArgumentException before any lock or write:
     * the population must be non-empty, scope facts need a revision, and agent facts may list only
     * their own agent.
     */
    public String save(Target target, @Nullable String id, Topic topic, AIAlertAnalysis analysis, List<AgentRef> population, @Nullable String scopeRevision) throws Exception {
        Preconditions.checkArgument(!population.isEmpty(), "A fact requires a contributing population");
        Preconditions.checkArgument(target.level() != Level.SCOPE || scopeRevision != null, "Scope facts require a criteria revision");
        // For an agent target in infra i with agent a, the population must equal [AgentRef(i, a)],
        // so any extra agent or a different agent fails.
        Preconditions.checkArgument(target.level() != Level.AGENT || population.equals(List.of(new AgentRef(target.infraName(), target.agentId()))), "Agent facts must only depend on their own agent");
        // The lock is opened before the connection, so it is released last, after the connection
        // closes.
        try (AutoCloseable lock = lockWrites(); SQLConnectionWrapper connection = openConnection()) {
            long now = System.currentTimeMillis();
            if (id == null) {
                id = MiraUtils.newId();
                try (PreparedStatement statement = connection.prepareStatement("""
                        INSERT INTO AI_FACTS(id, status, level, topic, infra_name, agent_id, scope_id,
                        opened_at, updated_at, last_verified_at, analysis_json, population_json, scope_revision)
                        VALUES (?, 'OPEN', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""")) {
                    statement.setString(1, id);
                    statement.setString(2, target.level().name());
                    statement.setString(3, topic.name());
                    statement.setString(4, target.infraName());
                    statement.setString(5, target.agentId());
                    statement.setString(6, target.scopeId());
                    statement.setLong(7, now);
                    statement.setLong(8, now);
                    statement.setLong(9, now);
                    statement.setString(10, JSON.json(analysis));
                    statement.setString(11, JSON.json(population));
                    statement.setString(12, scopeRevision);
                    statement.executeUpdate();
                }
            } else {
                AIFact previous = get(connection, id);
                // get throws for an unknown id, and closed facts or facts of another target are
                // refused, so save never reopens or moves a fact.
                Preconditions.checkArgument(previous.target().equals(target) && previous.status == Status.OPEN, "Only open facts for this target may be updated");
                // Objects.equals treats two nulls as equal; any other mismatch means the scope
                // changed and the update is refused.
                Preconditions.checkArgument(Objects.equals(previous.scopeRevision, scopeRevision), "The scope changed since this fact was generated");
                try (PreparedStatement statement = connection.prepareStatement("""
                        UPDATE AI_FACTS SET topic = ?, analysis_json = ?, population_json = ?, updated_at = ?, last_verified_at = ?
                        WHERE id = ?""")) {
                    statement.setString(1, topic.name());
                    statement.setString(2, JSON.json(analysis));
                    statement.setString(3, JSON.json(population));
                    // updated_at moves only on a real change: if the topic, the serialized
                    // analysis and the population (where list order counts) all match, the old
                    // value stays. A fact updated at 100 and re-saved unchanged at 200 keeps
                    // updated_at 100, while last_verified_at becomes 200.
                    statement.setLong(4, previous.topic == topic && JSON.json(previous.analysis).equals(JSON.json(analysis)) && previous.contributingPopulation.equals(population) ? previous.updatedAt : now);
                    statement.setLong(5, now);
                    statement.setString(6, id);
                    statement.executeUpdate();
                }
            }
            // Committed inside the try, before the connection closes and the lock is released.
            connection.commit();
            return id;
        }
    }

    /**
     * Closes a fact of the given target. A null dismissedBy marks it discarded and sets
     * discarded_at; otherwise dismissed_at and dismissed_by are set and discarded_at stays NULL.
     * updated_at becomes now either way.
     */
    public void close(Target target, String id, @Nullable String dismissedBy) throws Exception {
        try (AutoCloseable lock = lockWrites(); SQLConnectionWrapper connection = openConnection()) {
            AIFact previous = get(connection, id);
            Preconditions.checkArgument(previous.target().equals(target), "Fact does not belong to this target");
            // An already closed fact is left as it is, keeping its first close time and closer;
            // nothing was written, so no commit is needed.
            if (previous.status == Status.CLOSED) return;
            try (PreparedStatement statement = connection.prepareStatement("""
                    UPDATE AI_FACTS SET status = 'CLOSED', updated_at = ?,
                    discarded_at = ?, dismissed_at = ?, dismissed_by = ?
                    WHERE id = ?""")) {
                long now = System.currentTimeMillis();
                statement.setLong(1, now);
                // setObject accepts null, which setLong cannot, so whichever timestamp does not
                // apply is written as NULL.
                statement.setObject(2, dismissedBy == null ? now : null);
                statement.setObject(3, dismissedBy == null ? null : now);
                statement.setString(4, dismissedBy);
                statement.setString(5, id);
                statement.executeUpdate();
            }
            connection.commit();
        }
    }

    /**
     * Closes as discarded every OPEN fact of the scope whose stored revision differs from
     * revision. IS NOT compares NULL as a value: with revision r2, facts at r1 or with a NULL
     * revision close and those at r2 stay open. With revision null, facts with any non-null
     * revision close.
     */
    public void discardObsoleteScopeFacts(String scopeId, @Nullable String revision) throws Exception {
        try (AutoCloseable lock = lockWrites(); SQLConnectionWrapper connection = openConnection();
                PreparedStatement statement = connection.prepareStatement("""
                        UPDATE AI_FACTS SET status = 'CLOSED', discarded_at = ?, updated_at = ?
                        WHERE scope_id = ? AND status = 'OPEN' AND scope_revision IS NOT ?""")) {
            long now = System.currentTimeMillis();
            statement.setLong(1, now);
            statement.setLong(2, now);
            statement.setString(3, scopeId);
            statement.setString(4, revision);
            statement.executeUpdate();
            connection.commit();
        }
    }

    /**
     * Uses the caller's connection, so save and close check the row under their lock; a missing id
     * throws IllegalArgumentException.
     */
    private AIFact get(SQLConnectionWrapper connection, String id) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM AI_FACTS WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                Preconditions.checkArgument(rs.next(), "Fact does not exist");
                return read(rs);
            }
        }
    }

    /**
     * status, level and topic were stored with name(), so valueOf restores them and throws on an
     * unknown value. The population is rebuilt from the JSON array by reading each object's
     * infraName and agentId strings.
     */
    private AIFact read(ResultSet rs) throws SQLException {
        AIFact fact = new AIFact();
        fact.id = rs.getString("id");
        fact.status = Status.valueOf(rs.getString("status"));
        fact.level = Level.valueOf(rs.getString("level"));
        fact.topic = Topic.valueOf(rs.getString("topic"));
        fact.infraName = rs.getString("infra_name");
        fact.agentId = rs.getString("agent_id");
        fact.scopeId = rs.getString("scope_id");
        fact.openedAt = rs.getLong("opened_at");
        fact.updatedAt = rs.getLong("updated_at");
        fact.lastVerifiedAt = rs.getLong("last_verified_at");
        fact.dismissedAt = nullableLong(rs, "dismissed_at");
        fact.discardedAt = nullableLong(rs, "discarded_at");
        fact.dismissedBy = rs.getString("dismissed_by");
        fact.analysis = JSON.parse(rs.getString("analysis_json"), AIAlertAnalysis.class);
        fact.contributingPopulation = new ArrayList<>();
        for (JsonElement item : JsonParser.parseString(rs.getString("population_json")).getAsJsonArray()) {
            JsonObject agent = item.getAsJsonObject();
            fact.contributingPopulation.add(new AgentRef(agent.get("infraName").getAsString(), agent.get("agentId").getAsString()));
        }
        fact.scopeRevision = rs.getString("scope_revision");
        return fact;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull decides the result: a NULL dismissed_at gives
     * null, while a stored 0 stays 0.
     */
    private static @Nullable Long nullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }
}
