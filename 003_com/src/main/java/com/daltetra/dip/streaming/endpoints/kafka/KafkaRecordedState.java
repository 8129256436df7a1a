/*
 * Holds recorded offsets in a mutable map from Integer keys to Long values, starting empty.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import java.util.HashMap;
import java.util.Map;

public class KafkaRecordedState {

    public Map<Integer, Long> recordedOffsets = new HashMap<>();

}
