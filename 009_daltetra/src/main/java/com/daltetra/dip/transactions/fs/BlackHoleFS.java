/*
 * A read-only filesystem that holds nothing: listing any directory gives a new empty list, reading
 * any file throws IOException, and only the root has attributes.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BlackHoleFS extends ReadOnlyFSBase {

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return new ArrayList<>();
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        throw new IOException("File not found: " + file);
    }

    public boolean getCanWrite(RelFile file) throws IOException {
        return true;
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        // The root is described as a directory with both long fields set to -1; every other path
        // gets null.
        if (file.isRoot()) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1L, -1L);
        }
        return null;
    }
}
