package branotia;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.EditText;

import java.util.Arrays;

public class PinDigitWatcher implements TextWatcher {
    public final EditText editText;
    public final EditText nextField;
    public final int maxLength;
    public final DigitListener listener;
    public final int index;
    public PinDigitWatcher(final int idx, final EditText editText, final EditText nextField,
                           final DigitListener listener) {
        this(idx, editText, nextField, 4, listener);
    }

    public PinDigitWatcher(final int idx, final EditText editText, final EditText nextField,
                    final int maxLength, final DigitListener listener) {
        this.index = idx;
        this.editText = editText;
        this.nextField = nextField;
        this.listener = listener;
        this.maxLength = maxLength;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText != null) {
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, s.length() == 0 ? 18 : 25);
            editText.setLetterSpacing(s.length() == 0 ? 0 : 1);
            if (nextField != null && editText.getText().length() == maxLength) {
                nextField.requestFocus();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (this.listener != null) {

            final char[] chars= new char[s.length()];
            s.getChars(0, s.length(), chars, 0);

            listener.onDigitsChanged(index, chars);

            Arrays.fill(chars, '\u0000');
        }
    }

    public interface DigitListener {
        void onDigitsChanged(int index, char[] pin);
    }
}
