package common;

/** Something that gives a text on request (TextValue, NullTextValue, EmptyTextValue). */
public abstract class TextSource {
    public abstract String getText();
}
