package com.daltetra.dip.futures;

import java.util.ArrayList;
import java.util.List;

/**
 * The stack of progress states of a future, outermost first, as sent to the clients.
 */
public class FutureProgressStateSnapshot {
    public List<FutureProgressState> states = new ArrayList<>();

    public void push(FutureProgressState state) {
        states.add(state);
    }

    /**
     * Does nothing on an empty stack.
     */
    public void pop() {
        if (!states.isEmpty()) {
            states.remove(states.size() - 1);
        }
    }

    public void clear() {
        states.clear();
    }

    /**
     * @return the innermost state, or null if there is none
     */
    public FutureProgressState safePeek() {
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /**
     * A copy that later pushes and pops on this stack leave unchanged.
     */
    public FutureProgressStateSnapshot getSnapshot() {
        FutureProgressStateSnapshot copy = new FutureProgressStateSnapshot();
        copy.states.addAll(states);
        return copy;
    }
}
