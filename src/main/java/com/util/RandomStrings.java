/*
 * Builds random strings from SecureRandom, drawing each character uniformly from the 62 letters
 * and digits in ALPHABET.
 */
package com.util;

import java.security.SecureRandom;

public abstract class RandomStrings {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** 由字母和数字组成的随机字符串。 */
    public static String generate(int length) {
        // A length of 0 gives an empty string, and a negative length makes the StringBuilder
        // constructor throw.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return builder.toString();
    }
}
