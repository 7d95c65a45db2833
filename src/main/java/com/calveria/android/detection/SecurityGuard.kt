/*
 * Runs device and environment checks through a NativeUtils instance and reports each outcome as a
 * string built by one of three small decoders. detectThreats and checkJiagu query native detector
 * flags only after confirming the native library is loaded, return the string for the first flag
 * that is true, and fall back to a default string when the library is absent or a call throws.
 * inspect and probeSystem run ContextProbe and ContextScan as the suspend block in the caller's
 * coroutine context and return a flag paired with text. digest hashes bytes and hex-encodes the
 * result through ContextUtils. Each decoder keeps its keys in a private seed array and rebuilds
 * them on every call by XOR with fixed constants.
 */
package com.calveria.android.detection

import android.content.Context
import android.util.Pair
import com.calveria.android.internal.ContextUtils
import com.calveria.android.internal.NativeUtils
import com.calveria.android.logging.Logger
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

class SecurityGuard {

    companion object {
        private val guardSeeds = longArrayOf(
            860050935L,
            1368125658L,
            944479139L,
            157609002L,
            16789647L,
            1688915072L,
            648392465L,
            1824557037L
        )
        private val guardCheck = guardSeeds[0].toInt() xor 0x78efadfd

        /**
         * decode reads only entries 3 through 9, and every read is XORed with a constant, so the
         * stored numbers are never used as they stand.
         */
        private val seeds = longArrayOf(
            -1067041338L,
            437796108L,
            1724102754L,
            1549415258L,
            1941365386L,
            626628964L,
            1303228594L,
            609337305L,
            437708558L,
            1350080821L
        )
        /**
         * Computed once when the companion initialises and read only by the loop condition in
         * decode.
         */
        private val checkValue = seeds[9].toInt() xor 0x17448901

        /**
         * withContext with the current coroutineContext keeps the caller's dispatcher. The checks
         * run in a fixed order, Gbox then Chaos then virtual camera, and the first true flag
         * decides the result. If no flag is true, the string at the last return inside the if is
         * used.
         */
        suspend fun detectThreats(nativeUtils: NativeUtils): String = withContext(coroutineContext) {
            try {
                if (NativeUtils.isLibraryLoaded()) {
                    if (nativeUtils.isGboxDetected()) return@withContext EmulatorCheck.decode("")

                    if (nativeUtils.isChaosDetected())
                        return@withContext EmulatorCheck.decode(
                            ""
                        )

                    if (nativeUtils.isVirtualCameraAppDetected()) return@withContext EmulatorCheck.decode(
                        ""
                    )

                    return@withContext EmulatorCheck.decode("")
                }
            } catch (e: Throwable) {
                // failures fall through to the default result
            }
            return@withContext EmulatorCheck.decode("")
        }

        suspend fun inspect(nativeUtils: NativeUtils, context: Context): Pair<Boolean, String> = withContext(
            coroutineContext,
            ContextProbe(context, nativeUtils)
        )

        /**
         * Unlike detectThreats, a failure here is logged through the default Logger before the
         * fallback string is returned.
         */
        suspend fun checkJiagu(nativeUtils: NativeUtils): String = withContext(coroutineContext) {
            try {
                if (NativeUtils.isLibraryLoaded()) {
                    if (nativeUtils.isJiaguDetected()) return@withContext JiaguCheck.decode("")

                    return@withContext JiaguCheck.decode("")
                }
            } catch (e: Throwable) {
                Logger.getInstance().log(e)
            }
            return@withContext JiaguCheck.decode("")
        }

        /**
         * The algorithm name comes from decode. Any failure, such as an unknown algorithm, is
         * logged under tag and replaced by a decoded fallback string instead of being thrown.
         */
        fun digest(bytes: ByteArray, tag: String): String {
            try {
                val md = MessageDigest.getInstance(decode(""))
                md.update(bytes)
                return ContextUtils.toHex(md.digest())
            } catch (e: Throwable) {
                Logger.getInstance(tag).log(e)
                return decode("")
            }
        }

        suspend fun probeSystem(context: Context): Pair<Boolean, String> = withContext(
            coroutineContext,
            ContextScan(context)
        )

        // Decodes an obfuscated string literal using a 16-bit shift register keystream.
        fun decode(s: String): String {
            var state = seeds[4].toInt() xor 0x73b615e1
            val decoded = StringBuilder()
            var index = seeds[5].toInt() xor 0x25599964
            while (index < s.length) {
                val step = seeds[3].toInt() xor 0x5c5a335b
                val feedback = ((state shr (seeds[5].toInt() xor 0x25599964)) xor
                        (state shr (seeds[6].toInt() xor 0x4dadb0b0)) xor
                        (state shr (0x2451bfda xor seeds[7].toInt())) xor
                        (state shr 5)) and step
                // The new state is the old state shifted right by step, with the masked feedback
                // placed at a fixed bit. Taking toChar().code keeps state within 0 to 65535,
                // because a Char holds 16 bits.
                state = ((state shr step) or
                        (feedback.toChar().code shl (seeds[8].toInt() xor 0x1a16e701))).toChar().code
                val c = s[index].code
                val sum = c + state
                val shifted = step + sum
                val mixed = c.inv() or state.inv()
                // The expression simplifies to c + state + 2*step + 2*(c.inv() or state.inv()),
                // and toChar wraps the result to 16 bits.
                decoded.append((shifted + mixed - (sum - (step + sum + mixed))).toChar())
                do {
                    val next = step + index
                    val twice = step + index + step
                    val notIndex = index.inv()
                    val carry = next - (twice + (step.inv() or notIndex))
                    // Substituting carry gives index + step, so each pass moves index forward by
                    // exactly step. The loop condition uses only fixed values, so it gives the
                    // same answer on every pass.
                    index = index + step + step + (step.inv() or notIndex) + carry
                } while ((checkValue + step) % (seeds[6].toInt() xor 0x4dadb0b0) == 0)
            }
            return decoded.toString()
        }
    }

