/*
 * Turns a numeric install state into a readable label for codes 1 to 9, where 1 to 4 describe
 * download progress and 5 to 9 install progress.
 */
package app.data;

public final class InstallStateNames {
    public static final String stateName(int state) {
        String name;
        // Known codes return string literals; only the fallback builds a new string on each call.
        switch(state) {
            case 1:
                name = "download-pending";
                break;
            case 2:
                name = "downloading";
                break;
            case 3:
                name = "download-failed";
                break;
            case 4:
                name = "downloaded";
                break;
            case 5:
                name = "install-pending";
                break;
            case 6:
                name = "installing";
                break;
            case 7:
                name = "install-failed";
                break;
            case 8:
                name = "install-succeed";
                break;
            case 9:
                name = "install-wait";
                break;
            default:
                // Every other value, including 0 and negatives, is named "unknow-" followed by
                // the number.
                name = "unknow-" + state;
        }

        return name;
    }
}
