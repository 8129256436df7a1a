/*
 * Persists AI facts in the AI_FACTS table of the MiraAlertingSQLiteStore. Callers can list facts
 * for one target, create or refresh a fact, close it, and close scope facts made obsolete by a new
 * scope revision. Each writing method takes the store's write lock before opening a connection and
 * commits before both are released. They share get and read to load and check the current row.
 * ensureSchema must have created the table before the other methods can run, and the save and
 * close checks rely on the Target rules in AIFact.
 */
package com.daltetra.dip.mira.facts;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.dip.mira.storage.alerting.MiraAlertingSQLiteStore;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AIFactsStore {
    @Autowired private MiraAlertingSQLiteStore store;

    /**
     * Protected wrappers around the store, so a subclass can supply its own connection and write
     * lock.
     */
    protected SQLConnectionProvider.SQLConnectionWrapper openConnection() throws SQLException, DKUSecurityException, InterruptedException {
        return store.openConnection();
    }

    protected AutoCloseable lockWrites() throws InterruptedException {
        return store.lockWrites();
    }

    /**
     * Static and given an open connection, so the caller decides when the schema is created; both
     * statements do nothing when the objects already exist, and no commit is issued here.
     */
    public static void ensureSchema(SQLConnectionProvider.SQLConnectionWrapper conn) throws SQLException {
        try (var st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS AI_FACTS (" +
                    "id TEXT PRIMARY KEY, status TEXT NOT NULL, level TEXT NOT NULL, topic TEXT NOT NULL, " +
                    "infra_name TEXT, agent_id TEXT, scope_id TEXT, opened_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, " +
                    "last_verified_at INTEGER NOT NULL, dismissed_at INTEGER, dismissed_by TEXT, discarded_at INTEGER, " +
                    "analysis_json TEXT NOT NULL, population_json TEXT NOT NULL, scope_revision TEXT)");
            // The index leads with the same columns that list filters on, with status last for its
            // optional open-only filter.
            st.execute("CREATE INDEX IF NOT EXISTS AI_FACTS_TARGET_IDX ON AI_FACTS(level, infra_name, agent_id, scope_id, status)");
        }
    }

    public List<AIFact> list(AIFact.Target target, boolean includeClosed) throws Exception {
        // Uses IS rather than = so a null bound value matches SQL NULL: a GLOBAL target binds null
        // for all three ids and so matches only rows where they are NULL. Results come newest
        // update first, with id breaking ties so the order is stable.
        try (var conn = openConnection();
             var st = conn.prepareStatement("SELECT * FROM AI_FACTS WHERE level = ? AND infra_name IS ? AND agent_id IS ? AND scope_id IS ?" +
                     (includeClosed ? "" : " AND status = 'OPEN'") + " ORDER BY updated_at DESC, id")) {
            st.setString(1, target.level().name()); st.setString(2, target.infraName()); st.setString(3, target.agentId()); st.setString(4, target.scopeId());
            var result = new ArrayList<AIFact>();
            try (var rs = st.executeQuery()) { while (rs.next()) result.add(read(rs)); }
            return result;
        }
    }

    public String save(AIFact.Target target, @Nullable String id, AIFact.Topic topic, AIAlertAnalysis analysis,
                       List<AgentRef> population, @Nullable String scopeRevision) throws Exception {
        // Checked before locking: an empty population, a scope fact without a revision, or an
        // agent fact whose population is anything but a one-element list of its own agent throws
        // IllegalArgumentException without touching the database.
        Preconditions.checkArgument(!population.isEmpty(), "A fact requires a contributing population");
        Preconditions.checkArgument(target.level() != AIFact.Level.SCOPE || scopeRevision != null, "Scope facts require a criteria revision");
        Preconditions.checkArgument(target.level() != AIFact.Level.AGENT || population.equals(List.of(new AgentRef(target.infraName(), target.agentId()))),
                "Agent facts must only depend on their own agent");
        // The lock is acquired first and released last, after the connection closes, so the read,
        // check and write below run while this caller holds the write lock.
        try (var lk = lockWrites(); var conn = openConnection()) {
            long now = System.currentTimeMillis();
            // A null id creates a new OPEN fact with a random UUID; opened_at, updated_at and
            // last_verified_at all start at the same now, and the generated id is returned.
            if (id == null) {
                id = UUID.randomUUID().toString();
                try (var st = conn.prepareStatement("INSERT INTO AI_FACTS(id, status, level, topic, infra_name, agent_id, scope_id, opened_at, updated_at, last_verified_at, analysis_json, population_json, scope_revision) VALUES (?, 'OPEN', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                    st.setString(1, id); st.setString(2, target.level().name()); st.setString(3, topic.name()); st.setString(4, target.infraName());
                    st.setString(5, target.agentId()); st.setString(6, target.scopeId()); st.setLong(7, now); st.setLong(8, now); st.setLong(9, now);
                    st.setString(10, JSON.json(analysis)); st.setString(11, JSON.json(population)); st.setString(12, scopeRevision); st.executeUpdate();
                }
            } else {
                // An existing id must name an open fact with an equal target and the same scope
                // revision, nulls included, and a missing id throws from get. The update leaves
                // status, opened_at, target and scope_revision as they were.
                var previous = get(conn, id);
                Preconditions.checkArgument(previous.target().equals(target) && previous.status == AIFact.Status.OPEN, "Only open facts for this target may be updated");
                Preconditions.checkArgument(Objects.equals(previous.scopeRevision, scopeRevision), "The scope changed since this fact was generated");
                try (var st = conn.prepareStatement("UPDATE AI_FACTS SET topic = ?, analysis_json = ?, population_json = ?, updated_at = ?, last_verified_at = ? WHERE id = ?")) {
                    st.setString(1, topic.name()); st.setString(2, JSON.json(analysis)); st.setString(3, JSON.json(population));
                    // updated_at moves only on a real change: if the topic, the analysis JSON text
                    // and the population all match the stored fact, the old value is kept, while
                    // last_verified_at is always set to now. For example, resaving an identical
                    // analysis at 2000 on a fact updated at 1000 leaves updated_at at 1000 and
                    // sets last_verified_at to 2000.
                    st.setLong(4, previous.topic == topic && JSON.json(previous.analysis).equals(JSON.json(analysis)) && previous.contributingPopulation.equals(population)
                            ? previous.updatedAt : now);
                    st.setLong(5, now); st.setString(6, id); st.executeUpdate();
                }
            }
            // Committed explicitly, before the connection and then the lock are closed.
            conn.commit();
            return id;
        }
    }

    /**
     * Closes a fact of the given target; a null dismissedBy records a discard, and a non-null one
     * records a dismissal by that value.
     */
    public void close(AIFact.Target target, String id, @Nullable String dismissedBy) throws Exception {
        try (var lk = lockWrites(); var conn = openConnection()) {
            var previous = get(conn, id);
            Preconditions.checkArgument(previous.target().equals(target), "Fact does not belong to this target");
            // Closing an already closed fact writes nothing, so the timestamps from its first
            // closing are kept.
            if (previous.status == AIFact.Status.CLOSED) return;
            try (var st = conn.prepareStatement("UPDATE AI_FACTS SET status = 'CLOSED', updated_at = ?, discarded_at = ?, dismissed_at = ?, dismissed_by = ? WHERE id = ?")) {
                long now = System.currentTimeMillis();
                // Exactly one of discarded_at and dismissed_at gets now and the other is set to
                // NULL.
                st.setLong(1, now); st.setObject(2, dismissedBy == null ? now : null); st.setObject(3, dismissedBy == null ? null : now);
                st.setString(4, dismissedBy); st.setString(5, id); st.executeUpdate();
            }
            conn.commit();
        }
    }

    /**
     * Closes as discarded every open fact on this scope id whose stored revision differs from
     * currentRevision, whatever its level; dismissal columns are left untouched.
     */
    public void discardObsoleteScopeFacts(String scopeId, @Nullable String currentRevision) throws Exception {
        try (var lk = lockWrites(); var conn = openConnection();
             var st = conn.prepareStatement("UPDATE AI_FACTS SET status = 'CLOSED', discarded_at = ?, updated_at = ? WHERE scope_id = ? AND status = 'OPEN' AND scope_revision IS NOT ?")) {
            // IS NOT treats NULL as a value, so a null currentRevision closes the facts that have
            // any revision and keeps those whose revision is NULL.
            long now = System.currentTimeMillis(); st.setLong(1, now); st.setLong(2, now); st.setString(3, scopeId); st.setString(4, currentRevision);
            st.executeUpdate(); conn.commit();
        }
    }

    /**
     * Throws IllegalArgumentException when no row has this id; it reads through the caller's
     * connection, so it runs under the caller's lock.
     */
    private AIFact get(SQLConnectionProvider.SQLConnectionWrapper conn, String id) throws SQLException {
        try (var st = conn.prepareStatement("SELECT * FROM AI_FACTS WHERE id = ?")) {
            st.setString(1, id);
            try (var rs = st.executeQuery()) { Preconditions.checkArgument(rs.next(), "Fact does not exist"); return read(rs); }
        }
    }

    /**
     * Maps one row back to an AIFact; enum columns go through valueOf, so an unknown stored name
     * throws IllegalArgumentException.
     */
    private AIFact read(ResultSet rs) throws SQLException {
        var f = new AIFact();
        f.id = rs.getString("id"); f.status = AIFact.Status.valueOf(rs.getString("status")); f.level = AIFact.Level.valueOf(rs.getString("level"));
        f.topic = AIFact.Topic.valueOf(rs.getString("topic")); f.infraName = rs.getString("infra_name"); f.agentId = rs.getString("agent_id"); f.scopeId = rs.getString("scope_id");
        f.openedAt = rs.getLong("opened_at"); f.updatedAt = rs.getLong("updated_at"); f.lastVerifiedAt = rs.getLong("last_verified_at");
        f.dismissedAt = nullableLong(rs, "dismissed_at"); f.discardedAt = nullableLong(rs, "discarded_at"); f.dismissedBy = rs.getString("dismissed_by");
        f.analysis = JSON.parse(rs.getString("analysis_json"), AIAlertAnalysis.class); f.contributingPopulation = new ArrayList<>();
        // The population is rebuilt by hand from the JSON array, and each element needs string
        // infraName and agentId members; save later compares this list with the new population
        // using equals.
        for (var e : JsonParser.parseString(rs.getString("population_json")).getAsJsonArray()) {
            var o = e.getAsJsonObject(); f.contributingPopulation.add(new AgentRef(o.get("infraName").getAsString(), o.get("agentId").getAsString()));
        }
        f.scopeRevision = rs.getString("scope_revision");
        return f;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is needed to tell a missing timestamp from a real
     * zero.
     */
    private static @Nullable Long nullableLong(ResultSet rs, String column) throws SQLException {
        long v = rs.getLong(column); return rs.wasNull() ? null : v;
    }
}
