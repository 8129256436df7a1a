/*
 * Declares listing, saving and deleting of user-defined meanings keyed by id, plus MeaningsList, a
 * serializable holder for a list of meanings.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface MeaningsDAO {

    public List<UserDefinedMeaning> listUnsafe() throws IOException;

    public void save(UserDefinedMeaning udm) throws IOException;

    public void delete(String id) throws IOException;

    class MeaningsList implements Serializable {
        private static final long serialVersionUID = 1L;

        public List<UserDefinedMeaning> meanings = new ArrayList<>();
    }
}
