/*
 * Spring service that reads and writes a project's badges file under "projects/<key>/badges.json"
 * through the current transaction context. The read methods use the read transaction and save uses
 * the write transaction. Every method rejects a blank project key with IllegalArgumentException
 * before touching storage, so callers must pass a real key.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.badges.ProjectBadges;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class ProjectBadgesDAO {

    public ProjectBadges read(String projectKey) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        TransactionRef t = TransactionContext.retrieveRead();
        // Uses the default-reading variant, as opposed to the unsafe one in getUnsafe.
        return t.readObjectDefault(getBadgesFile(projectKey), ProjectBadges.class);
    }

    public ProjectBadges getUnsafe(String projectKey) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        TransactionRef t = TransactionContext.retrieveRead();
        return t.readObjectDefaultUnsafe(getBadgesFile(projectKey), ProjectBadges.class);
    }

    public void save(String projectKey, ProjectBadges badges) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        RWTransactionRef t = TransactionContext.retrieveWrite();
        // Needs a write transaction in the current context. The object is written in place of any
        // existing file.
        t.writeObject(getBadgesFile(projectKey), badges);
    }

    public boolean exists(String projectKey) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        TransactionRef t = TransactionContext.retrieveRead();
        return t.exists(getBadgesFile(projectKey));
    }

    private RelFile getBadgesFile(String projectKey) {
        // For project key "P1" this resolves to projects/P1/badges.json. The key is not otherwise
        // checked.
        return new RelFile("projects", projectKey, "badges.json");
    }
}
