package com.daltetra.dip.utils;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * The result of an operation that may have been held back: either done, with its value, or not
 * done, with the messages that explain why.
 */
public class MaybeDone<T> extends WithMessages<T> {
    public boolean done;

    public static <T> MaybeDone<T> done(T value) {
        MaybeDone<T> ret = new MaybeDone<>();
        ret.value = value;
        ret.done = true;
        return ret;
    }

    public static <T> MaybeDone<T> notDone(InfoMessage.InfoMessages messages) {
        MaybeDone<T> ret = new MaybeDone<>();
        ret.addMessages(messages);
        return ret;
    }

    public boolean isDone() {
        return done;
    }
}
