/*
 * Works like AesUtil but with aes_key2, which HttpClient uses for requests whose callback is a
 * JsonCallback.
 */
package com.melrolor.group.net.crypto;

import com.melrolor.group.net.HttpClient;
import com.melrolor.group.util.CryptoUtil;

/**
 * CryptoUtil with the settings' aes_key2
 */
public class AesUtil2 {

    public static String encrypt(String text) {
        return CryptoUtil.encryptAes(HttpClient.API.getSetting("aes_key2"), text);
    }

    public static String decrypt(String hex) {
        return CryptoUtil.decryptAes(HttpClient.API.getSetting("aes_key2"), hex);
    }
}
