/*
 * Maps a path given on either side to an optional value, empty when no match exists.
 */
package com.daltetra.dip.codestudio;

import java.util.Optional;

public interface CodeStudioFileMapper<T> {
    public Optional<T> fromDSSPath(String dssPath);
    public Optional<T> fromCodeStudioPath(String codeStudioPath);
}
