/*
 * Forward-geocodes a query through the platform Geocoder, returning its first match, or null when
 * nothing matches or anything throws.
 */
package au.com.valtetec.iqkradio.prayer

import android.content.Context
import android.location.Address
import android.location.Geocoder
import java.util.Locale

/** One-shot forward geocode; null on failure. */
@Suppress("DEPRECATION")
suspend fun geocodeQuery(ctx: Context, q: String): Address? = try {
    Geocoder(ctx, Locale.getDefault()).getFromLocationName(q, 1)?.firstOrNull()
} catch (e: Throwable) { null }
