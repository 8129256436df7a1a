/*
 * Lets operators inject a delay, a failure or an indefinite hang at named points. Code calls
 * run(id) at such a point, and whatever action is registered for that id in a shared static map is
 * carried out. Actions come from parameters via initFromParams or from the add methods, and remove
 * or clearAll cancel them, including sleeps already in progress. Every map access synchronizes on
 * the class object.
 */
package com.daltetra.dip.debugging;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.util.HashMap;
import java.util.Map;

/**
 * To allow artificial insertion of slow, faulty or hanging points
 * in code
 */
public class SlowFailHang {
	enum ActionType {
		SLOW, FAIL, HANG
	}

	private record Action(ActionType type, long delayMS) {
	}

	/**
	 * Holds at most one action per id; a later add for the same id replaces the earlier one.
	 */
	private static final Map<String, Action> actions = new HashMap<>();



	public static void initFromParams(Params p) {
		p.getAll().forEach((k, v)-> {
			logger.trace(() -> "Checking param "+k + " for slowfailhang");
			// Example: key dku.debug.slowfailhang.upload with value slow:5000 registers a 5000 ms
			// delay for id upload. Values other than fail, hang or slow:<number> are ignored, and
			// a slow value that is not a number is dropped silently.
			if(k.startsWith("dku.debug.slowfailhang.")) {
				String id = k.substring("dku.debug.slowfailhang.".length());
				if(v.equals("fail")) {
					addFail(id);
				} else if(v.equals("hang")) {
					addHang(id);
				} else if(v.startsWith("slow:")) {
					v = v.substring("slow:".length());
					try {
						long delayMS = Long.parseLong(v);
						addSlow(id, delayMS);
					} catch(NumberFormatException ignored) {}
				}
			}
		});
	}

	public static void remove(String id) {
		synchronized (SlowFailHang.class) {
			actions.remove(id);
		}
	}

	public static void clearAll() {
		synchronized (SlowFailHang.class) {
			actions.clear();
		}
	}

	public static void addSlow(String id, long delayMS) {
		logger.debug("Registering slow action for id "+id+" with delay "+delayMS+" ms");
		synchronized (SlowFailHang.class) {
			Action a = new Action(ActionType.SLOW, delayMS);
			actions.put(id, a);
		}
	}

	public static void addFail(String id) {
		logger.debug("Registering fail action for id "+id);
		synchronized (SlowFailHang.class) {
			Action a = new Action(ActionType.FAIL, -1);
			actions.put(id, a);
		}
	}

	public static void addHang(String id) {
		logger.debug("Registering hang action for id "+id);
		synchronized (SlowFailHang.class) {
			Action a = new Action(ActionType.HANG, -1);
			actions.put(id, a);
		}
	}

	public static void run(String id) {
		logger.trace(() -> "Checking for slowfailhang action for id "+id);

		Action a;
		// Only the lookup is locked; the action runs outside the lock, so a sleeping thread does
		// not block other registrations or removals.
		synchronized (SlowFailHang.class) {
			a = actions.get(id);
		}

		if(a != null) {
			switch(a.type) {
				case SLOW:
					// An interrupt ends the sleep and reaches the caller of run as an unchecked
					// exception; the same holds for HANG.
					try {
						logger.debug("Sleeping for "+a.delayMS + " ms as requested ("+id +")", new Exception("Stack trace"));
						cancellableSleep(a.delayMS, id);
					} catch(InterruptedException e) {
						throw new RuntimeException("Failed while sleeping", e);
					}
					break;
				case FAIL:
					throw new RuntimeException("Call failed as requested ("+id +")");
				case HANG:
					try {
						logger.info("Hanging as requested ("+id +")", new Exception("Stack trace"));
						cancellableSleep(Long.MAX_VALUE, id);
					} catch(InterruptedException e) {
						throw new RuntimeException("Failed while hanging", e);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Sleeps in chunks of at most 20 s and, before each chunk, returns early if the id is no
	 * longer in the map, so a removal ends the wait within about one chunk. Example: 45000 ms
	 * sleeps 20000, 20000, then 5000. Only the presence of the key is checked, so replacing the
	 * action keeps the current sleep going.
	 */
	private static void cancellableSleep(long delayMs, String actionId) throws InterruptedException {
		final long checkIntervalMs = 20_000;  // Check every 20 seconds for updates in actions map

		long elapsedMS = 0;

		while (elapsedMS < delayMs) {
			// Check if actionId was removed from actions map (cancellation)
			synchronized (SlowFailHang.class) {
				if (!actions.containsKey(actionId)) {
					logger.debug("Sleep/Hang cancelled: Action was removed for id " + actionId);
					return;
				}
			}
			// Sleep in smaller chunks to check cancellation flag periodically
			long remainingMs = delayMs - elapsedMS;
			long stepMs = Math.min(remainingMs, checkIntervalMs);
			Thread.sleep(stepMs);
			elapsedMS += stepMs;
		}
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.debug.slowfailhang");
}
