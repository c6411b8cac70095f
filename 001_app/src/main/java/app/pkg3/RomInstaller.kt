/*
 * Places a ROM zip where the recovery helper expects it, then asks the helper to install it.
 * installRom picks the placement from Build.DEVICE and Build.MODEL. It either renames the file in
 * place, copies it into the app's external data folder, or copies it through external storage into
 * /data/ota_package via a shell command. By default it uses external storage or the original path,
 * depending on copyToStorage. copyFile does the copying, and readEnvName reads the env name
 * bundled in a ROM.
 */
package app.pkg3

import android.os.Build
import android.os.Environment
import android.util.Log
import app.binding.ParcelDecoder
import app.pkg2.AppUtils
import app.runtime.AppGlobals
import adb.RecoveryHelper
import adb.RuntimeModule
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

object RomInstaller {
    /**
     * Replaces dst with a byte copy of src in 4 KB chunks. It throws IOException when the parent
     * folder cannot be made or the old file cannot be deleted or recreated. Both streams are
     * closed even when the copy fails.
     */
    fun copyFile(src: File, dst: File) {
        val parent = dst.parentFile
        if (!parent.exists() && !parent.mkdirs()) {
            throw IOException("Can't mkdir $parent")
        }
        if (dst.exists() && !dst.delete()) throw IOException("Can't delete old $dst")
        if (!dst.exists() && !dst.createNewFile()) throw IOException("Can't create $dst")
        var fin: FileInputStream? = null
        var fout: FileOutputStream? = null
        try {
            fin = FileInputStream(src)
            fout = FileOutputStream(dst)
            val buf = ByteArray(4096)
            var n: Int
            while (fin.read(buf).also { n = it } != -1) fout.write(buf, 0, n)
        } finally {
            ParcelDecoder.closeQuietly(fin); ParcelDecoder.closeQuietly(fout)
        }
    }

    /**
     * Returns null when the zip has no assets/env_name.txt; the zip is closed on every path.
     */
    fun readEnvName(file: File): String? {
        ZipFile(file).use { zip ->
            val entry = zip.getEntry("assets/env_name.txt") ?: return null
            return AppUtils.readStreamText(zip.getInputStream(entry))
        }
    }

    fun installRom(romPath: String, copyToStorage: Boolean) {
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logVerbose("PkgInstaller", null, "installRomImpl....", null)
        }
        // Lazily creates the shared recovery helper
        var helper = RecoveryHelper.instance
        if (helper == null) {
            // Checked again under the class lock so concurrent calls create only one helper.
            synchronized(RecoveryHelper::class.java) {
                if (RecoveryHelper.instance == null) {
                    RecoveryHelper.instance = RecoveryHelper("recovery", true)
                }
            }
            helper = RecoveryHelper.instance
        }
        val device = Build.DEVICE
        val model = Build.MODEL

        if (device == "Hi3751V551") {
            // Rename the ROM to update.zip in its own folder
            val f = File(romPath); val renamed = File(f.parent, "update.zip")
            f.renameTo(renamed)
            helper.installFile(renamed)
        } else if (device == "Hi3751V560") {
            // copy to Android/data/<pkg>/package/update.zip
            val dir = File(Environment.getExternalStorageDirectory(),
                "Android/data/${AppGlobals.getPackageName()}/package")
            val dst = File(dir, "update.zip")
            copyFile(File(romPath), dst)
            helper.installFile(dst)
        } else if (model.startsWith("st-hq2853-") || model.startsWith("st-tb8788p1") ||
            model == "Dorsazo_v660") {
            // Copy through externalStorage/update.zip into /data/ota_package
            val dst = File(Environment.getExternalStorageDirectory(), "update.zip")
            copyFile(File(romPath), dst)
            // Once staged, the downloaded file and the external copy are deleted, leaving only
            // /data/ota_package/update.zip.
            File(romPath).delete()
            RuntimeModule.instance.runShellCommand("cp $dst /data/ota_package/update.zip")
            dst.delete()
            helper.installFile(File("/data/ota_package/update.zip"))
        } else {
            // Default: externalStorage/update.zip or direct path
            if (copyToStorage) {
                val dst = File(Environment.getExternalStorageDirectory(), "update.zip")
                copyFile(File(romPath), dst)
                Log.d("PkgInstaller", "installRomImpl: $dst")
                helper.installFile(dst)
            } else {
                Log.d("PkgInstaller", "installRomImpl: $romPath")
                helper.installFile(File(romPath))
            }
        }
    }
}