    private object EmulatorCheck {
        private val seeds = longArrayOf(
            516883917L,
            111050050L,
            1317510795L,
            2005471373L,
            49599255L,
            791019122L,
            1290066296L,
            57241873L
        )
        private val checkValue = seeds[7].toInt() xor 0x24cd20bb

        fun decode(s: String): String {
            val decoded = StringBuilder()
            var index = seeds[1].toInt() xor 0x69e7d42
            while (index < s.length) {
                val c = s[index].code
                val base = seeds[2].toInt() xor 0x4e8704eb
                val step = seeds[3].toInt() xor 0x7789108c
                val sum = base + c + step
                val notChar = c.inv()
                // The expression simplifies to base + c + 2*step + 2*(base.inv() or notChar).
                val mixed = sum + (base.inv() or notChar) - (base + c - (c + base + step + (base.inv() or notChar)))
                // XOR with index modulo a constant makes the output depend on the character's
                // position as well as its value.
                decoded.append(((index % (0x2f42ce8 xor seeds[4].toInt())) xor mixed).toChar())
                do {
                    val next = step + index
                    val twice = step + index + step
                    val notIndex = index.inv()
                    val carry = next - (twice + (step.inv() or notIndex))
                    // As in the companion's decode, this reduces to index + step, and the loop
                    // condition depends only on constants.
                    index = index + step + step + (step.inv() or notIndex) + carry
                    val factor = 0x2f25fe75 xor seeds[5].toInt()
                    val offset = (seeds[6].toInt() xor 0x4ce4d93a) + checkValue
                } while (factor * (offset * offset) - step - checkValue == 0)
            }
            return decoded.toString()
        }
    }

    private object JiaguCheck {
        private val seeds = longArrayOf(
            1505660890L,
            1329580225L,
            1177526671L,
            426822506L,
            478035467L,
            1685584192L,
            70520905L,
            561114831L
        )
        /**
         * Declared as var and overwritten inside decode, so this value is state kept on the object
         * and shared by every call.
         */
        private var checkValue = seeds[7].toInt() xor 0x56d89a4d

        fun decode(s: String): String {
            val decoded = StringBuilder()
            var index = seeds[1].toInt() xor 0x4f3fc8c1
            while (index < s.length) {
                val c = s[index].code
                val base = seeds[2].toInt() xor 0x462f16fb
                val step = seeds[3].toInt() xor 0x1970cb6b
                val sum = base + c + step
                val notChar = c.inv()
                // Same arithmetic as EmulatorCheck.decode, base + c + 2*step + 2*(base.inv() or
                // notChar), but without the XOR by position.
                decoded.append((sum + (base.inv() or notChar) - (base + c - (c + base + step + (base.inv() or notChar)))).toChar())
                do {
                    val next = step + index
                    val twice = step + index + step
                    val notIndex = index.inv()
                    val carry = next - (twice + (step.inv() or notIndex))
                    index = index + step + step + (step.inv() or notIndex) + carry
                    val factor = 0x1c7e3e35 xor seeds[4].toInt()
                    // Writes the shared checkValue on every pass, although the loop condition
                    // reads factor directly and does not read checkValue.
                    checkValue = factor
                } while ((factor * factor + factor + (seeds[5].toInt() xor 0x6477f947)) % (seeds[6].toInt() xor 0x4341018) == 0)
            }
            return decoded.toString()
        }
    }
}
