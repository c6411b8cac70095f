package app.netcore2

import kotlinx.serialization.Serializable

/**
 * The health of the cloud as NetCoreManager sees it: server errors move Normal to MaybeCritical
 * and Critical, ok replies back through MaybeNormal; the lookup's red code (799) gives RedCode,
 * left through RedCodeExiting. Only RedCode and RedCodeExiting delay API calls.
 */
@Serializable
enum class CriticalState {
    Normal,
    MaybeCritical,
    Critical,
    MaybeNormal,
    RedCode,
    RedCodeExiting,
}
