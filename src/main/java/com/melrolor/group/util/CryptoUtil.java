/*
 * AES-CBC helpers driven by a passphrase: the key bytes come from the md5 string of skey,
 * lengthened by padString, and ciphertext travels as uppercase hex. encryptAes and decryptAes
 * print and return null instead of throwing on any failure.
 */
package com.melrolor.group.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    public static String encryptAes(String skey, String text) {
        try {
            return bytesToHex(encryptBytes(padString(HashUtil.md5(skey), 16, "").getBytes(), text.getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Accepts the hex produced by encryptAes; a wrong key, bad padding or a non-hex pair makes the
     * call return null.
     */
    public static String decryptAes(String skey, String hex) {
        try {
            return new String(decryptBytes(padString(HashUtil.md5(skey), 16, "").getBytes(), hexToBytes(hex)), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Appends padString until the result is at least length characters; it never shortens, so a
     * string already 16 or longer comes back unchanged.
     */
    private static String padString(String originalString, int length, String padString) {
        int strLen = originalString.length();
        if (strLen < length) {
            for (; strLen < length; strLen = originalString.length()) {
                StringBuffer buffer = new StringBuffer();
                buffer.append(originalString).append(padString);
                originalString = buffer.toString();
            }
        }
        return originalString;
    }

    private static byte[] encryptBytes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV is a new block-sized array of zero bytes on both sides, so decryptBytes reverses
        // encryptBytes for the same key.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(data);
    }

    private static byte[] decryptBytes(byte[] key, byte[] data) throws InvalidKeyException, NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        return cipher.doFinal(data);
    }

    /**
     * Reads two hex digits per byte: "FF" gives 255, stored as byte -1. With an odd length the
     * last digit is ignored; a non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        int i = hex.length() / 2;
        byte[] bytes = new byte[i];
        for (int j = 0; ; j++) {
            if (j >= i)
                return bytes;
            bytes[j] = Integer.valueOf(hex.substring(j * 2, j * 2 + 2), 16).byteValue();
        }
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuffer buffer = new StringBuffer(2 * bytes.length);
        for (int i = 0; ; i++) {
            if (i >= bytes.length)
                return buffer.toString();
            appendHexByte(buffer, bytes[i]);
        }
    }

    private static void appendHexByte(StringBuffer buffer, byte value) {
        // The high nibble comes from shifting the signed byte, and masking with 0xF drops the sign
        // bits, so byte -1 gives 'F','F' and 0x3C gives '3','C'.
        buffer.append("0123456789ABCDEF".charAt(0xF & value >> 4));
        buffer.append("0123456789ABCDEF".charAt(0xF & value));
    }
}
