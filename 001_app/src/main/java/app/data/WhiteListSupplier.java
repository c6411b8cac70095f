/*
 * Converts an AppWhiteList into a WhiteList by copying its version and mapping each entry to a
 * WhiteApp built from the entry's package name, name, type and enable flag. invoke repeats the
 * conversion on each call and reads the source list at that moment.
 */
package app.data;

import com.dorsazo.data.AppWhiteList;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

/**
 * Both kind branches build the same WhiteList, so the kind value does not change the result.
 */
public final class WhiteListSupplier implements Function0<Object> {
    public final int kind;
    /**
     * The source list is kept by reference and read only when invoke runs.
     */
    public final AppWhiteList whiteList;

    public WhiteListSupplier(AppWhiteList list, int kind) {
        this.kind = kind;
        this.whiteList = list;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                AppWhiteList whiteList = this.whiteList;
                String listVersion = whiteList.getVersion();
                Iterable whiteApps = whiteList.getList();
                // collectionSizeOrDefault returns the collection's size, or 10 when the iterable
                // is not a Collection; it serves only as the ArrayList's initial capacity.
                int size = CollectionsKt.collectionSizeOrDefault(whiteApps, 10);
                ArrayList infoList = new ArrayList(size);

                // One WhiteApp per list entry, in the same order. Note that the
                // constructor takes kind first and packageName second.
                for(AppWhiteList.WhiteApp app : (Iterable<AppWhiteList.WhiteApp>) whiteApps) {
                    String packageName = app.getPkg();
                    String appName = app.getName();
                    int kind = app.getType();
                    boolean enable = app.getEnable();
                    infoList.add(new WhiteApp(kind, packageName, appName, enable));
                }

                // The entries go into a new ArrayList, so later changes to the source list do not
                // alter a WhiteList already returned.
                return new WhiteList(listVersion, infoList);
            }

            default: {
                AppWhiteList whiteList = this.whiteList;
                String listVersion = whiteList.getVersion();
                Iterable whiteApps = whiteList.getList();
                int size = CollectionsKt.collectionSizeOrDefault(whiteApps, 10);
                ArrayList infoList = new ArrayList(size);

                for(AppWhiteList.WhiteApp app : (Iterable<AppWhiteList.WhiteApp>) whiteApps) {
                    String packageName = app.getPkg();
                    String appName = app.getName();
                    int kind = app.getType();
                    boolean enable = app.getEnable();
                    infoList.add(new WhiteApp(kind, packageName, appName, enable));
                }

                return new WhiteList(listVersion, infoList);
            }
        }
    }
}
