/*
 * Value object pairing a root File with a list of path segments; equality, hashing and the text
 * form all depend on both fields.
 */
package app.paths;

import java.io.File;
import java.util.List;

public final class FilePathComponents {

    public FilePathComponents(final File root, final List pathSegments) {
        this.root = root;
        this.segments = pathSegments;
    }

    public final boolean equals(Object other) {
        boolean equal = true;
        // The same reference is equal without comparing fields; otherwise both the root and the
        // segments must be equal.
        if (this != other) {
            if (!(other instanceof FilePathComponents)) {
                return false;
            }
            FilePathComponents otherComponents = (FilePathComponents)other;
            File thisRoot = this.root;
            File otherRoot = otherComponents.root;
            if (!(thisRoot.equals(otherRoot)) || !this.segments.equals(otherComponents.segments)) {
                return false;
            }
        }
        return equal;
    }

    public final int hashCode() {
        // The hash is root hash times 31 plus segments hash, so objects that are equal get equal
        // hashes. For example, a root hash of 2 and a segments hash of 5 give 67.
        int i = this.root.hashCode() * 31;
        return i + this.segments.hashCode();
    }

    public final String toString()
    {
        return "FilePathComponents(root=" + this.root + ", segments=" + this.segments + ")";
    }

    public final File root;
    /**
     * This field is typed Object although the constructor takes a List; equals and hashCode still
     * dispatch to the List's own methods.
     */
    public final Object segments;
}
