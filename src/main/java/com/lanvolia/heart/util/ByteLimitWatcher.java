/*
 * Wraps another TextWatcher and forwards every callback to it. On each insertion it trims the
 * inserted characters from their end until the text's UTF-8 size is below maxBytes, then writes
 * the trimmed text back into the EditText.
 */
package com.lanvolia.heart.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;

public class ByteLimitWatcher implements TextWatcher {

    private EditText editText;
    private TextWatcher delegate;
    private int maxBytes;

    public ByteLimitWatcher(EditText editText, TextWatcher delegate, int maxBytes) {
        this.editText = editText;
        this.delegate = delegate;
        // Zero or negative limits are stored as 0, which turns trimming off.
        this.maxBytes = maxBytes <= 0 ? 0 : maxBytes;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (delegate != null) {
            delegate.afterTextChanged(s);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (delegate != null) {
            delegate.beforeTextChanged(s, start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s != null) {
            if (count > 0) {
                try {
                    if (maxBytes > 0) {
                        // moved is how many inserted characters are kept; the loop tries count,
                        // then count-1, down to 0, and the strict < means the result must be at
                        // least one byte under maxBytes. Example: maxBytes 10, 8 ASCII characters,
                        // a 3-character paste at start 8: 11 and 10 bytes fail and 9 passes with
                        // moved 1, so the caret goes to 9.
                        int moved = count;
                        String newStr = "";
                        // drop inserted characters from the end until the text fits
                        do {
                            newStr = s.toString().substring(0, start + moved) + s.toString().substring(start + count);
                            if (newStr.getBytes("utf-8").length < maxBytes) {
                                break;
                            }
                        } while (moved-- > 0);
                        if (!newStr.equals(s.toString())) {
                            editText.setText(newStr);
                            editText.setSelection(start + Math.max(moved, 0));
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }

        // The delegate gets the original arguments even when the text was trimmed above.
        if (delegate != null) {
            delegate.onTextChanged(s, start, before, count);
        }
    }
}
