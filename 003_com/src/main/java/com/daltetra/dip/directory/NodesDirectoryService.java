/*
 * Persists the nodes directory as the JSON file nodes-directory.json in the transactional file
 * store and reads it back. Reads join the current transaction or begin a read at YOLO isolation.
 * They return a new empty NodesDirectory when the file does not exist, without writing it. Saving
 * requires a write transaction already held in the current context and queues a
 * NodesDirectoryUpdated event through publishAfterTransaction, the event
 * NodesDirectoryAuditConfigurationService subscribes to.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesDirectoryService {
    @Autowired private PubSubService pubSubService;
    @Autowired private TransactionService transactionService;

    /**
     * Listeners subscribe by the NAME string, which getName returns for each instance.
     */
    public class NodesDirectoryUpdated extends BackendEvent {
        public static final String NAME = "nodes-directory-updated";
        @Override
        public String getName() {
            return NAME;
        }
    }

    private RelFile file = RelFile.fromPath("nodes-directory.json");

    /**
     * The unsafe flag only chooses readObjectUnsafe over readObject; both paths fall back to an
     * empty directory when the file is absent.
     */
    private NodesDirectory get(TransactionRef t, boolean unsafe) throws IOException {
        if (t.exists(file)) {
            if (unsafe) {
                return t.readObjectUnsafe(file, NodesDirectory.class);
            } else {
                return t.readObject(file, NodesDirectory.class);
            }
        } else {
            return new NodesDirectory();
        }
    }

    /**
     * An IOException while reading is rethrown unchecked, so callers need no throws clause.
     */
    public NodesDirectory getNodesDirectory_AutoTXN() {
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return get(t, false);
        } catch (IOException e) {
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * Throws IllegalArgumentException when this node has a blank id or its id is not listed in the
     * directory.
     */
    public NodesDirectory.NodeRef getCurrentNodeUnsafe_AutoTXN() {
        NodesDirectory nd = getNodesDirectoryUnsafe_AutoTXN();
        String nodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        }
        return nd.getById(nodeId).orElseThrow(() -> new IllegalArgumentException("Current node id not found in directory"));
    }

    public NodesDirectory getNodesDirectoryUnsafe_AutoTXN() {
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            return get(t, true);
        } catch (IOException e) {
            throw new RuntimeException("Failed reading nodes directory", e);
        }
    }

    /**
     * Precondition: a write transaction must already be present in TransactionContext. The event
     * goes through publishAfterTransaction rather than being published at once.
     */
    public void saveNodesDirectory(NodesDirectory newDirectory) throws IOException {
        RWTransactionRef ref = TransactionContext.retrieveWrite();
        ref.writeObject(file, newDirectory);
        pubSubService.publishAfterTransaction(new NodesDirectoryUpdated());
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.nodesdirectory");
}
