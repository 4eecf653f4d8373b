package branotia;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.core.util.Pair;

import com.drabedor.android.twofa.ViewIds;

/**
 * Helpers for the PIN and OTP fields of the screens.
 */
public class PinInputHelper {

    // masked numeric input; the length comes from the layout (the OTP field takes 6, PIN fields 4)
    public static void setSecureInput(EditText... fields) {
        for (EditText field : fields) {
            if (field != null) {
                field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                field.setTransformationMethod(new MaskingTransformationMethod());
            }
        }
    }

    public static void setViewsEnabled(boolean enabled, View... views) {
        for (View view : views) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    public static void setDrawableEnd(EditText field, Drawable drawable) {
        if (field != null) {
            field.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    public static void setPinListeners(boolean add, TextWatcher[] watchers, EditText[] fields, View.OnKeyListener keyListener) {
        if (watchers == null || fields == null) {
            return;
        }
        for (int i = 0; i < fields.length; i++) {
            fields[i].removeTextChangedListener(watchers[i]);
            if (add) {
                fields[i].addTextChangedListener(watchers[i]);
            }
            fields[i].setOnKeyListener(add ? keyListener : null);
        }
    }

    public static void clearPinFrom(EditText[] fields, int from) {
        for (int i = from; fields != null && i < fields.length; i++) {
            fields[i].setText("");
        }
    }

    // delete in an empty digit field goes back to the previous one
    public static boolean handlePinKey(EditText[] fields, View view) {
        for (int i = 1; fields != null && i < fields.length; i++) {
            if (fields[i] == view && fields[i].getText().length() == 0) {
                fields[i - 1].setText("");
                fields[i - 1].requestFocus();
                return true;
            }
        }
        return false;
    }

    // the four single-digit fields etPin1..etPin4: each digit goes to the callback (index 1..4), focus moves on
    public static Pair<EditText[], TextWatcher[]> setupPinFields(View root, final PinInputCallback callback) {
        final EditText[] fields = new EditText[]{root.findViewById(ViewIds.etPin1), root.findViewById(ViewIds.etPin2),
                root.findViewById(ViewIds.etPin3), root.findViewById(ViewIds.etPin4)};
        setSecureInput(fields);
        TextWatcher[] watchers = new TextWatcher[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final int index = i;
            watchers[i] = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    char c = s.length() == 0 ? '\0' : s.charAt(0);
                    callback.onPinChanged(index + 1, c, index == fields.length - 1);
                    if (c != '\0' && index < fields.length - 1) {
                        fields[index + 1].requestFocus();
                    }
                }
            };
            fields[i].addTextChangedListener(watchers[i]);
        }
        return new Pair<>(fields, watchers);
    }
}
