/*
 * An immutable record of one cached resource: its id, url, etag, local path, size, md5, mime type
 * and encoding. copy and copy$default build new instances with some fields replaced. equals,
 * hashCode and toString all cover the same eight fields in declaration order.
 */
package cache;

import java.util.Objects;

public final class Resource2 {
    public final long resourceId;
    public final String url;
    public final String etag;
    public final String path;
    public final long size;
    public final String md5;
    public final String mime;
    public final String encoding;

    private static final Resource2 EMPTY = new Resource2(0, "", "", "", 0, "", "", "");

    public Resource2(long resourceId, String url, String etag, String path, long size, String md5, String mime, String encoding) {
        this.resourceId = resourceId;
        this.url = url;
        this.etag = etag;
        this.path = path;
        this.size = size;
        this.md5 = md5;
        this.mime = mime;
        this.encoding = encoding;
    }

    // each set bit of mask takes the field from resource instead of the argument
    public static Resource2 copy$default(Resource2 resource, long resourceId, String url, String etag, String path,
            long size, String md5, String mime, String encoding, int mask, Object marker) {
        // The marker argument is never read. Example: mask 0x21 (bits 0x01 and 0x20) keeps
        // resourceId and md5 from resource and takes the other six fields from the arguments. Mask
        // 0xFF returns a copy equal to resource.
        return resource.copy(
                (mask & 1) != 0 ? resource.resourceId : resourceId,
                (mask & 2) != 0 ? resource.url : url,
                (mask & 4) != 0 ? resource.etag : etag,
                (mask & 8) != 0 ? resource.path : path,
                (mask & 0x10) != 0 ? resource.size : size,
                (mask & 0x20) != 0 ? resource.md5 : md5,
                (mask & 0x40) != 0 ? resource.mime : mime,
                (mask & 0x80) != 0 ? resource.encoding : encoding);
    }

    /**
     * Always builds a fresh instance with the given values and checks none of them.
     */
    public final Resource2 copy(long resourceId, String url, String etag, String path, long size, String md5, String mime, String encoding) {
        return new Resource2(resourceId, url, etag, path, size, md5, mime, encoding);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Resource2)) {
            return false;
        }
        final Resource2 other = (Resource2) o;
        // Numeric fields are compared with ==. String fields go through Objects.equals, so two
        // null values count as equal.
        return resourceId == other.resourceId
                && Objects.equals(url, other.url)
                && Objects.equals(etag, other.etag)
                && Objects.equals(path, other.path)
                && size == other.size
                && Objects.equals(md5, other.md5)
                && Objects.equals(mime, other.mime)
                && Objects.equals(encoding, other.encoding);
    }

    @Override
    public int hashCode() {
        // Uses a multiply-by-31 chain in field order, so it stays consistent with equals. It calls
        // hashCode on every string field directly, so those fields must be non-null when hashing.
        return ((((((Long.hashCode(resourceId) * 31 + url.hashCode()) * 31 + etag.hashCode()) * 31 + path.hashCode()) * 31
                + Long.hashCode(size)) * 31 + md5.hashCode()) * 31 + mime.hashCode()) * 31 + encoding.hashCode();
    }

    @Override
    public String toString() {
        // The text is labelled "Resource" and the resourceId field is shown as "id".
        return "Resource(id=" + resourceId + ", url=" + url + ", etag=" + etag + ", path=" + path + ", size=" + size
                + ", md5=" + md5 + ", mime=" + mime + ", encoding=" + encoding + ")";
    }

    /**
     * Companion has no members and cannot be built from outside; its only instance is the static
     * companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    public static final Companion companion = new Companion();
}
