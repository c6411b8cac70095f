package app.recovery

import android.os.Parcel
import app.recovery2.CollectFile
import java.io.File

/**
 * A file handed to the recovery app (RecoveryCollectService list): the recovery app's CollectFile,
 * made from a file or read back from a parcel (ParcelCreators kind 8).
 */
class FileInfo : CollectFile {
    constructor(file: File) : super(file)

    constructor(parcel: Parcel) : super(parcel)
}
