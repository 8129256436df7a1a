package com.daltetra.dip.server.controllers;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The global search's query: its quoted filter tokens are taken out one by one, the rest is the free text. */
class PagesSettingsControllerTest {

    @Test
    void eachQuotedTagIsItsOwnFilterAndTheTextBetweenStays() throws Exception {
        Method extract = PagesSettingsController.class.getDeclaredMethod("extractTokenValue", StringBuilder.class, String.class, List.class);
        extract.setAccessible(true);
        StringBuilder query = new StringBuilder("tag:\"my tag\" sales tag:\"other\"");

        assertEquals(List.of("my tag", "other"), extract.invoke(new PagesSettingsController(), query, "tag:", Collections.emptyList()));
        assertEquals("sales", query.toString().trim());
    }
}
