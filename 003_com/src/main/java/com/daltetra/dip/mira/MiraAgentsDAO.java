/*
 * Storage for known agents keyed by infrastructure name and agent id, with listing, lookup, saving
 * and deletion per agent or per whole infrastructure. Most reads come in plain and Unsafe
 * variants. The monitoring snapshot service calls the Unsafe ones inside read transactions it
 * opens itself.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;

import java.io.IOException;
import java.util.List;

public interface MiraAgentsDAO {

    List<KnownAgent> listForInfra(String infraName) throws IOException;

    List<KnownAgent> listForInfraUnsafe(String infraName) throws IOException;

    KnownAgent getOrNull(String infraName, String agentId) throws IOException;

    KnownAgent getOrNullUnsafe(String infraName, String agentId) throws IOException;

    KnownAgent getMandatory(String infraName, String agentId) throws IOException;

    KnownAgent getMandatoryUnsafe(String infraName, String agentId) throws IOException;

    void save(KnownAgent ka) throws IOException;

    void delete(String infraName, String agentId) throws IOException;

    void deleteForInfra(String infraName) throws IOException;
}
