package app.data

/** An app's type: 1 android apk, 2 H5 package. */
@Retention(AnnotationRetention.SOURCE)
annotation class APPType

/** The file format a capture is saved in. */
@Retention(AnnotationRetention.SOURCE)
annotation class FileSaveFormat

/** A display rotation (Surface.ROTATION_0 to ROTATION_270). */
@Retention(AnnotationRetention.SOURCE)
annotation class Rotation

/** The name of an app type for logs: "apk", "h5", else "type-<n>". */
fun typeName(@APPType type: Int): String = when (type) {
    1 -> "apk"
    2 -> "h5"
    else -> "type-$type"
}
