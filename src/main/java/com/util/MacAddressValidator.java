package com.util;

import java.util.regex.Pattern;

/** 判断设备 id 是否可用：无效的 MAC 地址或格式不对的字符串都不能当 id。 */
public abstract class MacAddressValidator {

    private static final Pattern MAC = Pattern.compile("[0-9A-Fa-f]{2}([:-])[0-9A-Fa-f]{2}(\\1[0-9A-Fa-f]{2}){4}");

    private static final Pattern ID = Pattern.compile("[A-Za-z0-9:_-]{8,64}");

    /**
     * 形如 MAC 的字符串若全零、广播 (ff:ff:ff:ff:ff:ff) 或组播 (首字节最低位为 1) 则无效；
     * 广播地址的首字节也是奇数，所以组播判断已包含它。不像 MAC 的字符串返回 false。
     */
    public static boolean isInvalidMac(String str) {
        if (str == null || !MAC.matcher(str).matches()) {
            return false;
        }
        String[] octets = str.split("[:-]");
        int first = Integer.parseInt(octets[0], 16);
        boolean allZero = true;
        for (String octet : octets) {
            allZero &= Integer.parseInt(octet, 16) == 0;
        }
        return allZero || (first & 1) != 0;
    }

    /** 含字母、数字、':'、'-'、'_' 以外的字符，或长度不在 8..64 之间。 */
    public static boolean isInvalidFormat(String str) {
        return str == null || !ID.matcher(str).matches();
    }
}
