/*
 * Batches cache events keyed by their concrete runtime class, each key mapping to a HashSet of
 * events of that class. The factories and add methods return this for chaining and skip null
 * inputs. Readers call get with a concrete record class to receive an unmodifiable typed view, and
 * copy builds a fresh map by re-adding every event.
 */
package com.daltetra.gh.core.models.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A collection of {@link CacheEvent}, grouped by event type.
 * <p>
 * This collection allows events deduplication:
 * If two events that are equals have been added to this instance,
 * only one will be taken into account.
 */
public class CacheEvents {
    /**
     * Keys come from getClass, so get finds events only when given the concrete record class,
     * never the CacheEvent interface.
     */
    private final Map<Class<? extends CacheEvent>, Set<? extends CacheEvent>> groupedEvents;

    public static CacheEvents empty() {
        return new CacheEvents();
    }

    public static CacheEvents of(CacheEvent event) {
        return new CacheEvents().add(event);
    }

    public static CacheEvents of(Collection<? extends CacheEvent> events) {
        return new CacheEvents().addAll(events);
    }

    public CacheEvents() {
        this.groupedEvents = new HashMap<>();
    }

    public boolean isEmpty() {
        // An empty map also gives true, since allMatch over no sets is true.
        return groupedEvents.values().stream().allMatch(Set::isEmpty);
    }

    public Set<Class<? extends CacheEvent>> handledEventTypes() {
        return Collections.unmodifiableSet(groupedEvents.keySet());
    }

    public CacheEvents add(CacheEvent event) {
        if (event == null) {
            return this;
        }

        addEventToInternalSet(event);

        return this;
    }

    public CacheEvents addAll(Collection<? extends CacheEvent> events) {
        if (events == null) {
            return this;
        }

        events.forEach(this::add);

        return this;
    }

    public CacheEvents addAll(CacheEvents other) {
        if (other == null || other.isEmpty()) {
            return this;
        }

        // Each inner set is re-added event by event, so events equal to ones already held are
        // merged, not duplicated.
        other.groupedEvents.values().forEach(this::addAll);

        return this;
    }

    public <T extends CacheEvent> Set<T> get(Class<T> eventType) {
        Set<? extends CacheEvent> events = groupedEvents.get(eventType);
        if (events == null || events.isEmpty()) {
            return Collections.emptySet();
        }

        // The view wraps the live internal set, so later add calls show through it.
        return Collections.unmodifiableSet(castEvents(eventType, events));
    }

    public CacheEvents copy() {
        return new CacheEvents().addAll(this);
    }


    private <T extends CacheEvent> void addEventToInternalSet(T event) {
        var existingEvents = (Set<T>) groupedEvents.computeIfAbsent(event.getClass(), k -> new HashSet<>());
        existingEvents.add(event);
    }

    @SuppressWarnings("unchecked")
    private <T extends CacheEvent> Set<T> castEvents(Class<T> eventType, Set<? extends CacheEvent> events) {
        // Guards the unchecked cast; add keys every event by its own getClass, so a mismatch would
        // mean the map was filled another way.
        if (events.stream().anyMatch(event -> event.getClass() != eventType)) {
            throw new IllegalStateException("CacheEvents contains events that do not match expected type " + eventType);
        }

        return (Set<T>) events;
    }

    @Override
    public String toString() {
        return "CacheEvents{" +
            "groupedEvents=" + groupedEvents +
            '}';
    }
}
