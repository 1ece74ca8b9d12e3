/*
 * Exposes a native emulator core, loaded from the ndsbridge library, to Kotlin. Most public
 * methods forward to a private external function, with enum values passed as their ints and frame
 * buffers switched to native byte order. configureWifi also copies the parsed addresses and a mask
 * derived from the prefix into DhcpResponder, so DHCP replies match what native code was given.
 * The companion holds screen, audio and button constants, plus JNI callbacks that native code
 * invokes to read save files, write them through a temporary file and report backup flushes to one
 * replaceable listener.
 */
package com.zalvarix.dsnana.core

import com.zalvarix.dsnana.utils.FileLogger
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

class NativeNdsEmulator {
    /**
     * value is the int passed to native code by setSlot1Type.
     */
    enum class Slot1Type(val value: Int) {
        NONE(0),
        RETAIL_AUTO(1),
        R4(2),
        RETAIL_NAND(3),
        RETAIL_MCROM(4),
        RETAIL_DEBUG(5)
    }

    /**
     * value is the int passed to native code by setRenderBackend.
     */
    enum class RenderBackend(val value: Int) {
        AUTO(0),
        SOFTWARE(1),
        OPENGL(2)
    }

    fun initialize(systemDir: String, saveDir: String): Boolean = nativeInit(systemDir, saveDir)
    fun loadRom(romPath: String): Boolean = nativeLoadRom(romPath)
    fun setTouch(x: Int, y: Int, pressed: Boolean) = nativeSetTouch(x, y, pressed)
    fun setButtons(mask: Int) = nativeSetButtons(mask)

    fun configureWifi(
        hostIp: String?,
        gateway: String?,
        prefixLength: Int,
        primaryDns: String?,
        secondaryDns: String?,
        ssid: String? = null,
        psk: String? = null,
    ) {
        // Mirror the configured values into DhcpResponder so its replies use them.
        nativeConfigureWifi(hostIp, gateway, prefixLength, primaryDns, secondaryDns, ssid, psk)
        // Native code receives every argument as given, while DhcpResponder receives the host, the
        // gateway (as both gateway and server address), the primary DNS and the mask; an address
        // that fails to parse leaves its DhcpResponder field unchanged.
        hostIp?.toIpBytes()?.let { DhcpResponder.clientIpBytes = it }
        gateway?.toIpBytes()?.let { bytes ->
            DhcpResponder.gatewayIpBytes = bytes
            DhcpResponder.serverIp = bytes
        }
        primaryDns?.toIpBytes()?.let { DhcpResponder.primaryDns = it }
        // For example, prefix 24 gives -1 shl 8 = 0xFFFFFF00, which becomes 255.255.255.0. Without
        // the lower bound, prefix 0 would shift by 32, which the JVM treats as a shift of 0 and
        // would give 255.255.255.255.
        val clampedPrefix = prefixLength.coerceIn(1, 30)
        val mask = (-1 shl (32 - clampedPrefix))
        DhcpResponder.subnetMask = byteArrayOf(
            (mask ushr 24).toByte(),
            (mask ushr 16).toByte(),
            (mask ushr 8).toByte(),
            mask.toByte(),
        )
    }

    private fun String.toIpBytes(): ByteArray? = runCatching {
        val parts = trim().split('.')
        if (parts.size != 4) return null
        byteArrayOf(parts[0].toInt().toByte(), parts[1].toInt().toByte(),
                    parts[2].toInt().toByte(), parts[3].toInt().toByte())
    }.getOrNull()

    fun setWifiLogPath(path: String) = nativeSetWifiLogPath(path)
    fun runFrame(): Boolean = nativeRunFrame()
    fun publishFrame(): Boolean = nativePublishFrame()
    fun lockVideoBuffer(): Long = nativeLockVideoBuffer()
    fun unlockVideoBuffer() = nativeUnlockVideoBuffer()
    fun getPublishedFrameWidth(screenIndex: Int): Int = nativeGetPublishedFrameWidth(screenIndex)
    fun getPublishedFrameHeight(screenIndex: Int): Int = nativeGetPublishedFrameHeight(screenIndex)
    /**
     * order fixes how multi-byte values such as getShort are read from the buffer; a null buffer
     * passes through as null.
     */
    fun getTopFrameBuffer(): ByteBuffer? = nativeGetTopFrameBuffer()?.order(ByteOrder.nativeOrder())
    fun getBottomFrameBuffer(): ByteBuffer? = nativeGetBottomFrameBuffer()?.order(ByteOrder.nativeOrder())
    fun drainAudio(target: ShortArray): Int = nativeDrainAudio(target)
    fun getQueuedAudioSamples(): Int = nativeGetQueuedAudioSamples()
    fun shutdown() = nativeShutdown()
    fun importSave(path: String): Boolean = nativeImportSave(path)
    fun exportSave(path: String): Boolean = nativeExportSave(path)
    fun flushBackup() = nativeFlushBackup()
    /**
     * When no port is given, 52736 is used.
     */
    fun startCeServer(port: Int = 52736) = nativeStartCeServer(port)
    fun stopCeServer() = nativeStopCeServer()

    /**
     * Declared external directly, so its JNI symbol carries this name rather than a native prefix.
     */
    external fun getLoadedGameCode(): String

    // DSi SD card and slot 1
    fun setDsiSdCardImage(imagePath: String) = nativeSetDsiSdCardImage(imagePath)
    fun setSlot1Type(type: Slot1Type) = nativeSetSlot1Type(type.value)
    fun enableR4SdCard(sdCardDir: String) = nativeEnableR4SdCard(sdCardDir)
    fun setUpscalerMethod(method: String) = nativeSetUpscalerMethod(method)

