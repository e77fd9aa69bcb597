/*
 * Filters text entered into a TextView by dropping each character its CharTester rejects. filter
 * copies the allowed characters of the incoming range. If none was dropped it returns null so the
 * input stays as typed; otherwise it returns the reduced text, carrying spans over when the source
 * has them. The default tester rejects FORBIDDEN_CHARS, and a null tester accepts everything.
 */
package net.melretro.widgets

import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils

class DelegateInputFilter(
    private val charTester: CharTester? =
        ForbiddenCharArrayTester()
) : InputFilter {

    companion object {

        @JvmField
        val FORBIDDEN_CHARS = charArrayOf('"', '\\', '\b', '\n', '\r', '\t', '|')

        /**
         * Keeps only backslash and pipe from the default set, for passing to
         * ForbiddenCharArrayTester.
         */
        @JvmField
        val FORBIDDEN_LENIENT_CHARS = charArrayOf('\\', '|')
    }

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {

        val lSB = StringBuilder(end - start)
        var lIsValidChangeAll = true

        var lSourceChar: Char
        for (lIterator in start until end) {
            lSourceChar = source[lIterator]

            if (isCharAllowed(lSourceChar)) {
                lSB.append(lSourceChar)
            } else {
                lIsValidChangeAll = false
            }
        }

        // Per the InputFilter contract, null keeps the source unchanged; for input a|b the default
        // tester drops the pipe and ab is inserted instead.
        val lRet: CharSequence? = when {
            lIsValidChangeAll -> {
                null // accept original
            }
            source is Spanned -> {
                val lSS = SpannableString(lSB)
                // Spans in source from start to start plus the kept length are copied onto the
                // filtered text beginning at position 0.
                TextUtils.copySpansFrom(source, start, start + lSB.length, null, lSS, 0)
                lSS // return new, fit spans
            }
            else -> {
                lSB // return new
            }
        }

        return lRet
    }

    private fun isCharAllowed(c: Char): Boolean {
        return if (charTester == null) true else charTester.isCharAllowed(c)
    }

    interface CharTester {
        /**
         * Should tell to the client filter that char c is allowed
         *
         *
         *
         * @param c the char to be tested.
         * @return true if c is allowed, false otherwise.
         */
        fun isCharAllowed(c: Char): Boolean
    }

    class ForbiddenCharArrayTester(
        private val forbiddenChars: CharArray =
            FORBIDDEN_CHARS
    ) : CharTester {

        /**
         * Linear scan that stops at the first match; an empty array allows every character.
         */
        override fun isCharAllowed(c: Char): Boolean {
            var lIsAllowed = true

            searchForbidden@
            for (lChar in forbiddenChars) {
                if (c == lChar) {
                    lIsAllowed = false
                    break@searchForbidden
                }
            }

            return lIsAllowed
        }
    }
}
