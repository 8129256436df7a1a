package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;

/**
 * A file object that is guaranteed to be a path below a specific root.
 */
public class RelFile implements Comparable<RelFile>{

    private static final String INVALID_CHARACTERS = "/";
    private static final String[] EMPTY_ARRAY = new String[0];
    private static final RelFile ROOT = new RelFile();

    /**
     * Callers must handle null first; checkName does so before calling this.
     */
    public static boolean isValidName(String filename) {
        return filename.length() <= 254
            && !"..".equals(filename)
            && !".".equals(filename)
            && !StringUtils.containsAny(filename, INVALID_CHARACTERS)
            && !filename.isEmpty();
    }

    public static void checkName(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("File has no name !");
        }
        if (!isValidName(filename)) {
            throw new IllegalArgumentException("\"" + filename + "\" is not a valid file/directory name (forbidden characters or too long)");
        }
    }
    public static void checkNames(Iterable<String> filenames) {
        for (String filename : filenames) {
            checkName(filename);
        }
    }
    public static void checkNames(String[] filenames) {
        for (String filename : filenames) {
            checkName(filename);
        }
    }

    /**
     * Turns any string into a valid name: forbidden characters become '_', and the name is cut to
     * the longest length allowed. "dss-job-diag-P1-J9" is kept as it is.
     */
    public static String ensureValidName(String filename) {
        String name = StringUtils.defaultString(filename);
        for (char c : INVALID_CHARACTERS.toCharArray()) {
            name = name.replace(c, '_');
        }
        name = StringUtils.left(name, 254);
        if (!isValidName(name)) {
            // empty, "." or ".."
            name = name.replace('.', '_') + "_";
        }
        return name;
    }

    public static RelFile global(String path) {
        return new RelFile(path);
    }

    private final String[] pathElements;

    /**
     * Create a copy of a relfile
     */
    public RelFile(RelFile file) {
        // Shares the element array instead of copying it; that works only as long as no code
        // mutates pathElements.
        this.pathElements = file.pathElements;
    }

    /**
     * Create a new relFile below the specified one
     * @param elements must be valid names without '/' character
     */
    public RelFile(RelFile file, String... elements) {
        checkNames(elements);

        pathElements = new String[file.pathElements.length + elements.length];
        System.arraycopy(file.pathElements, 0, pathElements, 0, file.pathElements.length);
        System.arraycopy(elements, 0, pathElements, file.pathElements.length, elements.length);
    }

    /**
     * Create a new relFile based on the given list of elements
     */
    public RelFile(List<String> elements) {
        checkNames(elements);
        pathElements = elements.toArray(new String[0]);
    }

    /**
     * Create a new relFile based on the given list of elements
     */
    public RelFile(String... elements) {
        if(elements.length>0){
            checkNames(elements);
            // Cloned so that later changes to the caller's array cannot alter this path.
            this.pathElements = elements.clone();
        } else {
            this.pathElements = EMPTY_ARRAY;
        }
    }

    /**
     * Skips name checks and copying. It is only used by subPath with a prefix copy of elements
     * that were already validated.
     */
    private RelFile(boolean unsafe, String[] elements){
        this.pathElements = elements;
    }

    public static RelFile root(){
        return ROOT;
    }

    public boolean isRoot() {
        return pathElements.length == 0;
    }

    /**
     * Create a new RelFile given a path string like "a/b/c"
     * If a path is running anywhere outside its root, it will fail
     */
    public static RelFile fromPath(String path) {
        // StringUtils.split drops empty tokens, so "/a//b/" gives [a, b]. Then canonify resolves
        // "." and "..": "a/./b/../c" becomes a/c, and "../x" throws.
        return new RelFile(canonify(StringUtils.split(path, INVALID_CHARACTERS)));
    }
    public RelFile getParent(){
        // Root has no parent; callers test for null before creating parent directories.
        if(isRoot()){
            return null;
        }
        if(pathElements.length>0){
            String[] out = new String[pathElements.length-1];
            System.arraycopy(pathElements, 0, out, 0, out.length);
            return new RelFile(out);
        }
        return subPath(length()-1);
    }
    /**
     * Returns the prefix made of the first currentIndex elements: 0 gives ROOT, and the full
     * length gives this.
     */
    public RelFile subPath(int currentIndex) {
        RelFile ret;
        if(currentIndex == 0){
            ret = ROOT;
        } else if(currentIndex == pathElements.length){
            ret = this;
        } else {
            ret = new RelFile(true, Arrays.copyOf(pathElements, currentIndex));
        }
        return ret;
    }

    /**
     * Non-strict prefix test: a/b is an ancestor of both a/b/c and a/b, and root is an ancestor of
     * every path.
     */
    public boolean isAncestorOf(RelFile rf){

        if(pathElements.length > rf.pathElements.length){
            return false;
        }
        for(int i=pathElements.length-1; i>=0; i--) {
            if(!pathElements[i].equals(rf.pathElements[i])) {
                return false;
            }
        }

        return true;
    }

    private static List<String> canonify(String[] elements) {
        List<String> output = new ArrayList<>();
        for (String element : elements) {
                if (element.isEmpty() || element.equals(".")) {
                    // nothing to do
                } else if (element.equals("..")) {
                    // ".." removes the previous element; with nothing left to remove, the path
                    // would escape the root, so it is rejected.
                    if (output.size() > 0) {
                        output.remove(output.size() - 1);
                    } else {
                        throw new IllegalArgumentException("Invalid path");
                    }
                } else {
                    checkName(element);
                    output.add(element);
                }
        }
        return output;
    }

    /**
     * Get the name of the leaf folder or file
     */
    public String getLeafName() {
        if (pathElements.length > 0) {
            return pathElements[pathElements.length - 1];
        }
        return "";
    }

    public String getFullPath(){
        return StringUtils.join(pathElements, INVALID_CHARACTERS);
    }

    @Override
    public String toString(){
        // Always starts with "/", so the root prints as "/"; getFullPath has no leading separator.
        return INVALID_CHARACTERS + getFullPath();
    }

    public String[] getElements() {
        return pathElements;
    }

    public int length(){
        return pathElements.length;
    }

    /**
     * @return an iterator along all RelFiles that are ancestor of this instance, including this instance
     */
    public Iterable<RelFile> walk(){
        return walk(0, pathElements.length);
    }

    /**
     * @return an iterator along all RelFiles that are ancestor of this instance, included between start and end
     */
    public Iterable<RelFile> walk(final int startIndex, final int endIndex) {
        // Both ends are inclusive. Forward from 0 on a/b yields /, /a, /a/b; start > end walks
        // toward the root. Bounds are checked when walk is called, not when it is iterated.
        final boolean reverse = startIndex > endIndex;
        if( (startIndex < 0) || (startIndex > pathElements.length) ||
            (endIndex < 0) || (endIndex > pathElements.length) ){
            throw new ArrayIndexOutOfBoundsException();
        }
        return new Iterable<RelFile>() {
            @Override
            public Iterator<RelFile> iterator() {

                return new Iterator<RelFile>() {
                    int currentIndex = startIndex;

                    @Override
                    public boolean hasNext() {
                        return reverse?currentIndex >= endIndex:currentIndex <= endIndex;
                    }

                    @Override
                    public RelFile next() {
                        if(!hasNext()){
                            throw new NoSuchElementException();
                        }

                        RelFile ret = subPath(currentIndex);

                        if(reverse){
                            currentIndex--;
                        } else {
                            currentIndex++;
                        }

                        return ret;
                    }

                    @Override
                    public void remove() {
                        throw new NotImplementedException();
                    }
                };
            }
        };
    }


    /**
     * Append some path elements to an existing path. Each element must not contain any '/' separators
     */
    public RelFile append(String... elements) {
        return new RelFile(this, elements);
    }

    /**
     * The path of child, taken as relative to this one.
     */
    public RelFile append(RelFile child) {
        return new RelFile(this, child.pathElements);
    }

    /**
     * The path without its first count elements: "a/b/c" with 1 gives "b/c".
     */
    public RelFile skipHead(int count) {
        return new RelFile(Arrays.copyOfRange(pathElements, count, pathElements.length));
    }

    /**
     * Appends the given pathStr to the RelFile, and checks if the resulting path is a strict child
     * @param pathStr the relative path to add below current RelFile
     * @throws IllegalArgumentException if the resulting file is not a strict child of current RelFile
     */
    public RelFile appendStrictChildPath(String pathStr) {
        // The ".." segments are resolved over the combined path, so they can climb into this
        // path's own elements. With this = a/b, "../c" gives a/c and "" gives a/b; both throw
        // below.
        RelFile rf = appendPath(pathStr);
        if (!rf.isStrictChildOf(this)) {
            throw new IllegalArgumentException("\"" + pathStr + "\" is not a child of " + this.toString());
        }
        return rf;
    }

    /**
     * Same as appendStrictChildPath, but the result may also be this path itself ("" or ".").
     * @throws IllegalArgumentException if the resulting file is not below the current RelFile
     */
    public RelFile appendChildPath(String pathStr) {
        RelFile rf = appendPath(pathStr);
        if (!rf.isChildOf(this)) {
            throw new IllegalArgumentException("\"" + pathStr + "\" is not a child of " + this.toString());
        }
        return rf;
    }

    /**
     * Same as appendPath: ".." may climb above this path (but never above the root).
     */
    public RelFile appendPath_withoutDirectoryTraversalCheck(String pathStr) {
        return appendPath(pathStr);
    }

    /**
     * Return true if 'this' is 'parent' or a child of 'parent'
     */
    public boolean isChildOf(RelFile parent) {
        return parent.isAncestorOf(this);
    }

    public boolean isParentOf(RelFile child){

        // True only for a direct child, exactly one element deeper with the same prefix.
        if(child.pathElements.length != pathElements.length+1){
            return false;
        }

        for(int i=0; i<pathElements.length; i++) {
            if(!pathElements[i].equals(child.pathElements[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Return true if 'this' is a strict child of 'parent', i.e. 'parent' is a strict ancestor of 'this'
     */
    public boolean isStrictChildOf(RelFile parent) {
        // Excludes equality, so a path is never its own strict child.
        return !this.equals(parent) && isChildOf(parent);
    }

    /**
     * Append a path to a RelFile.
     */
    public RelFile appendPath(String pathStr)
    {
        List<String> elts = new ArrayList<>();
        elts.addAll(Arrays.asList(pathElements));
        elts.addAll(Arrays.asList(StringUtils.split(pathStr, INVALID_CHARACTERS)));
        // Canonifying the whole list keeps ".." from going above the root and re-checks every
        // name.
        return new RelFile(canonify(elts.toArray(new String[]{})));
    }

    /**
     * Two RelFile object are equals when they have the same path elements
     */
    @Override
    public boolean equals(Object obj) {
        return this == obj || ((obj instanceof RelFile) && Arrays.equals(pathElements, ((RelFile) obj).pathElements));
    }

    /**
     * Zero means "not yet computed". A path whose hash really is 0 is simply recomputed on every
     * call, which is still correct.
     */
    private int hashCode = 0;

    static {
        JSON.registerAdapter(RelFile.class, new JSON.Adapter<RelFile>() {
           @Override
           public RelFile  deserialize(JsonElement jsonElement, Type scriptType, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
               // Deserializing goes through fromPath, so stored paths are canonified and validated
               // the same way as any other input.
               return RelFile.fromPath(jsonElement.getAsJsonPrimitive().getAsString());
           }

            @Override
            public JsonElement serialize(RelFile params, Type type, JsonSerializationContext ctx) {
                // Serialized without the leading "/", e.g. "a/b".
                return new JsonPrimitive(params.getFullPath());
            }
       });
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int acc = 1;
            for (String s : pathElements) {
                // Same formula as Arrays.hashCode over the elements, which keeps it consistent
                // with equals; root hashes to 1.
                acc = acc * 31 + s.hashCode();
            }
            hashCode = acc;
        }
        return hashCode;
    }

    public File resolve(File root){
        return new File(root, getFullPath());
    }

    @Override
    public int compareTo(RelFile other) {
        // Compares element by element, not as a joined string, so a prefix sorts first: "a" <
        // "a/b" < "b". "a/b" sorts before "a-b" here, although the plain strings compare the other
        // way round.
        int minCount = Math.min(pathElements.length, other.pathElements.length);
        for (int i = 0; i < minCount; ++i) {
            int result = pathElements[i].compareTo(other.pathElements[i]);
            if (result != 0) {
                return result;
            }
        }
        return pathElements.length - other.pathElements.length;
    }
}
