/*
 * Packs one of three deferred database operations into a Function1, so each runs later with the
 * SQLiteConnection passed to invoke. The int kind chosen at construction picks the static helper,
 * and owner and argument are cast to the types that helper expects.
 */
package ashy.earl.downloader.data;

import kotlin.jvm.functions.Function1;

import androidx.room.RoomRawQuery;

import com.dorsazo.server.report.ReportManager;
import com.dorsazo.server.report.ReportManager_EventDao_Impl;

import androidx.sqlite.SQLiteConnection;

import java.util.List;

public final class DaoCallWrapper implements Function1 {
    public final int kind;
    public final Object owner;
    public final Object argument;

    public DaoCallWrapper(int kind, Object owner, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object invoke(Object callback) {
        // Kind 0 deletes a list of resources and kind 1 inserts one event. Every other value takes
        // the default branch, where owner must be a String and argument a RoomRawQuery; a kind
        // that doesn't match its objects fails with ClassCastException inside invoke.
        switch (kind) {
            case 0:
                return ResourceDb_ResourceDao_Impl.runDeleteResources(
                        (ResourceDb_ResourceDao_Impl) owner,
                        (List) argument,
                        (SQLiteConnection) callback);
            case 1:
                return ReportManager_EventDao_Impl.insertEvent(
                        (ReportManager_EventDao_Impl) owner,
                        (ReportManager.Event) argument,
                        (SQLiteConnection) callback);
            default:
                return ReportManager_EventDao_Impl.deleteEventsWith(
                        (String) owner,
                        (RoomRawQuery) argument,
                        (SQLiteConnection) callback);
        }
    }
}
