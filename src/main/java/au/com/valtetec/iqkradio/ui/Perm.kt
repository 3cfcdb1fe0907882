package au.com.valtetec.iqkradio.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One runtime permission: the manifest string, its icon and its explainer copy. */
data class Perm(
    val permission: String,
    val icon: ImageVector,
    @StringRes val titleRes: Int,
    @StringRes val descRes: Int,
)
