/*
 * Tests two dependency evaluators for day partitions. The window helper parses a blacklist and an
 * epoch with EvaluatorFactory.parseBlackList, builds a SlidingDaysEvaluator from them and two day
 * offsets, asks it for the dependencies of the fixed target day 2024-03-05, and returns their ids
 * in the order given. The second test checks that a Python custom process whose entry point is a
 * callable object, not a function, fails on each call.
 */
package com.daltetra.dip.dataflow.pdep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The input partitions that a day-partitioned recipe reads for a target day: a sliding window counted in days that
 * are not blacklisted, cut at the flow's epoch.
 */
public class PartitionDependencyTest {
    /**
     * One shared day dimension, used both to parse the target and to ask for its dependencies.
     */
    private static final TimeDimension DAY = new TimeDimension("day", TimeDimension.Period.DAY);

    private static List<String> window(String blacklist, String epoch, int firstDay, int lastDay) throws Exception {
        // The epoch goes through the blacklist parser and its first date is taken, so an epoch
        // string that parses to no date makes next() throw NoSuchElementException.
        Date flowEpoch = EvaluatorFactory.parseBlackList(epoch).iterator().next();
        // firstDay and lastDay are offsets from the target day, negative for earlier days.
        List<DimensionValue> values = new SlidingDaysEvaluator(EvaluatorFactory.parseBlackList(blacklist), flowEpoch, firstDay, lastDay)
                .getDependent(TimeDimensionValue.parse(DAY, "2024-03-05"), DAY);
        // The order is kept because the assertions compare ordered lists, newest day first.
        return values.stream().map(DimensionValue::id).collect(Collectors.toList());
    }

    @Test
    public void aSlidingWindowSkipsBlacklistedDaysAndStopsAtTheEpoch() throws Exception {
        assertEquals(List.of("2024-03-04", "2024-03-03"), window("", "1970-01-01", -2, -1));
        // the blacklisted days do not count in the window: it reaches further back
        assertEquals(List.of("2024-03-03", "2024-02-29"), window("2024-03-04,2024-03-01/2024-03-02", "1970-01-01", -2, -1));
        // Offset 0 includes the target itself, and the epoch 2024-03-04 cuts off 03-03 and 03-02,
        // so a four-day window yields only two days.
        assertEquals(List.of("2024-03-05", "2024-03-04"), window("", "2024-03-04", -3, 0));
    }

    @Test
    public void aCustomProcessThatIsNoFunctionIsRejectedOnEveryCall() throws Exception {
        // The object defines __call__, so it is callable while not being a function.
        String code = "class Deps(object):\n"
                + "    def __call__(self, target):\n"
                + "        return [target]\n"
                + "get_dependencies = Deps()\n";
        CustomPythonDependencyEvaluator evaluator = new CustomPythonDependencyEvaluator(code, new HierarchicalVariablesContext());
        DimensionValue target = TimeDimensionValue.parse(DAY, "2024-03-05");
        assertThrows(IllegalArgumentException.class, () -> evaluator.getDependent(target, DAY));
        // A second call must fail the same way, so the first failure must not leave state that
        // lets later calls through.
        assertThrows(IllegalArgumentException.class, () -> evaluator.getDependent(target, DAY));
    }
}
