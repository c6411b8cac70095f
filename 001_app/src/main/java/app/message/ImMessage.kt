package app.message

import org.jivesoftware.smack.packet.Message

/**
 * A chat message to [to]; its text is added with [addField].
 */
class ImMessage(to: String) : Message(to, Type.chat) {
    /** Adds [body] in language [lang]; an empty language makes it the default body. */
    fun addField(lang: String, body: String) {
        if (lang.isEmpty()) {
            this.body = body
        } else {
            addBody(lang, body)
        }
    }
}
