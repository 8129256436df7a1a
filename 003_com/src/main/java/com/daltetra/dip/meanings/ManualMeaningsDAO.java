/*
 * Serves a caller-supplied list of meanings from memory and refuses every change, throwing Error
 * from save and delete.
 */
package com.daltetra.dip.meanings;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ManualMeaningsDAO implements MeaningsDAO {
    
    private List<UserDefinedMeaning> list = new ArrayList<>();
    
    @Override
    public List<UserDefinedMeaning> listUnsafe() throws IOException {
        // Returns the held list itself, so later edits to it by either side show through.
        return list;
    }

    @Override
    public void save(UserDefinedMeaning udm) throws IOException {
        throw new java.lang.Error("forbidden");
    }

    @Override
    public void delete(String id) throws IOException {
        throw new java.lang.Error("forbidden");
    }
    
    public void setList(List<UserDefinedMeaning> list) {
        this.list = list;
    }
    
    /**
     * Same as setList but returns this for chaining.
     */
    public ManualMeaningsDAO withList(List<UserDefinedMeaning> list) {
        setList(list);
        return this;
    }
}
