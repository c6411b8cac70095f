/*
 * At class load, tries by reflection to find two player classes and their no-argument
 * constructors, ignoring failures; availability stays 0 either way.
 */
package app.media;

public abstract class PlayerProbe {
    public static final int availability;
    static {
        availability = 0;
        try {
            Class.forName("ashy.earl.player.widget.VLCMediaPlayer").getConstructor();
        } catch (Throwable t) {
        }
        try {
            Class.forName("com.dorsazo.libijkplayer.IjkPlayer").getConstructor();
        } catch (Throwable t) {
        }
    }
}
