package app.data;

import com.dorsazo.data.AppWhiteList;

import java.util.ArrayList;

/**
 * Both kind branches build the same WhiteListInfo, so the kind value does not change the result.
 */
public final class WhiteListSupplier implements M1.a {
    public final int kind;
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
                String listVersion = whiteList.version;
                Iterable whiteApps = whiteList.startManager;
                // The result of this call sizes the list before it is filled.
                int size = z1.k_2.I(whiteApps, 10);
                ArrayList infoList = new ArrayList(size);

                // One WhiteAppInfo per startManager entry, in the same order. Note that the
                // constructor takes kind first and packageName second.
                for(AppWhiteList.WhiteApp app : (Iterable<AppWhiteList.WhiteApp>) whiteApps) {
                    String packageName = app.packageName;
                    String appName = app.appName;
                    int kind = app.kind;
                    boolean enable = app.enable;
                    infoList.add(new WhiteAppInfo(kind, packageName, appName, enable));
                }

                return new WhiteListInfo(listVersion, infoList);
            }

            default: {
                AppWhiteList whiteList = this.whiteList;
                String listVersion = whiteList.version;
                Iterable whiteApps = whiteList.startManager;
                int size = z1.k_2.I(whiteApps, 10);
                ArrayList infoList = new ArrayList(size);

                for(AppWhiteList.WhiteApp app : (Iterable<AppWhiteList.WhiteApp>) whiteApps) {
                    String packageName = app.packageName;
                    String appName = app.appName;
                    int kind = app.kind;
                    boolean enable = app.enable;
                    infoList.add(new WhiteAppInfo(kind, packageName, appName, enable));
                }

                return new WhiteListInfo(listVersion, infoList);
            }
        }
    }
}
