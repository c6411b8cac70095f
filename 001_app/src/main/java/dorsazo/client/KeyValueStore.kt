package dorsazo.client

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.binding.Binding
import app.job.MessageLoop
import app.json.JsonUtils
import app.json2.JsonCodec
import app.runtime.AppGlobals
import kotlinx.serialization.KSerializer

/**
 * The server's persistent key-value store: table KvTable (key, value) of the database
 * "kv_store.db". Plain values are strings; objects are kept as JSON written with the KSerializer
 * the caller passes as codec (adapter/codec/codecFor/... all give that serializer back) or with a
 * PayloadSerializer. Asynchronous reads (load, get, observe, bind with a callback) hand
 * (value, error) to the callback on the caller's loop; observe also does so again after every
 * later write of the key. loop is the store's own loop for work callers post to it.
 */
class KeyValueStore() {
    private class Helper(context: Context) : SQLiteOpenHelper(context, "kv_store.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS KvTable (\"key\" TEXT PRIMARY KEY NOT NULL, \"value\" TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
        }
    }

    private val helper: Helper by lazy { Helper(AppGlobals.getAppContext()) }

    /** The store's own loop. */
    val loop: MessageLoop by lazy { MessageLoop.create("kv-store") }

    /** The same loop, as callers that run store work on it name it. */
    val worker: MessageLoop
        get() = loop

    fun dbHelper(): SQLiteOpenHelper = helper

    private class Observer(val codec: Any?, val callback: Any, val loop: MessageLoop?)

    private val observers = HashMap<String, ArrayList<Observer>>()

    // Codecs: the serializer itself.
    fun <T> adapter(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> codec(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> codecFor(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> codecOf(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> serializerFor(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> wrap(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> encode(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> encoder(serializer: KSerializer<T>): KSerializer<T> = serializer

    fun <T> encodingFor(serializer: KSerializer<T>): KSerializer<T> = serializer

    // Plain strings.
    fun getString(key: String): String? {
        helper.readableDatabase.query("KvTable", arrayOf("\"value\""), "\"key\" = ?", arrayOf(key), null, null, null).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    fun loadString(key: String): String? = getString(key)

    fun getText(key: String): String? = getString(key)

    fun read(key: String): String? = getString(key)

    fun get(key: String): String? = getString(key)

    fun putString(key: String, value: String?) {
        val db = helper.writableDatabase
        if (value == null) {
            db.delete("KvTable", "\"key\" = ?", arrayOf(key))
        } else {
            val values = ContentValues(2)
            values.put("key", key)
            values.put("value", value)
            db.insertWithOnConflict("KvTable", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
        notifyObservers(key)
    }

    fun put(key: String, value: String?) = putString(key, value)

    fun set(key: String, value: String?) = putString(key, value)

    fun write(key: String, value: String?) = putString(key, value)

    /** The stored string, or defaultValue when the key is absent. */
    fun getString(key: String, defaultValue: String?): String? = getString(key) ?: defaultValue

    // Objects.
    fun <T> read(key: String, codec: KSerializer<T>): T? {
        val text = getString(key) ?: return null
        return json().decodeFromString(codec, text)
    }

    fun <T> load(key: String, codec: KSerializer<T>): T? = read(key, codec)

    fun <T> get(key: String, codec: KSerializer<T>): T? = read(key, codec)

    fun <T> getObject(key: String, codec: KSerializer<T>): T? = read(key, codec)

    fun <T> put(key: String, codec: KSerializer<T>, value: T?) {
        if (value == null) {
            putString(key, null)
            return
        }
        putString(key, json().encodeToString(codec, value))
    }

    fun <T> write(key: String, codec: KSerializer<T>, value: T?) = put(key, codec, value)

    fun <T> save(key: String, codec: KSerializer<T>, value: T?) = put(key, codec, value)

    fun <T> writeObject(key: String, codec: KSerializer<T>, value: T?) = put(key, codec, value)

    fun <T> putValue(key: String, codec: KSerializer<T>, value: T?) = put(key, codec, value)

    fun <T> putObject(key: String, codec: KSerializer<T>, value: T?) = put(key, codec, value)

    // Asynchronous reads: the callback is a Binding (bound to (value, error) and posted) or a
    // two-argument function.
    fun <T> load(key: String, codec: KSerializer<T>, callback: Binding) = deliver(key, codec, callback, MessageLoop.current())

    fun <T> get(key: String, codec: KSerializer<T>, callback: Binding) = deliver(key, codec, callback, MessageLoop.current())

    fun <T> observe(key: String, codec: KSerializer<T>, callback: Binding) = addObserver(key, codec, callback)

    fun <T> observe(key: String, codec: KSerializer<T>, callback: (T?, Throwable?) -> Unit) = addObserver(key, codec, callback)

    fun bind(key: String, codec: PayloadSerializer, callback: Binding) = addObserver(key, codec, callback)

    // With a PayloadSerializer as codec (the blocking tasks, HdmiMonitor).
    fun loadValue(key: String, codec: PayloadSerializer): Any? = decode(key, codec)

    fun saveValue(key: String, codec: PayloadSerializer, value: Any?): Any? {
        putString(key, if (value == null) null else codec.serialize(value))
        return value
    }

    fun dispatch(key: String, codec: PayloadSerializer, value: Any?): Any? = saveValue(key, codec, value)

    fun putObject(key: String, codec: PayloadSerializer, value: Any?): Any? = saveValue(key, codec, value)

    /** Removes the keys; true when any of them was there. */
    fun remove(vararg keys: String): Boolean {
        val db = helper.writableDatabase
        var removed = 0
        for (key in keys) removed += db.delete("KvTable", "\"key\" = ?", arrayOf(key))
        for (key in keys) notifyObservers(key)
        return removed > 0
    }

    fun removeKeys(vararg keys: String): Boolean = remove(*keys)

    /** Removes every key. */
    fun clear() {
        helper.writableDatabase.delete("KvTable", null, null)
    }

    fun clearAll() = clear()

    /** Each write is already on disk when it returns; kept for callers that flush. */
    fun commit(): Boolean = true

    private fun json(): JsonCodec = JsonUtils.getJsonParser(JsonCodec.DEFAULT)

    private fun decode(key: String, codec: Any?): Any? {
        val text = getString(key) ?: return null
        return when (codec) {
            is KSerializer<*> -> json().decodeFromString(codec, text)
            is PayloadSerializer -> codec.deserialize(text)
            else -> text
        }
    }

    private fun addObserver(key: String, codec: Any?, callback: Any) {
        val loop = MessageLoop.current()
        synchronized(observers) {
            observers.getOrPut(key) { ArrayList() }.add(Observer(codec, callback, loop))
        }
        deliver(key, codec, callback, loop)
    }

    private fun notifyObservers(key: String) {
        val list = synchronized(observers) { observers[key]?.toList() } ?: return
        for (observer in list) deliver(key, observer.codec, observer.callback, observer.loop)
    }

    @Suppress("UNCHECKED_CAST")
    private fun deliver(key: String, codec: Any?, callback: Any, loop: MessageLoop?) {
        var value: Any? = null
        var error: Throwable? = null
        try {
            value = decode(key, codec)
        } catch (e: Exception) {
            error = e
        }
        val target = loop ?: AppGlobals.getMainScope()
        when (callback) {
            is Binding -> {
                callback.bind(value, error)
                target.post(callback)
            }
            else -> {
                val function = callback as (Any?, Throwable?) -> Unit
                target.post { function(value, error) }
            }
        }
    }

    companion object {
        @JvmStatic
        val lazyValue: Lazy<KeyValueStore> = lazy { KeyValueStore() }

        @JvmStatic
        val instance: KeyValueStore
            get() = lazyValue.value

        @JvmStatic
        val inst: KeyValueStore
            get() = lazyValue.value

        @JvmStatic
        fun get(): KeyValueStore = lazyValue.value

        // The accessors other classes name the store by (Stores, KvProvider, ActionBuilder, ...).
        @JvmStatic
        fun defaultStore(): KeyValueStore = lazyValue.value

        @JvmStatic
        fun keyValueStore(): KeyValueStore = lazyValue.value

        @JvmStatic
        fun kvStore(): KeyValueStore = lazyValue.value

        @JvmStatic
        fun getKeyValueStore(): KeyValueStore = lazyValue.value

        @JvmStatic
        fun remove(store: KeyValueStore, keys: Array<String>): Boolean = store.remove(*keys)

        @JvmStatic
        fun removeKeys(store: KeyValueStore, vararg keys: String): Boolean = store.remove(*keys)
    }
}
