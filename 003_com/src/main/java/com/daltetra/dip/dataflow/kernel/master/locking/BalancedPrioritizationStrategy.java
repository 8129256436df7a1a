/*
 * Picks which waiting permit request to grant next so that groups share capacity evenly. Waiting
 * groups are sorted by how many acquired requests each holds now, then by how often each appears
 * in a bounded history of past choices, both ascending. The earliest waiting request of the first
 * group is chosen and its group is added to that history, so groups served less recently win ties
 * later.
 */
package com.daltetra.dip.dataflow.kernel.master.locking;

import com.google.common.base.Function;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Ordering;

import java.util.List;
import java.util.Objects;
import java.util.SortedSet;

public class BalancedPrioritizationStrategy<PermitRequest extends BalancedPrioritizationStrategy.PermitRequestWithGroup<GroupKey>, GroupKey> implements PrioritizationStrategy<PermitRequest> {
    // History of groups
    private EvictingQueue<GroupKey> history;

    private Function<PermitRequest, GroupKey> extractGroup = new Function<PermitRequest, GroupKey> () {
        @Override
        public GroupKey apply(PermitRequest permitRequest) {
            return permitRequest.getPermitGroupKey();
        }
    };

    /**
     * The history keeps only the last memory chosen groups, dropping the oldest as new ones
     * arrive.
     */
    public BalancedPrioritizationStrategy(int memory) {
        history = EvictingQueue.create(memory);
    }


    public interface PermitRequestWithGroup<GroupType> {
        GroupType getPermitGroupKey();
    }

    @Override
    public int selectHighestPriorityPermit(List<PermitRequest> acquiredPermits, List<PermitRequest> waitingPermits) {
        Multiset<GroupKey> acquiredPerGroup = HashMultiset.create(FluentIterable.from(acquiredPermits).transform(extractGroup));
        Multiset<GroupKey> historyPerGroup = HashMultiset.create(history);
        // Groups that tie on both counts compare as equal, so the set keeps only the one met first
        // in waiting order. Example: acquired A, A, B and waiting A, B, C give A=2, B=1, C=0, so C
        // comes first; with nothing acquired and history A, A, B, group B sorts before A.
        SortedSet<GroupKey> sortedGroups = FluentIterable.from(waitingPermits).transform(extractGroup).toSortedSet(
            getOrderByCount(acquiredPerGroup).compound(getOrderByCount(historyPerGroup))
        );

        // The first group in the set always has a waiting request, so this returns on its first
        // pass; an empty waiting list leaves the set empty and ends in the exception below.
        for (GroupKey groupKey: sortedGroups) {
            for (int i = 0; i < waitingPermits.size(); i++) {
                PermitRequest ref = waitingPermits.get(i);
                GroupKey thisGroup = ref.getPermitGroupKey();
                if (Objects.equals(thisGroup, groupKey)) {
                    history.add(groupKey);
                    return i;
                }
            }
        }

        // should never reach this
        throw new RuntimeException("Unreachable");
    }

    private Ordering<GroupKey> getOrderByCount(final Multiset<GroupKey> counters) {
        return Ordering.natural().onResultOf(new Function<GroupKey, Integer>() {
            @Override
            public Integer apply(GroupKey groupKey) {
                return counters.count(groupKey);
            }
        });
    }
}
