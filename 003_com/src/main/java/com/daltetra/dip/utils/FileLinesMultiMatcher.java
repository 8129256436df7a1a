/*
 * Scans a UTF-8 text file once and tests every line against a list of regular expressions,
 * collecting for each pattern the lines where it matched. Results are held in a MultimatchResponse
 * whose patternResponses list lines up, index for index, with the input patterns.
 */
package com.daltetra.dip.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileLinesMultiMatcher {
    public static class SingleMatch {
        public int lineNo;
        public String matchContent;
    }
    
    public static class MatchResponse {
        public List<SingleMatch> matches = new ArrayList<>();
    }
    
    public static class MultimatchResponse {
        public List<MatchResponse> patternResponses = new ArrayList<>();

        /**
         * patternIdx must be a valid index into the patterns given to multimatch.
         */
        public boolean hasMatch(int patternIdx) {
            return patternResponses.get(patternIdx).matches.size() > 0;
        }
    }
    
    /**
     * All patterns are compiled before the file is opened, so a bad pattern throws
     * PatternSyntaxException without reading anything. Line numbers start at 1.
     */
    public static MultimatchResponse multimatch(File f, List<String> patterns) throws FileNotFoundException, IOException {
        MultimatchResponse ret = new MultimatchResponse();
        
        List<Pattern> compiled = new ArrayList<>();
        for(String p : patterns) {
            compiled.add(Pattern.compile(p));
            ret.patternResponses.add(new MatchResponse());
        }
        try(BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            int lineNo = 0;
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                lineNo++;
                for(int i = 0 ; i < compiled.size(); i++) {
                    Matcher m = compiled.get(i).matcher(line);
                    if(m.find()) {
                        SingleMatch sm = new SingleMatch();
                        sm.lineNo = lineNo;
                        sm.matchContent = m.group();
                        ret.patternResponses.get(i).matches.add(sm);
                    }
                }
            }
        }
        
        return ret;
    }
}
