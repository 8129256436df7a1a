/*
 * Removes a user's stored data from two places: a "user-data" folder handled through the current
 * write transaction, and a "lib/user-data" directory deleted directly on disk.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Service;

@Service
public class UserDataService {
	
	/**
	 * The login is used unchanged as a path segment.
	 */
	public static RelFile userDataFolder(String login) {
		return new RelFile("user-data", login);
	}
	
	public void deleteUser(String login) throws IOException {
	    RWTransactionRef tr = TransactionContext.retrieveWrite();
        RelFile folder = UserDataService.userDataFolder(login);
        // Each deletion is guarded by an existence check, so a user without data is skipped rather
        // than causing an error.
        if(tr.exists(folder)) {
            tr.deleteDirectory(folder);
        }
        
        File file = ApplicationConfigurator.getFile("lib", "user-data", login);
        if (file.exists()) {
            // A failure here throws IOException after the transactional delete has already been
            // issued.
            DKUFileUtils.forceDelete(file);
        }
    }

}
