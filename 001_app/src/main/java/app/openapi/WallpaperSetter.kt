/*
 * Attaches an image file descriptor as a surface through the surface control proxy. It passes a
 * layout built from screenId, modifiedTime and a type code chosen from the file extension, and
 * returns false when the binder is missing or the call throws.
 */
package app.openapi

import android.os.ParcelFileDescriptor
import android.os.RemoteException

import adb.SurfaceControlModule
import ipc.SurfaceControlModuleProxy
import ipc.WindowLayoutBuilder

class WallpaperSetter(private val fileName: String, private val screenId: Int, private val modifiedTime: Long, private val descriptor: ParcelFileDescriptor) : (String) -> Any {
    override fun invoke(it: String): Any {
        // Suffix checks are case-sensitive: .png gives 2, .webp gives 3, and .jpg or any other
        // name, such as photo.PNG, gives 1.
        var type: Int = if (fileName.endsWith(".png")) {
            2
        } else if (!fileName.endsWith(".jpg")) {
            if (fileName.endsWith(".webp")) 3 else 1
        } else {
            1
        }

        val attributes = WindowLayoutBuilder().setGravity(screenId).setWindowId(modifiedTime).setType(type).build()
        val module = SurfaceControlModule.getInstance()
        val binder = module.binder as SurfaceControlModuleProxy?
        var result = false
        if (binder != null) {
            try {
                result = binder.attachSurface(descriptor, attributes)
            } catch (e: RemoteException) {
                // a failed call is reported as false
            }
        }
        return result
    }
}
