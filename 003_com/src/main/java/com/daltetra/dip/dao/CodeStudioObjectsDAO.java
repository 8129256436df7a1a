/*
 * Storage for code studio objects under the standard DAO contract, with save redeclared unchanged.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.codestudio.object.CodeStudioObject;

import java.io.IOException;

public interface CodeStudioObjectsDAO extends IStandardDAO<CodeStudioObject>  {
     @Override
     public void save(CodeStudioObject object) throws IOException;
}
