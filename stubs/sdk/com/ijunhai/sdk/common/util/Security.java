/* Stand-in of the host framework (Chameleon channel framework) that loads GuoziChannelAPI; only the members GuoziChannelAPI uses. */
package com.ijunhai.sdk.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Security {
    private Security() {}

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String generateMD5String(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
