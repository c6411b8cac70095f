package app.netcore;

/**
 * Turns the text of a successful cloud reply (an envelope whose rst is not "error") into the
 * caller's result.
 */
public interface JsonParser {
    Object parse(String json) throws Exception;
}
