package com.daltetra.dip.recipes.streaming.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The order of a continuous Python recipe's checkpoints, whose run is the start time of the run in milliseconds.
 */
public class FunctionCheckpointTest {
    @Test
    public void aRunStartedAMonthLaterComesAfterTheEarlierRun() {
        long start = 1_700_000_000_000L;
        FunctionCheckpoint earlier = new FunctionCheckpoint(start, 500);
        FunctionCheckpoint later = new FunctionCheckpoint(start + 30L * 24 * 3600 * 1000, 1);
        List<FunctionCheckpoint> checkpoints = new ArrayList<>(List.of(later, earlier));
        Collections.sort(checkpoints);
        assertEquals(List.of(earlier, later), checkpoints);
    }
}
