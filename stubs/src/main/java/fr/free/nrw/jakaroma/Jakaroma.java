package fr.free.nrw.jakaroma;

import com.atilika.kuromoji.ipadic.Token;
import com.atilika.kuromoji.ipadic.Tokenizer;
import com.ibm.icu.text.Transliterator;

/**
 * Stand-in for the Japanese romanisation library (not served by the registries of this build),
 * with only the member the product calls. The work is handed on to served libraries: the Kuromoji
 * tokenizer splits the text and gives each word's katakana reading, and ICU turns that reading
 * into Latin letters. Words the dictionary does not know keep their surface form, which ICU then
 * romanises as far as it can.
 */
public class Jakaroma {
    private static Tokenizer tokenizer;
    private static final Transliterator TO_LATIN = Transliterator.getInstance("Any-Latin; Latin-ASCII");

    private static synchronized Tokenizer tokenizer() {
        if (tokenizer == null) {
            tokenizer = new Tokenizer();
        }
        return tokenizer;
    }

    /**
     * @param spaced      separate the romanised words with spaces
     * @param capitalized capitalise the first letter of each romanised word
     */
    public String convert(String text, boolean spaced, boolean capitalized) {
        StringBuilder sb = new StringBuilder();
        for (Token token : tokenizer().tokenize(text)) {
            String reading = token.getReading();
            String word = TO_LATIN.transliterate(reading == null || "*".equals(reading) ? token.getSurface() : reading);
            if (word.isEmpty()) {
                continue;
            }
            if (capitalized) {
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            if (spaced && sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(word);
        }
        return sb.toString();
    }
}
