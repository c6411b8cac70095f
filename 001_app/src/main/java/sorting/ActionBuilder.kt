package sorting

import android.os.Parcel
import android.os.Parcelable
import app.binding.Binding
import app.binding.FunctionBinding
import app.binding.ParcelDecoder
import closure.Closures
import app.core.GrantPermissionModule
import app.core.MessageCallback
import app.core.ScreenOnKeeper
import app.core.TrustEnvManager
import app.core.WakeLockHolder
import app.job.CancellableTask
import app.runtime.AppGlobals
import dorsazo.client.DorsazoServerClient
import dorsazo.client.KeyValueStore

/**
 * Shared accessors the code reaches under the name ActionBuilder: the process-wide key-value
 * store, the wake lock holder, the screen keeper, the trust env manager, the server client, and
 * the hooks other parts install (messageCallback, rebooter). All members are static (companion);
 * the class is open for the statement bases that extend it.
 */
abstract class ActionBuilder {
    /** Builds one state object of this factory's type (app.binding.StateFactory picks it by kind). */
    abstract fun create(): ParcelDecoder

    /**
     * A state object for one binding (the bindings fill its slots). States are never handed back
     * (ParcelDecoder.release does nothing), so each call builds a fresh one.
     */
    fun acquire(): ParcelDecoder = create()

    companion object {
        /**
         * Binds a method reference to its receiver and two arguments, to be posted and run later
         * (the binders' onTransact hand their callbacks to the main loop this way).
         */
        @JvmStatic
        fun build(function: FunctionBinding, receiver: Any?, first: Any?, second: Any?): Binding =
            Closures.bind(function, receiver, first, second)

        /** Same as build; KeySequenceHandler binds its key actions with it. */
        @JvmStatic
        fun bind(function: FunctionBinding, receiver: Any?, first: Any?, second: Any?): Binding =
            Closures.bind(function, receiver, first, second)

        @JvmStatic
        fun getDefault(): KeyValueStore = KeyValueStore.instance

        /** Told of events such as "screen-black" or "mockPowerOn"; set by the module that handles them. */
        @JvmField
        var messageCallback: MessageCallback? = null

        /** Asked to reboot the device ("server-im"); set by the module that can. */
        @JvmField
        var rebooter: MessageCallback? = null

        @JvmStatic
        fun keyValueStore(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun getKeyValueStore(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun getStore(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun createStore(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun createBuilder(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun getInstance(): KeyValueStore = KeyValueStore.instance

        @JvmStatic
        fun wakeLock(): WakeLockHolder = WakeLockHolder.FACTORY.value

        @JvmStatic
        fun wakeLockHolder(): WakeLockHolder = WakeLockHolder.FACTORY.value

        @JvmStatic
        fun screenOnKeeper(): ScreenOnKeeper = ScreenOnKeeper.instance

        @JvmStatic
        fun getScreenOnKeeper(): ScreenOnKeeper = ScreenOnKeeper.instance

        @JvmStatic
        fun trustEnv(): TrustEnvManager = TrustEnvManager.getInstance()

        @JvmStatic
        fun trustEnvManager(): TrustEnvManager = TrustEnvManager.getInstance()

        @JvmStatic
        fun getGrantPermissionModule(): GrantPermissionModule = GrantPermissionModule.instance

        @JvmStatic
        fun serverClient(): DorsazoServerClient = DorsazoServerClient.instance

        /** True inside the server's main process (not its :core or other processes). */
        @JvmStatic
        fun isServerProcess(): Boolean = AppGlobals.getProcessName() == "com.dorsazo.server"

        /** Runs the task on the main loop. */
        @JvmStatic
        fun post(task: CancellableTask): CancellableTask = AppGlobals.getMainScope().post(task)

        /** The AIDL form of a nullable Parcelable: 0, or 1 and the object (flags 0). */
        @JvmStatic
        fun writeTypedObject(parcel: Parcel, value: Parcelable?) = ParcelDecoder.writeNullableParcelable(parcel, value)
    }
}
