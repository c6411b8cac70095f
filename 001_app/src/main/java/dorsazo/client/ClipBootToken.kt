/*
 * Gets a token kept in the system clipboard. On construction it looks for a single-item clip
 * labelled BOOT_TOKEN_LABEL and reads the string extra keyed by the package name from that item's
 * intent. A non-empty value is reused and generated is false; otherwise a random int becomes the
 * token, setBootToken writes it back as the clip, and generated is true. The companion's lazyToken
 * builds the shared instance. setBootToken replaces the clip while carrying over the previous
 * item's String extras.
 */
package dorsazo.client

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import app.bridge.ServiceFactory
import app.lang.LazyValue
import app.runtime.AppGlobals
import app.util4.Helpers
import java.util.Random

class ClipBootToken {
    val token: String
    val generated: Boolean
    init {
        var value: String? = null
        val clipboardManager = Helpers.getSystemService2(Context.CLIPBOARD_SERVICE,
                "null cannot be cast to non-null type android.content.ClipboardManager") as ClipboardManager
        val clipData = clipboardManager.primaryClip
        val k = AppGlobals.getPackageName()
        // Both the label and exactly one item are required; any other clip, such as text the user
        // copied, counts as having no token.
        if (clipData != null && clipData.description != null) {
            if (clipData.description.label == BOOT_TOKEN_LABEL &&
                    clipData.itemCount == 1) {
                val itemIntent = clipData.getItemAt(0)?.intent
                value = itemIntent?.getStringExtra(k)
            }
        }
        if (value != null && value.isNotEmpty()) {
            token = value
            generated = false
        } else {
            // nextInt covers the whole Int range, so a negative token such as "-1234" is possible.
            token = Random().nextInt().toString()
            setBootToken(clipboardManager, k, token)
            generated = true
        }
    }
    companion object {
        val lazyToken = LazyValue(ServiceFactory(22));

        /** The process's boot token holder (made by ServiceFactory kind 22). */
        @JvmStatic
        val instance: ClipBootToken
            get() = lazyToken.value as ClipBootToken

        // Stores the token in the clipboard intent, keeping the other string extras already there.
        @JvmStatic
        fun setBootToken(clipboardManager: ClipboardManager, k: String, value: String) {
            val clipData = clipboardManager.primaryClip
            // A new Intent is filled, so extras of types other than String from the old clip are
            // dropped.
            val intent = Intent()
            if (clipData != null && clipData.itemCount == 1) {
                val clipboardItem = clipData.getItemAt(0)
                val clipIntent = clipboardItem.intent
                val bundle = clipIntent?.extras
                if (bundle != null) {
                    for (s in bundle.keySet()) {
                        val obj = bundle.get(s)
                        if (obj != null && obj is String) {
                            intent.putExtra(s, obj)
                        }
                    }
                }
            }
            intent.putExtra(k, value)
            // The item's text is the token itself, and its intent holds the same value under the
            // package-name key that init reads.
            val item = ClipData.Item(value, intent, null)
            clipboardManager.setPrimaryClip(ClipData(
                    BOOT_TOKEN_LABEL, arrayOf(ClipDescription.MIMETYPE_TEXT_INTENT), item))
        }
    }
}

/**
 * The label init checks to recognise a clip written by setBootToken.
 */
internal val BOOT_TOKEN_LABEL: String = "clip_boot_token"
