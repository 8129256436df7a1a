/*
 * Each test builds a Parameter through the params helper or the defaults, sets the flags it needs,
 * and compares splitText's chunks with the expected list; the last test only calls validate.
 */
package com.daltetra.dip.shaker.processors.expr;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The chunking of the documents that a knowledge bank embeds: chunk size, overlap, separators tried in order. */
class RecursiveCharacterTextSplitterTest {
    @Test
    void chunksOverlapBySeparatedPiecesAndAKeptSeparatorStartsTheNextPiece() {
        // Pieces are aaaa, bbbb and cccc. "aaaa bbbb" is 9 characters, and adding cccc would make
        // 14, more than 10, so the chunk closes; bbbb (4) fits the overlap and opens the next
        // chunk.
        RecursiveCharacterTextSplitter.Parameter params = params(10, 4, " ");
        params.keepSeparator = false;
        assertEquals(List.of("aaaa bbbb", "bbbb cccc"), new RecursiveCharacterTextSplitter(params).splitText("aaaa bbbb cccc"));
        // With the separator kept, the later pieces become " bbbb" and " cccc"; a 5-character tail
        // exceeds the overlap of 4, so nothing is repeated.
        params.keepSeparator = true;
        assertEquals(List.of("aaaa bbbb", "cccc"), new RecursiveCharacterTextSplitter(params).splitText("aaaa bbbb cccc"));
    }

    @Test
    void aPieceTooLongIsSplitByTheNextSeparators() {
        // Each paragraph is over 12 characters, so the space separator cuts it, for example
        // "Apples are" (10) plus " red." would make 15. The letter run has no space, so only the
        // empty separator can cut it.
        RecursiveCharacterTextSplitter.Parameter params = params(12, 0, "\n\n", " ", "");
        assertEquals(List.of("Apples are", "red.", "Pears are", "green and", "sweet.", "abcdefghij", "klmnopq"),
                new RecursiveCharacterTextSplitter(params).splitText("Apples are red.\n\nPears are green and sweet.\n\nabcdefghijklmnopq"));
    }

    @Test
    void theDefaultSeparatorsCutAtParagraphsFirst() {
        // The text is 33 characters, over 20, and the default separators cut it at the blank line
        // into pieces of 15 and 16 characters that each fit.
        RecursiveCharacterTextSplitter.Parameter params = new RecursiveCharacterTextSplitter.Parameter();
        params.chunkSize = 20;
        params.chunkOverlap = 0;
        assertEquals(List.of("Apples are red.", "Pears are green."),
                new RecursiveCharacterTextSplitter(params).splitText("Apples are red.\n\nPears are green."));
    }

    @Test
    void aRegexSeparatorIsJoinedBackAsItMatched() {
        RecursiveCharacterTextSplitter.Parameter params = params(5, 0, "[0-9]+");
        params.isRegex = true;
        params.keepSeparator = false;
        // ab+12+cd is 6 > 5 and cd+345+ef is 7 > 5, but ef+6+gh is exactly 5; the pieces are
        // joined with the matched "6", not with the pattern.
        assertEquals(List.of("ab", "cd", "ef6gh"), new RecursiveCharacterTextSplitter(params).splitText("ab12cd345ef6gh"));
    }

    @Test
    void aDroppedPieceTakesItsOwnRegexSeparatorOutOfTheOverlap() {
        // "aa bb" takes 5 of the 7 characters; once aa is dropped, bb is 2 characters within the
        // overlap of 3, yet bb plus five spaces plus cc is 9, more than 7.
        RecursiveCharacterTextSplitter.Parameter params = params(7, 3, " +");
        params.isRegex = true;
        params.keepSeparator = false;
        // "aa" leaves with the one space after it, not with the five before "cc", so "bb" and "cc" don't fit together
        assertEquals(List.of("aa bb", "cc"), new RecursiveCharacterTextSplitter(params).splitText("aa bb     cc"));
    }

    @Test
    void settingsAreRefusedWhenOverlapReachesTheSizeOrSeparatorsRepeat() {
        // An overlap equal to the size is refused, as is a separator listed twice; two different
        // separators, even the empty one, pass.
        assertThrows(IllegalArgumentException.class, params(10, 10, " ")::validate);
        assertThrows(IllegalArgumentException.class, params(10, 2, " ", " ")::validate);
        params(10, 2, " ", "").validate();
    }

    /**
     * Each string becomes a Separator, while isRegex and keepSeparator keep their defaults for the
     * tests to set.
     */
    private static RecursiveCharacterTextSplitter.Parameter params(int size, int overlap, String... separators) {
        RecursiveCharacterTextSplitter.Parameter params = new RecursiveCharacterTextSplitter.Parameter();
        params.chunkSize = size;
        params.chunkOverlap = overlap;
        params.separators = java.util.Arrays.stream(separators).map(RecursiveCharacterTextSplitter.Separator::new).toList();
        return params;
    }
}
