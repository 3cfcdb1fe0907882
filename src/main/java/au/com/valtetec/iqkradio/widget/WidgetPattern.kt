package au.com.valtetec.iqkradio.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader
import au.com.valtetec.iqkradio.R

/**
 * Renders a gold girih pattern that fades out from the bottom-right corner,
 * used as a decorative widget texture.
 */
object WidgetPattern {

    private const val GOLD      = 0xFFD4AF52.toInt()

    fun cornerBitmap(ctx: Context, sizePx: Int = 260): Bitmap {
        val bmp    = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val s      = sizePx.toFloat()

        // 1. Girih tile decoded from resource — tiled REPEAT so every tile is seamless
        val raw     = BitmapFactory.decodeResource(ctx.resources, R.drawable.girih)
        // Integer division: at 260px each tile is 86px, so three tiles cover 258px and 2px of a
        // fourth shows.
        val tileSize = sizePx / 3   // 3 repetitions across the bitmap edge
        val scaled  = Bitmap.createScaledBitmap(raw, tileSize, tileSize, true)

        val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader      = BitmapShader(scaled, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            // SRC_IN recolours every visible tile pixel to gold and keeps the tile's own alpha.
            colorFilter = PorterDuffColorFilter(GOLD, PorterDuff.Mode.SRC_IN)
        }
        canvas.drawRect(0f, 0f, s, s, tilePaint)

        // Radial mask from the bottom-right corner: opaque to half radius, then fading out
        val mask = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Centre and radius are both s. The top-left corner lies s·√2 away, past the radius,
            // so CLAMP leaves it fully transparent.
            shader = RadialGradient(
                s, s, s,
                intArrayOf(0xFFFFFFFF.toInt(), 0xFFFFFFFF.toInt(), 0x00000000),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
            // DST_IN scales the tiles already drawn by the mask's alpha, so the tiles must be
            // drawn first.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        canvas.drawRect(0f, 0f, s, s, mask)

        // Drop to ~45% opacity after masking
        val fade = Paint().apply {
            // 0x72 is 114 of 255, about 44.7%.
            color    = Color.argb(0x72, 0xFF, 0xFF, 0xFF)   // alpha = 0x72 = 45%
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        canvas.drawRect(0f, 0f, s, s, fade)

        return bmp
    }
}
