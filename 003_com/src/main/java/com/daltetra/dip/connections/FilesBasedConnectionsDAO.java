/*
 * Reads and writes the global connections.json file through transactions, as the file-backed
 * ConnectionsDAO. Both read paths go through readFile, which drops entries that deserialized to
 * null, as DkuConnectionDeserializer produces for unknown types or failed binding. A write joins
 * the read-write transaction attached to the current context when one exists, and otherwise opens
 * a temporary one.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * DAO for the list of connections, stored in connections.json.
 */
@Service
public class FilesBasedConnectionsDAO extends ConnectionsDAO {

    @Autowired private TransactionService transactionService;

    private static Logger  logger  = Logger.getLogger(FilesBasedConnectionsDAO.class); 
    
    public static final RelFile connectionsFile = RelFile.global("connections.json");
    
    
    @Override protected ConnectionsFile read() throws IOException {
        return readFile(false);
    }
    @Override protected ConnectionsFile readUnsafe() throws IOException {
        return readFile(true);
    }
    
    private ConnectionsFile readFile(boolean unsafe) throws IOException {

        ConnectionsFile cf = read(unsafe);
        
        // A new map replaces cf.connections, so callers never see null values, and the keys of
        // dropped entries disappear with them.
        Map<String, DSSConnection> validConnections = new HashMap<>();
        for(Map.Entry<String, DSSConnection> c : cf.connections.entrySet()) {
            DSSConnection conn = c.getValue();
            if(conn != null)
                validConnections.put(c.getKey(), conn);
        }
        cf.connections = validConnections;
        
        return cf;
    }
    
    private ConnectionsFile read(boolean unsafe) throws IOException {
        // The read happens inside a YOLO-level transaction that try-with-resources closes as soon
        // as the object is returned.
        try (Transaction t = transactionService.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            if (unsafe) {
                return t.readObjectDefaultUnsafe(connectionsFile, ConnectionsFile.class);
            } else {
                return t.readObjectDefault(connectionsFile, ConnectionsFile.class);
            }
        }
    }
    
    @Override protected void write(ConnectionsFile cf) throws IOException {
        
        if(TransactionContext.hasAttachedRWTransaction()){
            RWTransactionRef t = TransactionContext.retrieveWrite();
            t.writeObject(connectionsFile, cf); 
        }else{
            // The warning flags a write made outside any caller transaction; the temporary
            // transaction is closed right after this single write.
            logger.warn("ConnectionsDAO: create a temporary write transaction");
            try(RWTransaction t = transactionService.beginWriteAsDSS()){
                t.writeObject(connectionsFile, cf); 
            }
        }
    }
    
  
}
