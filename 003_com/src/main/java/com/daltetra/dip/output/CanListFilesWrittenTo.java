/*
 * Defines writers that can report which files they wrote, either by asking a given OutputWriter or
 * by recovering the list without one.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;
import java.util.List;

public interface CanListFilesWrittenTo {

    public List<String> list(OutputWriter writer) throws IOException, InterruptedException;

    public List<String> recoverList() throws IOException, CodedException, DKUSecurityException;
}
