/*
 * Defers an insert or delete of one resource as a Function1 that runs once invoke receives a
 * SQLiteConnection.
 */
package ashy.earl.downloader.data;

import kotlin.jvm.functions.Function1;

import androidx.sqlite.SQLiteConnection;

public final class ResourceCallWrapper implements Function1 {
    public final int kind;
    public final ResourceDb_ResourceDao_Impl dao;
    public final Resource resource;

    /**
     * Kind is the last parameter here, unlike the field order, so check argument positions at call
     * sites.
     */
    public ResourceCallWrapper(ResourceDb_ResourceDao_Impl dao, Resource resource, int kind) {
        this.kind = kind;
        this.dao = dao;
        this.resource = resource;
    }

    @Override
    public final Object invoke(Object callback) {
        // The callback is always cast to SQLiteConnection, so passing anything else fails with
        // ClassCastException.
        switch (kind) {
            case 0:
                return ResourceDb_ResourceDao_Impl.runInsertResource(
                        dao,
                        resource,
                        (SQLiteConnection) callback);
            default:
                return ResourceDb_ResourceDao_Impl.runDeleteResource(
                        dao,
                        resource,
                        (SQLiteConnection) callback);
        }
    }
}
