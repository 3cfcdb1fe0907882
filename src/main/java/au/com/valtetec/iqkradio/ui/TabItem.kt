/*
 * Pairs a tab's string resource label with its icon for navigation.
 */
package au.com.valtetec.iqkradio.ui

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

data class TabItem(@StringRes val labelRes: Int, val icon: ImageVector)
