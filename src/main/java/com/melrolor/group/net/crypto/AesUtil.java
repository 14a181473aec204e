/*
 * Encrypts and decrypts text with the settings' aes_key through CryptoUtil. The key is read on
 * each call, so both methods need a readable settings file.
 */
package com.melrolor.group.net.crypto;

import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.CryptoUtil;

/**
 * CryptoUtil with the settings' aes_key
 */
public class AesUtil {

    public static String encrypt(String text) {
        return CryptoUtil.encryptAes(HttpClient.API.getSetting("aes_key"), text);
    }

    public static String decrypt(String hex) {
        return CryptoUtil.decryptAes(HttpClient.API.getSetting("aes_key"), hex);
    }
}
