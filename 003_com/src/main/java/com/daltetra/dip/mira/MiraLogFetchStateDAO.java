/*
 * Declares storage of a LogFetchState keyed by infra name and LLM name, with lookup, save and
 * delete that may each throw IOException.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.LogFetchState;

import java.io.IOException;

public interface MiraLogFetchStateDAO {

    LogFetchState getOrNull(String infraName, String llmName) throws IOException;

    void save(String infraName, String llmName, LogFetchState logFetchState) throws IOException;

    void delete(String infraName, String llmName) throws IOException;
}
