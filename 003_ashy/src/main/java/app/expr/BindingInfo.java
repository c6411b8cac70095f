/*
 * Immutable record of a value together with its Class, a name and a path string, all fixed at
 * construction.
 */
package app.expr;

public final class BindingInfo {
    public final Class type;
    public final Object value;
    public final String name;
    public final String path;

    public BindingInfo(Class type, Object value, String name, String path) {
        this.type = type;
        this.value = value;
        this.name = name;
        this.path = path;
    }
}
