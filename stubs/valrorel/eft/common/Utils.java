/*
 * Stand-in for the EPS host framework's string helpers (valrorel.eft.common.Utils).
 */
package valrorel.eft.common;

public final class Utils {

    private Utils() {
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** All but the last {@code keep} characters of s replaced by mask; null stays null. */
    public static String maskString(String s, char mask, int keep) {
        if (s == null) {
            return null;
        }
        int masked = Math.max(0, s.length() - Math.max(0, keep));
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < masked; i++) {
            sb.append(mask);
        }
        return sb.append(s, masked, s.length()).toString();
    }
}
