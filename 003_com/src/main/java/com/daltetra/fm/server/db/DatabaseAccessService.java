package com.daltetra.fm.server.db;

import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.server.FMApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Persistence;
import javax.persistence.TypedQuery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Access to the fleet manager database through JPA. Each thread works with its own
 * EntityManager; writes go through rwTransaction. The connection comes from the database
 * settings of FMSettings, and the persistence unit is "fm".
 */
@Service
public class DatabaseAccessService {
    public static final String PERSISTENCE_UNIT = "fm";

    private EntityManagerFactory entityManagerFactory;
    private final ThreadLocal<EntityManager> threadEM = new ThreadLocal<>();

    private synchronized EntityManagerFactory getEntityManagerFactory() {
        if (entityManagerFactory == null) {
            FMSettings.DatabaseSettings db = FMApp.getFMSettingsUnsafe().databaseSettings;
            Map<String, Object> properties = new HashMap<>();
            putIfNotBlank(properties, "javax.persistence.jdbc.url", db.dbURL);
            putIfNotBlank(properties, "javax.persistence.jdbc.driver", db.dbDriver);
            putIfNotBlank(properties, "hibernate.dialect", db.dbDialect);
            putIfNotBlank(properties, "hibernate.default_schema", db.schema);
            entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
        }
        return entityManagerFactory;
    }

    private static void putIfNotBlank(Map<String, Object> properties, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            properties.put(key, value);
        }
    }

    /**
     * The EntityManager of the current thread, created on first use.
     */
    public EntityManager getThreadEM() {
        EntityManager em = threadEM.get();
        if (em == null || !em.isOpen()) {
            em = getEntityManagerFactory().createEntityManager();
            threadEM.set(em);
        }
        return em;
    }

    /**
     * Forgets the entities that the thread's EntityManager read, so that its next reads see what
     * other threads committed since. Each request starts with it.
     */
    public void clearThreadEM() {
        EntityManager em = threadEM.get();
        if (em != null && em.isOpen()) {
            em.clear();
        }
    }

    /**
     * Runs a JPQL query whose positional parameters ?1, ?2... take params in order.
     */
    public <T> List<T> listResults(Class<T> clazz, String query, Object... params) {
        TypedQuery<T> typedQuery = getThreadEM().createQuery(query, clazz);
        for (int i = 0; i < params.length; i++) {
            typedQuery.setParameter(i + 1, params[i]);
        }
        return typedQuery.getResultList();
    }

    /**
     * Like listResults, for a query that matches at most one entity: null when it matches none.
     */
    public <T> T getSingleResult(Class<T> clazz, String query, Object... params) {
        List<T> results = listResults(clazz, query, params);
        if (results.isEmpty()) {
            return null;
        }
        if (results.size() > 1) {
            throw new NonUniqueResultException("Expected at most one result, got " + results.size() + " for: " + query);
        }
        return results.get(0);
    }

    /**
     * Opens a write transaction on the thread's EntityManager. Inside another one it joins it,
     * and only the outermost one commits. What is not committed is rolled back on close.
     */
    public ReadWriteTransaction rwTransaction() {
        return new ReadWriteTransaction(getThreadEM());
    }

    public static class ReadWriteTransaction implements AutoCloseable {
        private final EntityManager em;
        private final EntityTransaction transaction;
        private final boolean owner;

        private ReadWriteTransaction(EntityManager em) {
            this.em = em;
            this.transaction = em.getTransaction();
            this.owner = !transaction.isActive();
            if (owner) {
                transaction.begin();
            }
        }

        public EntityManager getThreadEM() {
            return em;
        }

        /**
         * Commits the transaction when this one opened it; a joined one only flushes.
         */
        public void commit() {
            if (owner) {
                transaction.commit();
            } else {
                em.flush();
            }
        }

        @Override
        public void close() {
            if (owner) {
                try {
                    if (transaction.isActive()) {
                        transaction.rollback();
                    }
                } finally {
                    // Entities read in this transaction are not kept for later reads of the thread
                    em.clear();
                }
            }
        }
    }
}
