/*
 * Static string helpers for counting substring matches and testing for null or empty.
 */
package com.jalnoza.uniplugin_usb.usb.utils;

public class StringUtil {
    /**
     * 计算含有某字符串的个数
     * @param string
     *                 计算的字符串
     * @param objStr
     *                 计算的目标字符串
     * @return 出现的次数
     */
    public static int countString(String string,String objStr){
        int count = 0;
        while(string.indexOf(objStr)!=-1){
            // Skipping one character past each match start counts overlapping hits: "aaa" with
            // "aa" gives 2, at positions 0 and 1.
            int end = string.indexOf(objStr)+1;
            string=string.substring(end, string.length());
            count++;
        }
        return count;
    }

    /**
     * 空字符串、null字符串，都判为空字符串
     */
    public static boolean isEmpty(CharSequence str) {
        return null == str || str.length() == 0;
    }
}
