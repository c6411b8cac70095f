package app.shell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ArgParser {
    public final HashMap<String, String> options = new HashMap<>();
    public final HashSet<String> flags = new HashSet<>();
    public final ArrayList<String> positional = new ArrayList<>();
    public final String[] args;
    /**
     * The same tokens as args, as typed.
     */
    public final String[] rawParams;

    /**
     * Example: ["a", "-n", "5", "--v", "b"] gives positional [a, b], options {-n=5} and flags
     * {--v}.
     */
    public ArgParser(String[] args) {
        this.args = args == null ? new String[0] : args;
        this.rawParams = this.args;

        if (args != null && args.length != 0) {
            String key = null;
            for (String arg : args) {
                // Flags are stored with their dashes. They do not clear a pending key, so "-n --v
                // 5" still maps -n to 5.
                if (arg.startsWith("--")) {
                    flags.add(arg);
                } else if (arg.startsWith("-")) {
                    // A second "-x" replaces a pending key, so a key with no value is dropped.
                    key = arg;
                } else if (key == null) {
                    positional.add(arg);
                } else {
                    options.put(key, arg);
                    key = null;
                }
            }
        }
    }

    /**
     * Keys include the leading dash. A missing or non-numeric value returns defValue.
     */
    public int getIntOption(String actionWithSlash, int defValue) {
        String value = getOption(actionWithSlash, null);
        if (value != null) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException ignore) {
            }
        }
        return defValue;
    }

    public String getOption(String key, String defValue) {
        if (!options.isEmpty()) {
            String value = options.get(key);
            if (value != null) {
                return value;
            }
        }
        return defValue;
    }

    public String getString(String key, String defValue) {
        return getOption(key, defValue);
    }
}
