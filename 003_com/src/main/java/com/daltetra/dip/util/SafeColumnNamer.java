package com.daltetra.dip.util;

import com.daltetra.dip.shaker.text.StringNormalizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Makes every column name start with a letter, contain only [A-Za-z0-9_], and be unique ignoring
 * case. Names come back in the order they were added.
 */
public class SafeColumnNamer {

    /**
     * Resolves clashes by appending _1, _2 and so on. For example, "a", "A", "a" become "a",
     * "A_1", "a_2".
     */
    private static class CaseInsensitiveTransmogrifier {
        private Set<String> assigned = new HashSet<>();
        private String delimiter = "_";

        public String transmogrify(String input) {
            String cur = input;
            int i = 0;
            while (assigned.contains(cur.toLowerCase())) {
                cur = input + delimiter + (++i);
            }
            assigned.add(cur.toLowerCase());
            return cur;
        }
        
        /**
         * Names are stored lower-cased, so only a lower-case argument can match.
         */
        public boolean contains(String name) {
            return assigned.contains(name);
        }
    }
    
    private List<String> originalColumnNames = new ArrayList<>();
    
    // Null names are accepted; getSafeNames replaces them with a name derived from invalidName
    public void addUnsafe(String name) {
        originalColumnNames.add(name);
    }
    
    public String invalidName = "null"; 
    
    private static final Pattern validNamePattern = Pattern.compile("^[a-zA-Z][A-Za-z0-9_]*$");
    private static boolean isValid(String name) {
        if (StringUtils.isBlank(name)) return false;
        if (validNamePattern.matcher(name).find()) return true;
        return false;
    }
    
    /**
     * Valid names are placed first, so they keep their spelling; only case-insensitive duplicates
     * among them get a suffix. Repaired names then take whatever is left. For example, [null,
     * "1x"] gives ["null_1", "x"].
     */
    public List<String> getSafeNames() {
        List<String> safeNames = new ArrayList<>();
        
        CaseInsensitiveTransmogrifier transmogrifier = new CaseInsensitiveTransmogrifier();
        
        // We start by finding the valid names. They always remain unchanged.
        for (int i = 0 ; i < originalColumnNames.size() ; i++) {
            String unsafeName = originalColumnNames.get(i);
            if (isValid(unsafeName)) {
                safeNames.add(transmogrifier.transmogrify(unsafeName));
            }
            else {
                safeNames.add(null);
            }
        }
        
        // We reserve the invalid name label so that no repaired column gets it as is
        if (!transmogrifier.contains(invalidName)) transmogrifier.transmogrify(invalidName);
        
        // We build correct names for the remaining bad names
        for (int i = 0 ; i < safeNames.size() ; i++) {
            if (safeNames.get(i) == null) {
                String unsafeName = originalColumnNames.get(i);
                
                if (unsafeName == null) {
                    unsafeName = invalidName;
                } 
                
                // First Step, we try a basic cleaning that just removes invalid characters
                unsafeName = StringNormalizer.normalize(unsafeName);
                unsafeName = unsafeName.trim();
                unsafeName = unsafeName.replaceAll("[^A-Za-z0-9_]", "_");
                // Drops leading non-letters: "12_ab" becomes "ab", and "__" becomes "", which is
                // then replaced by invalidName.
                while(unsafeName.length() > 0) {
                    char firstChar = unsafeName.charAt(0);
                    if ((firstChar >= 'a' && firstChar <= 'z') || (firstChar >= 'A' && firstChar <= 'Z')) break; // we have a valid first char
                    unsafeName = unsafeName.substring(1);
                }
                
                // Relies on invalidName being a valid name. The assert below runs only when
                // assertions are enabled.
                if (unsafeName.isEmpty()) unsafeName = invalidName; 
                
                // Now name is correct
                assert(isValid(unsafeName));
                
                // the transmogrifier handle homonyms
                safeNames.set(i, transmogrifier.transmogrify(unsafeName)); 
            }
        }
        
        return safeNames;
    }
    
}
