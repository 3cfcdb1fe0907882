// Stand-in for CameraX's CameraSelector: a camera is a device and no registry here serves CameraX; only what the app uses.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
