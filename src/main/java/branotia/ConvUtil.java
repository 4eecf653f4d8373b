package branotia;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ConvUtil {
    private static final String TAG = "ConvUtil";
    /**
     * Converts a byte array to a hexadecimal string
     *
     * @param a The byte array to convert to a hexadecimal string
     * @return byte[] as a hexadecimal string
     */
    public static String toHex(byte[] a) {
        if (a == null)
            return null;

        char[] digits = "0123456789ABCDEF".toCharArray();

        StringBuilder sb = new StringBuilder(2 * a.length);

        for (byte b : a)
        {
            sb.append(digits[(b & 0xF0) >> 4]).append(digits[b & 0x0F]);
        }

        return (sb.toString());
    }

    /**
     * Converts given String into BYTE Array.
     *
     * @param strMessage String to convert
     * @return Byte array containing given String
     */
    public static byte[] toBytes(String strMessage) {
        try {
            return strMessage.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, TAG + ".toBytes() — Exception: ", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Encode the given byte array to Base64
     *
     * @param input The byte array to encode
     * @return The given byte array as a Base64 String
     */
    public static String toBase64(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * Decode the given Base64 String to byte array
     *
     * @param input The Base64 String to decode
     * @return The given Base64 String as a byte array
     */
    public static byte[] fromBase64(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}