    // Resolution scaling
    // scale: 1 = native (256×192), 2 = 512×384, 3 = 768×576, 4 = 1024×768
    fun setRenderScale(scale: Int) = nativeSetRenderScale(scale)

    // Backend switching
    fun setRenderBackend(backend: RenderBackend) = nativeSetRenderBackend(backend.value)

    // Backend framebuffer getters
    fun getFramebufferWidth(): Int = nativeGetFramebufferWidth()
    fun getFramebufferHeight(): Int = nativeGetFramebufferHeight()

    private external fun nativeConfigureWifi(
        hostIp: String?,
        gateway: String?,
        prefixLength: Int,
        primaryDns: String?,
        secondaryDns: String?,
        ssid: String?,
        psk: String?,
    )
    private external fun nativeDrainAudio(target: ShortArray): Int
    private external fun nativeEnableR4SdCard(sdCardDir: String)
    private external fun nativeExportSave(path: String): Boolean
    private external fun nativeFlushBackup()
    private external fun nativeGetBottomFrameBuffer(): ByteBuffer?
    private external fun nativeGetFramebufferHeight(): Int
    private external fun nativeGetFramebufferWidth(): Int
    private external fun nativeGetPublishedFrameHeight(screenIndex: Int): Int
    private external fun nativeGetPublishedFrameWidth(screenIndex: Int): Int
    private external fun nativeGetQueuedAudioSamples(): Int
    private external fun nativeGetTopFrameBuffer(): ByteBuffer?
    private external fun nativeImportSave(path: String): Boolean
    private external fun nativeInit(systemDir: String, saveDir: String): Boolean
    private external fun nativeLoadRom(romPath: String): Boolean
    private external fun nativeLockVideoBuffer(): Long
    private external fun nativePublishFrame(): Boolean
    private external fun nativeRunFrame(): Boolean
    private external fun nativeSetButtons(mask: Int)
    private external fun nativeSetDsiSdCardImage(imagePath: String)
    private external fun nativeSetRenderBackend(backend: Int)
    private external fun nativeSetRenderScale(scale: Int)
    private external fun nativeSetSlot1Type(type: Int)
    private external fun nativeSetTouch(x: Int, y: Int, pressed: Boolean)
    private external fun nativeSetUpscalerMethod(method: String)
    private external fun nativeSetWifiLogPath(path: String)
    private external fun nativeShutdown()
    private external fun nativeStartCeServer(port: Int)
    private external fun nativeStopCeServer()
    private external fun nativeUnlockVideoBuffer()

    companion object {
        // Runs when the class is initialized, so the library is loaded before any instance can
        // make an external call.
        init {
            System.loadLibrary("ndsbridge")
        }

        const val SCREEN_WIDTH = 256
        const val SCREEN_HEIGHT = 192
        // 256 × 192 × 2 = 98304 bytes, which is two bytes per pixel.
        const val FRAME_BUFFER_SIZE = SCREEN_WIDTH * SCREEN_HEIGHT * 2

        const val AUDIO_SAMPLE_RATE = 44100
        const val AUDIO_BUFFER_SIZE = 16384

        // Buttons
        const val BUTTON_RIGHT = 1 shl 0
        // Each button is one bit from 0 to 11, and setButtons takes their OR; for example,
        // BUTTON_A with BUTTON_START is 128 + 32 = 160, and 0 means no button is held.
        const val BUTTON_LEFT = 1 shl 1
        const val BUTTON_DOWN = 1 shl 2
        const val BUTTON_UP = 1 shl 3
        const val BUTTON_SELECT = 1 shl 4
        const val BUTTON_START = 1 shl 5
        const val BUTTON_B = 1 shl 6    // DS B button (right hand)
        const val BUTTON_A = 1 shl 7    // DS A button
        const val BUTTON_Y = 1 shl 8    // DS Y button (left hand)
        const val BUTTON_X = 1 shl 9    // DS X button
        const val BUTTON_L = 1 shl 10   // Shoulder L
        const val BUTTON_R = 1 shl 11   // Shoulder R

        // Holds only one listener; each set replaces the previous one, and null disables
        // notifications.
        @JvmStatic
        private var backupFlushListener: ((String) -> Unit)? = null

        @JvmStatic
        fun setBackupFlushListener(listener: ((String) -> Unit)?) {
            backupFlushListener = listener
        }

        @JvmStatic
        @Suppress("unused") // called from C++ via JNI
        fun onNativeBackupFlush(path: String) {
            // When no listener is set, the flush notification is dropped.
            backupFlushListener?.invoke(path)
        }

        @JvmStatic
        @Suppress("unused") // called from C++ via JNI
        fun onNativeSaveLoad(path: String): ByteArray? {
            // A missing file, an empty file and a read error all give null, so native code cannot
            // tell these cases apart.
            return try {
                val file = File(path)
                if (file.exists() && file.length() > 0) {
                    file.readBytes()
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            }
        }

        @JvmStatic
        @Suppress("unused") // called from C++ via JNI
        fun onNativeSaveFlush(path: String, data: ByteArray) {
            try {
                val file = File(path)
                // Parent directories are created first. The data goes to a temporary file that
                // then replaces the save, so a failed write leaves the previous save whole.
                file.parentFile?.mkdirs()
                val temp = File("$path.tmp")
                temp.writeBytes(data)
                // A failed rename becomes an IOException so the catch logs it; in that case the
                // temporary file stays on disk and the old save is untouched.
                if (!temp.renameTo(file)) throw IOException("cannot replace $path")
            } catch (e: Exception) {
                // Native code has no result to read, so a failed write is logged as an error.
                FileLogger.e("NativeNdsEmulator", "onNativeSaveFlush: save not written to $path", e)
            }
        }
    }
}
