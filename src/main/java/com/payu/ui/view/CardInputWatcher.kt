/*
 * Formats card-number and expiry input in an EditText as the user types, and reports each result
 * to CardDetailsFragment.onInputChanged. afterTextChanged takes one of two paths, chosen by the
 * field's id. Number fields are regrouped with the separator and the cursor is moved back beside
 * the digit being edited. The expiry field gets a slash after a valid month. Each path detaches
 * this watcher while it rewrites the text and attaches it again afterwards, so the rewrite does
 * not start the watcher again.
 */
package com.payu.ui.view

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import com.payu.ui.R
import com.payu.ui.model.utils.Utils
import com.payu.ui.view.fragments.CardDetailsFragment
import java.util.regex.Pattern

class CardInputWatcher(
    var editText: EditText?,
    var groupSize: Int,
    var separator: Char,
    var listener: CardDetailsFragment?
) : TextWatcher {

    /**
     * Matches digit strings that start with 34 or 37.
     */
    val AMEX_PATTERN = "^3[47][\\d]+"

    /**
     * Length of the text just before the edit, saved by beforeTextChanged; the expiry path
     * compares it with the new length to detect a deletion.
     */
    var beforeChangeLength: Int = 0
    /**
     * Formatted length after the previous pass. Comparing the new length with it tells whether the
     * number grew or shrank, which decides the cursor shift.
     */
    var lastFormattedLength: Int = 0

    /**
     * Only updated for et_add_card; on other fields it keeps its last value, false at first.
     */
    var isAmex = false

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        beforeChangeLength = s?.length ?: 0
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (editText?.id != R.id.etExpiry) {
            if (s.isNotEmpty()) {
                if (separator != Character.MIN_VALUE) {
                    if (editText?.id == R.id.et_add_card) {
                        val pattern = Pattern.compile(AMEX_PATTERN)
                        // Whitespace is stripped before matching, so earlier separators do not
                        // block the prefix match.
                        val matcher = pattern.matcher(s.toString().replace("\\s".toRegex(), ""))
                        isAmex = matcher.find()
                    }

                    val formattedNumber = formatWithSeparator(s.toString().replace("\\s".toRegex(), ""))

                    // Read before setText, so this is the cursor position in the unformatted text
                    // the user just edited.
                    var selectionPosition: Int? = editText?.selectionStart
                    editText?.removeTextChangedListener(this)
                    editText?.setText(formattedNumber)

                    val formattedStringLength: Int = formattedNumber.length

                    if (selectionPosition != formattedStringLength && formattedStringLength > 0) {
                        if (isAmex) {
                            // In Amex layout 4-6-5, positions 5 and 12 fall just after a
                            // separator.
                            if (selectionPosition == 5 || selectionPosition == 12) {
                                if (formattedStringLength > lastFormattedLength) {
                                    selectionPosition = selectionPosition?.plus(1)
                                } else if (formattedStringLength < lastFormattedLength) {
                                    selectionPosition = selectionPosition?.minus(1)
                                }
                            } else if (selectionPosition == 15) {
                                // Position 15 jumps straight to the end of the text.
                                selectionPosition = formattedStringLength
                            }
                        } else {
                            // With groupSize 5, positions 5 and 10 follow a separator. Typing
                            // there moves the cursor forward one place, past the separator;
                            // deleting there moves it back one place.
                            if (selectionPosition!! > 0 && selectionPosition % groupSize == 0) {
                                if (formattedStringLength > lastFormattedLength) {
                                    selectionPosition = selectionPosition?.plus(1)
                                } else if (formattedStringLength < lastFormattedLength) {
                                    selectionPosition = selectionPosition?.minus(1)
                                }
                            }
                        }
                        selectionPosition?.let { editText?.setSelection(it) }
                    } else {
                        // Also reached when the cursor already sat at the end of the new text.
                        editText?.let { it.setSelection(it.text.length) }
                    }
                    editText?.addTextChangedListener(this)
                    lastFormattedLength = formattedStringLength
                    listener?.onInputChanged(formattedNumber, editText?.id)
                } else {
                    listener?.onInputChanged(s.toString(), editText?.id)
                }
            } else {
                // Reset so the first digit typed after clearing counts as growth.
                lastFormattedLength = 0
                listener?.onInputChanged(s.toString(), editText?.id)
            }
        } else {
            editText?.removeTextChangedListener(this)
            // Deletion path: a slash the user erased is put back if a valid month remains.
            if (beforeChangeLength > 0 && beforeChangeLength > s.length) {
                formatExpiryOnInput(s)
            } else if (s.length == 5) {
                if (!isValidMonth(s.subSequence(0, 2).toString())) {
                    // Drops an invalid two-character month from a full-length entry.
                    s.replace(0, 2, "")
                }
            } else if (s.length == 3) {
                if (isValidMonth(s.subSequence(0, 2).toString())) {

                    // Third character typed after a valid month, e.g. "123" becomes "12/3".
                    val expiry = formatExpiry(s.toString())
                    editText?.setText(expiry)
                    editText?.setSelection(expiry.length)
                } else {
                    editText?.text?.clear()
                }
            } else if (s.length < 3 && !isValidMonth(s.toString())) {
                editText?.text?.clear()
            }

            listener?.onInputChanged(editText?.text.toString(), editText?.id)
            editText?.addTextChangedListener(this)
        }
    }

    fun formatWithSeparator(number: CharSequence): String {
        if (TextUtils.isEmpty(number) || number.toString().equals(separator.toString(), ignoreCase = true)) {
            return ""
        }

        var cur = 1
        val builder = StringBuilder()

        // Amex numbers are grouped 4-6-5, all others in fixed-size groups
        number.forEach {
            builder.append(it)
            // groupSize counts the separator, so 5 yields groups of four: "12345678" becomes "1234
            // 5678". Amex: "341234567890123" becomes "3412 345678 90123".
            if ((isAmex && (cur == 4 || cur == 10)) || (!isAmex && cur % (groupSize - 1) == 0)
            ) {
                // No trailing separator after the final character.
                if (cur != number.length) builder.append(separator)
            }
            cur++
        }

        return builder.toString()
    }

    fun isValidMonth(value: String): Boolean {
        // A single digit is accepted only as 0 or 1, the possible first digits of a two-digit
        // month. Both branches require Utils.isValidNumberFormat to accept the value.
        return if (Utils.isValidNumberFormat(value) && value.length == 1) {
            value.toInt() < 2
        } else {
            Utils.isValidNumberFormat(value) && value.length == 2 && value.toInt() in 1..12
        }
    }

    /**
     * Inserts "/" before the third character, e.g. "0526" gives "05/26"; shorter input is returned
     * unchanged.
     */
    fun formatExpiry(source: String): String {
        val builder = StringBuilder()

        source.forEachIndexed { index, char ->
            if (index == 2) {
                builder.append("/")
            }
            builder.append(char)
        }

        return builder.toString()
    }

    fun formatExpiryOnInput(s: Editable) {
        // Acts only when no slash remains and more than two characters are left.
        if (s.indexOf("/", 0, true) == -1 && s.length > 2) {
            if (isValidMonth(s.subSequence(0, 2).toString())) {
                val expiry = formatExpiry(s.toString())
                editText?.setText(expiry)
                editText?.setSelection(expiry.length)
            } else {
                editText?.text?.clear()
            }
        }
    }
}
