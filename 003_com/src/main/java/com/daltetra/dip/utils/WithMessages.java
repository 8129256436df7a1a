/*
 * Pairs a value of any type with an accumulated collection of info messages; withValue and
 * addMessages modify this same instance and return it, so calls can be chained.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.coremodel.InfoMessage;

public class WithMessages<T> {
    public T value;

    public WithMessages() {

    }

    public WithMessages(T v) {
        value = v;
    }

    public WithMessages<T> withValue(T v) {
        value = v;
        return this;
    }

    public WithMessages<T> addMessages(InfoMessage.InfoMessages im) {
        // Merges into the existing collection rather than replacing it, so messages from earlier
        // calls are kept.
        messages.mergeFrom(im);
        return this;
    }

    public InfoMessage.InfoMessages getMessages() {
        return messages;
    }

    public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
}
