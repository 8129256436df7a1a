/*
 * Defines what a placeholder can resolve to: an abstract base with an optional name and seven
 * concrete kinds, each registered with PolyJSON under a type tag. Strip and Virtual hold nested
 * results of any kind, while Repeat holds only Virtual entries. Replacement groups the kinds that
 * carry content: text, a list of string lists, or an export.
 */
package com.daltetra.dip.docgen.resolver;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.List;

/**
 * Each mapping pairs a concrete subclass with its type string, so a subclass left out of this list
 * has no tag.
 */
@PolyJSON({
        @Mapping(value = ResolvedResult.JsonText.class, type = "JSON_TEXT"),
        @Mapping(value = ResolvedResult.JsonTable.class, type = "JSON_TABLE"),
        @Mapping(value = ResolvedResult.Remove.class, type = "REMOVE"),
        @Mapping(value = ResolvedResult.Virtual.class, type = "VIRTUAL"),
        @Mapping(value = ResolvedResult.Strip.class, type = "STRIP"),
        @Mapping(value = ResolvedResult.Repeat.class, type = "REPEAT"),
        @Mapping(value = ResolvedResult.Export.class, type = "EXPORT")})
public abstract class ResolvedResult {
    // Virtual always passes null here, so its name is null; every other kind takes the name from
    // its caller.
    public final String name;

    protected ResolvedResult(String name) {
        this.name = name;
    }

    public static class Remove extends ResolvedResult {
        /**
         * The private no-argument constructors delegate with nulls, so each final field is still
         * assigned through one constructor.
         */
        private Remove() { this(null); }

        public Remove(String name) {
            super(name);
        }
    }

    public static class Strip extends ResolvedResult {
        public final List<ResolvedResult> children;

        private Strip() {
            this(null, null);
        }

        public Strip(String name, List<ResolvedResult> children) {
            super(name);
            this.children = children;
        }
    }

    public static class Repeat extends ResolvedResult {
        /**
         * Typed as Virtual, so each repetition is a nameless group of results rather than a result
         * of any kind.
         */
        public final List<Virtual> children;

        private Repeat() {
            this(null, null);
        }

        public Repeat(String name, List<Virtual> children) {
            super(name);
            this.children = children;
        }
    }

    // Declares no fields of its own and only groups JsonText, JsonTable and Export under one type.
    public static abstract class Replacement extends ResolvedResult {
        protected Replacement(String name) {
            super(name);
        }
    }

    public static class JsonText extends Replacement {

        public final String value;

        private JsonText() {
            this(null, null);
        }

        public JsonText(String name, String value) {
            super(name);
            this.value = value;
        }
    }

    public static class JsonTable extends Replacement {
        public final List<List<String>> value;

        private JsonTable() {
            this(null, null);
        }

        public JsonTable(String name, List<List<String>> value) {
            super(name);
            this.value = value;
        }
    }

    public static class Export extends Replacement {
        public enum ExportType {
            DOM_ELEMENTS,
            FLOW
        }

        public final ExportType exportType;

        /**
         * Not final and set by no constructor, so it stays null until it is assigned after
         * construction.
         */
        public String exportId;

        private Export() {
            this(null, null);
        }

        public Export(String name, ExportType exportType) {
            super(name);
            this.exportType = exportType;
        }
    }

    public static class Virtual extends ResolvedResult {
        public final List<ResolvedResult> children;

        private Virtual() {
            this(null);
        }

        public Virtual(List<ResolvedResult> children) {
            super(null);
            this.children = children;
        }
    }
}
