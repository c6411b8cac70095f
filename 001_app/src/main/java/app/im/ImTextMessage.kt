package app.im

import org.jivesoftware.smack.packet.Message

/**
 * A chat message to [to] whose body is [text].
 */
class ImTextMessage(to: String, text: String) : Message(to, Type.chat) {
    init {
        body = text
    }
}
