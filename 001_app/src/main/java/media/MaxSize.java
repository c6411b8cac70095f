package media;

/**
 * A largest video size a player can take, written "WIDTHxHEIGHT" (e.g. "1920x1080") in the device
 * props. UNSET marks a value that did not parse.
 */
public final class MaxSize {
    public static final MaxSize UNSET = new MaxSize(-1, -1);

    public final int width;
    public final int height;

    public MaxSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** "1920x1080" (also '*' or 'X' between), null when absent or not two positive numbers. */
    public static MaxSize parse(String text) {
        if (text == null) return null;
        String[] parts = text.trim().split("[xX*]");
        if (parts.length != 2) return null;
        try {
            int w = Integer.parseInt(parts[0].trim());
            int h = Integer.parseInt(parts[1].trim());
            return w > 0 && h > 0 ? new MaxSize(w, h) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
