/*
 * Shared widget colours and the Glance state key under which the receiver stores the playing flag.
 */
package au.com.valtetec.iqkradio.widget

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.booleanPreferencesKey

// ── Brand colours ─────────────────────────────────────────────────────────────
private val deep    = Color(0xFF04261D)
internal val mid    = Color(0xFF0B3A2E)
/**
 * Same value as the GOLD tint in WidgetPattern.
 */
internal val gold   = Color(0xFFD4AF52)
internal val accent = Color(0xFF3BD782)
internal val white  = Color.White

// ── Glance playing state key ──────────────────────────────────────────────────
val PLAYING_KEY = booleanPreferencesKey("playing")
