/*
 * Fills a Detector's result fields in two stages. When the native library reports itself loaded,
 * it copies the native check results; otherwise it logs a warning. It then runs the path and
 * binary probes, and runs the hook scan only when isHookLoaded is false. Each stage catches its
 * own exceptions, so a failed native read is logged and the probes still run.
 */
package com.calveria.android.root

import com.calveria.android.internal.NativeUtils
import com.calveria.android.logging.Logger

class RootCheckTask (private val detector: Detector) {
    suspend fun execute() {
        // Native checks (the Xposed check with a catch of its own)
        if (NativeUtils.isLibraryLoaded()) {
            // A failure here skips the Xposed check but the probes below still run
            run nativeChecks@{
                // Properties are read one at a time, so an exception partway through leaves the
                // earlier fields updated. The later fields, and foundXposed, keep their previous
                // values.
                try {
                    detector.detectedDevKeys = detector.nativeChecks.isDetectedDevKeys
                    detector.detectedTestKeys = detector.nativeChecks.isDetectedTestKeys
                    detector.notFoundReleaseKeys = detector.nativeChecks.isNotFoundReleaseKeys
                    detector.foundDangerousProps = detector.nativeChecks.isFoundDangerousProps
                    detector.permissiveSelinux = detector.nativeChecks.isPermissiveSelinux
                    detector.suExists = detector.nativeChecks.isSuExists
                    detector.accessedSuperuserApk = detector.nativeChecks.isAccessedSuperuserApk
                    detector.foundSuBinary = detector.nativeChecks.isFoundSuBinary
                    detector.foundBusyboxBinary =
                        detector.nativeChecks.isFoundBusyboxBinary
                    detector.foundResetprop = detector.nativeChecks.isFoundResetprop
                    detector.foundWrongPathPermission =
                        detector.nativeChecks.isFoundWrongPathPermission
                    detector.foundZygote = detector.nativeChecks.isFoundZygote
                } catch (e: Exception) {
                    Logger.getInstance().error(e)
                    return@nativeChecks
                }
                // foundXposed is read in its own try, so a failure here is dropped silently and
                // the twelve flags already copied are kept.
                try {
                    detector.foundXposed = detector.nativeChecks.isFoundXposed
                } catch (e: Exception) {

                }
            }
        } else {
            Logger.getInstance().warn(
                decodeString("")
            )
        }

        // ── Detection probes ──
        try {
            // If either probe throws, the rest of this block is skipped and nothing is logged.
            detector.pathProbe = detector.probePaths()
            detector.binaryProbe = detector.probeBinaries()
            // The hook scan replaces any foundXposed value taken from the native checks.
            if (!detector.isHookLoaded) {
                detector.foundXposed = detector.scanHooks()
            }
        } catch (e: Exception) {}
    }

    companion object {

        private fun decodeString(input: String): String {
            var seed = 0x6423
            val sb = StringBuilder()

            var i = 0
            while (i < input.length) {
                // update seed (16-bit LFSR, taps 0, 2, 3, 5)
                val key = (seed
                        xor (seed shr 2)
                        xor (seed shr 3)
                        xor (seed shr 5)
                        ) and 1

                // The seed shifts right one bit and takes the computed bit into bit 15. From
                // 0x6423, the tapped bits are 1, 0, 0 and 1, so the key is 0 and the seed becomes
                // 0x3211.
                seed = ((seed shr 1) or (key shl 15)) and 0xFFFF

                // Each character is XORed with the full 16-bit seed, not only the key bit. The
                // sequence depends only on position, so applying the routine twice restores the
                // input.
                sb.append((input[i].code xor seed).toChar())
                i += 1
            }
            return sb.toString()
        }
    }
}
