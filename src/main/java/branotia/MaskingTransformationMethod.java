/*
 * Shows a password field as filled circles while the real text stays unchanged: getTransformation
 * wraps the source in MaskedCharSequence, which takes its length from the source but returns the
 * circle for every character.
 */
package branotia;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class MaskingTransformationMethod extends PasswordTransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedCharSequence(source);
    }

    public static class MaskedCharSequence implements CharSequence {

        public final CharSequence source;

        public MaskedCharSequence(CharSequence source) {
            this.source = source;
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public char charAt(int index) {
            // The index is not checked against length, so any index returns the circle.
            return '\u25cf';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Slicing the source keeps the slice's length right, and wrapping it keeps the slice
            // masked.
            return new MaskedCharSequence(source.subSequence(start, end));
        }
    }
}
