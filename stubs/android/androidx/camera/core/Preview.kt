// Stand-in for CameraX's Preview use case: a camera is a device and no registry here serves CameraX; only what the app uses.
package androidx.camera.core

/** A preview use case; while bound to the camera it tells its surface provider that frames are coming. */
class Preview private constructor() {
    /** Told when the camera starts (true) or stops (false) streaming to it. */
    fun interface SurfaceProvider {
        fun onStreaming(active: Boolean)
    }

    private var provider: SurfaceProvider? = null

    internal var bound = false
        set(value) {
            field = value
            provider?.onStreaming(value)
        }

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider?.onStreaming(false)
        provider = surfaceProvider
        if (bound) surfaceProvider?.onStreaming(true)
    }

    class Builder {
        fun build() = Preview()
    }
}
