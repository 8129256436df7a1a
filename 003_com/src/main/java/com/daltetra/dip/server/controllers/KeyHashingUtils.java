package com.daltetra.dip.server.controllers;

import org.apache.commons.codec.digest.DigestUtils;

public class KeyHashingUtils {
    // Warning changing this salt is likely to invalidate stored secret
    public final static String KEY_HASH_SALT = "1b878c30d8093055ff4a9c1f40d92fde";

    public static String hashKey(String key) {
        return DigestUtils.md5Hex(key + KEY_HASH_SALT);
    }
}
