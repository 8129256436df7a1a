/*
 * Records RecordConsumer calls as a list of Action objects and replays them in the same order on
 * another consumer. Calls with common constant arguments reuse shared static Actions; these are
 * booleans, 0 and 1 floats and doubles, empty binaries, and ints and longs in -128..127. Other
 * calls allocate a closure that captures their arguments. Replay does not empty the buffer, so it
 * grows until clear is called. If replay fails, the whole buffer is logged through
 * LoggingRecordConsumer with the failing event marked, and the exception is rethrown.
 */
package com.daltetra.dip.input.formats.parquet;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.RecordConsumer;

/**
 * Buffers the events of a Parquet record so that they can be replayed
 * on another RecordConsumer.
 */
public class ReusableParquetRow extends RecordConsumer {

	/**
	 * One buffered call; runOn performs that call on the given consumer.
	 */
	private interface Action {
		void runOn(RecordConsumer rc);
	}

	/**
	 * Actions without arguments are shared static instances, so buffering one adds only a list
	 * entry.
	 */
	private static final Action START_MESSAGE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.startMessage();
		}
	};

	private static final Action END_MESSAGE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.endMessage();
		}
	};

	private static final Action START_GROUP = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.startGroup();
		}
	};

	private static final Action END_GROUP = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.endGroup();
		}
	};

	private static final Action ADD_BOOLEAN_TRUE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addBoolean(true);
		}
	};

	private static final Action ADD_BOOLEAN_FALSE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addBoolean(false);
		}
	};


	private static final Action ADD_DOUBLE_ZERO = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addDouble(0);
		}
	};

	private static final Action ADD_DOUBLE_ONE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addDouble(1);
		}
	};

	private static final Action ADD_FLOAT_ZERO = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addFloat(0);
		}
	};

	private static final Action ADD_FLOAT_ONE = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addFloat(1);
		}
	};


	private static final Action ADD_BINARY_EMPTY = new Action() {
		@Override
		public void runOn(RecordConsumer rc) {
			rc.addBinary(Binary.EMPTY);
		}
	};

	private static final int INTEGER_CACHE_MIN = -128;
	private static final int INTEGER_CACHE_MAX = 127;
	
	/**
	 * Indexed by value minus INTEGER_CACHE_MIN: -128 sits at index 0, 0 at 128 and 127 at 255,
	 * which fills all 256 slots.
	 */
	private static final Action[] ADD_INTEGER_CACHE = new Action[256];

	static {
		for (int i = INTEGER_CACHE_MIN; i <= INTEGER_CACHE_MAX; i++) {
			// Copied into a final local so each anonymous Action captures its own value rather
			// than the loop variable.
			final int val = i;
			final int idx = val - INTEGER_CACHE_MIN;
			ADD_INTEGER_CACHE[idx] = new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addInteger(val);
				}
			};
		}
	}

	private static final int LONG_CACHE_MIN = -128;
	private static final int LONG_CACHE_MAX = 127;
	private static final Action[] ADD_LONG_CACHE = new Action[256];

	static {
		for (int l = LONG_CACHE_MIN; l <= LONG_CACHE_MAX; l++) {
			// Held as a long so replay calls addLong, never addInteger, even for small values.
			final long val = l;
			final int idx = l - LONG_CACHE_MIN;
			ADD_LONG_CACHE[idx] = new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addLong(val);
				}
			};
		}
	}

	/**
	 * Events in arrival order. Only the overridden RecordConsumer methods append to it, and only
	 * clear empties it.
	 */
	private List<Action> actionQueue = new ArrayList<>();

	private static Logger logger = Logger.getLogger(ReusableParquetRow.class);
	
	@SuppressWarnings("unused")
	public void logBuffer() {
		LoggingRecordConsumer log = new LoggingRecordConsumer(new LoggingRecordConsumer.RecordConsumerLogger() {
			@Override
			public void log(int depth, String message) {
				logger.debug(StringUtils.repeat("   ", depth+1) + message);
			}
		});		
		for (Action action : actionQueue) {
			action.runOn(log);
		}
	}

	public int size() {
		return actionQueue.size();
	}

	public void clear() {
		actionQueue.clear();
	}

	/**
	 * currentPosition counts completed events, so when an action throws it equals the index of the
	 * failing event.
	 */
	public void replay(final RecordConsumer rc) {
		int currentPosition = 0;
		try {			
			for (Action action : actionQueue) {
				action.runOn(rc);
				currentPosition++;
			}
		} catch (Exception e) {
			// Log the whole buffer, marking the event on which Parquet failed
			final int finalCurrentPosition = currentPosition;
			LoggingRecordConsumer loggingRecordConsumer = new LoggingRecordConsumer(new LoggingRecordConsumer.RecordConsumerLogger() {
				int logPosition = 0;
				@Override
				public void log(int depth, String message) {
					logger.error(StringUtils.repeat("   ", depth+1) + message);
					// logPosition counts logged messages. The marker line is written right after
					// the message whose count equals the failing event's index.
					if (logPosition ==  finalCurrentPosition)
						logger.error("=> Parquet reported an error here : " + e.getMessage());
					logPosition++;
				}
			});	
			logger.error("An error occurred when writing a Parquet file. Here is the detailed event buffer:");
			for (Action action : actionQueue) {
				action.runOn(loggingRecordConsumer);
			}
			logger.error("End of Parquet's event buffer\n");
			// The original exception propagates after logging, and the buffer is still intact.
			throw e;
		}		
	}

	@Override
	public void startMessage() {
		actionQueue.add(START_MESSAGE);
	}

	@Override
	public void endMessage() {
		actionQueue.add(END_MESSAGE);
	}

	@Override
	public void startField(final String s, final int i) {
		// Field name and index are captured in a new Action on every call, because they vary per
		// field.
		actionQueue.add(new Action() {
			@Override
			public void runOn(RecordConsumer rc) {
				rc.startField(s, i);
			}
		});
	}

	@Override
	public void endField(final String s, final int i) {
		actionQueue.add(new Action() {
			@Override
			public void runOn(RecordConsumer rc) {
				rc.endField(s, i);				
			}
		});
	}

	@Override
	public void startGroup() {
		actionQueue.add(START_GROUP);
	}

	@Override
	public void endGroup() {
		actionQueue.add(END_GROUP);
	}

	@Override
	public void addInteger(final int i) {
		// The range check keeps the cache index within 0..255; e.g. 200 is out of range and gets
		// its own closure.
		if (i >= INTEGER_CACHE_MIN && i <= INTEGER_CACHE_MAX) {
			actionQueue.add(ADD_INTEGER_CACHE[i - INTEGER_CACHE_MIN]);
		} else {
			actionQueue.add(new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addInteger(i);
				}
			});			
		}
	}

	@Override
	public void addLong(final long l) {
		if (l >= LONG_CACHE_MIN && l <= LONG_CACHE_MAX) {
			// The cast is exact here, since l is within -128..127, so the index falls in 0..255.
			actionQueue.add(ADD_LONG_CACHE[(int)(l - LONG_CACHE_MIN)]);
		} else {
			actionQueue.add(new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addLong(l);
				}
			});			
		}
	}

	@Override
	public void addBoolean(final boolean b) {
		if (b) {
			actionQueue.add(ADD_BOOLEAN_TRUE);
		} else {
			actionQueue.add(ADD_BOOLEAN_FALSE);
		}
	}

	@Override
	public void addBinary(final Binary binary) {
		// Empty binaries share one action. A non-empty Binary is kept by reference until replay,
		// with no copy made here.
		if (binary.length() == 0) {
			actionQueue.add(ADD_BINARY_EMPTY);
		} else {
			actionQueue.add(new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addBinary(binary);
				}
			});
		}
	}

	@Override
	public void addFloat(final float v) {
		// Uses ==, so -0.0f matches 0f and is replayed as 0, while NaN matches neither and gets
		// its own closure.
		if (v == 1f) {
			actionQueue.add(ADD_FLOAT_ONE);
		} else if (v == 0f) {
			actionQueue.add(ADD_FLOAT_ZERO);
		} else {
			actionQueue.add(new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addFloat(v);
				}
			});
		}
	}

	@Override
	public void addDouble(final double v) {
		// The float literals 1f and 0f widen exactly to 1.0 and 0.0, so these checks behave like
		// plain double comparisons.
		if (v == 1f) {
			actionQueue.add(ADD_DOUBLE_ONE);
		} else if (v == 0f) {
			actionQueue.add(ADD_DOUBLE_ZERO);
		} else {
			actionQueue.add(new Action() {
				@Override
				public void runOn(RecordConsumer rc) {
					rc.addDouble(v);
				}
			});
		}
	}

}
