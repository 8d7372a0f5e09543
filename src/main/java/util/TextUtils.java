package util;

public class TextUtils {

    /**
     * Prepends pad until the text is at least length characters long: ("7", 3, "0") gives "007".
     */
    public static String leftPad(String text, int length, String pad) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() < length) {
            padded.insert(0, pad);
        }
        return padded.toString();
    }
}
