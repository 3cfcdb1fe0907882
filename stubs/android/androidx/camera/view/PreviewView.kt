// Stand-in for CameraX's PreviewView: a camera is a device and no registry here serves CameraX; only the members the app calls.
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import androidx.camera.core.Preview

/** Shows a plain placeholder where the camera picture would be, while a bound camera streams to it. */
class PreviewView(context: Context) : FrameLayout(context) {
    val surfaceProvider = Preview.SurfaceProvider { active ->
        setBackgroundColor(if (active) PLACEHOLDER else Color.BLACK)
    }

    private companion object {
        val PLACEHOLDER = Color.rgb(0x2E, 0x3B, 0x4E)
    }
}
