/*
 * Immutable record of a detection state with its reason text, frame features and two optional
 * counts.
 */
package monitor

data class DetectionResult(
    val state: DetectionState,
    val reason: String,
    val feats: FrameFeatures,
    val hammingToPrev: Int?,
    val frozenConsecutive: Int?
)
