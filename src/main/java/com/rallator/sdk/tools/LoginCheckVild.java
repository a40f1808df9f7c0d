/*
 * Checks login form strings against anchored regular expressions. A null string never matches, and
 * an unknown type in checkValid returns false.
 */
package com.rallator.sdk.tools;

public class LoginCheckVild {

    /**
     * 8 用户名：3-18位字母数字或下划线；9 密码：6-20位字母数字
     */
    public static boolean checkValid(String string, int type) {
        switch (type) {
            case 8:
                return matches("^[A-Za-z0-9_]{3,18}$", string);
            case 9:
                return matches("^[A-Za-z0-9]{6,20}$", string);
            default:
                return false;
        }
    }

    /**
     * Accepts exactly 11 digits starting with 1, such as 13812345678.
     */
    public static boolean isMobileNO(String string) {
        return matches("^1\\d{10}$", string);
    }

    /**
     * Accepts verification codes of 4 to 6 digits only.
     */
    public static boolean isCheckNO(String string) {
        return matches("^\\d{4,6}$", string);
    }

    private static boolean matches(String regex, String string) {
        return string != null && string.matches(regex);
    }
}
