package me.dorrera.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.dorrera.autoconnect.model.WifiNetwork;

/**
 * Password cipher of the table: AES/CBC/PKCS5Padding, keyed with the SHA-256 of the network's
 * BSSID (upper-cased, ':' replaced by '-'); the payload is the 16-byte IV followed by the
 * ciphertext.
 */
public final class CryptoHelper
{
    public static String decryptPayload(WifiNetwork network, byte[] payload) throws UnsupportedEncodingException, GeneralSecurityException
    {
        if (payload == null || payload.length <= 16)
            throw new GeneralSecurityException("Payload too short");
        byte[] key = MessageDigest.getInstance("SHA-256").digest(network.bssid.replace(':', '-').toUpperCase().getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(payload, 16)));
        return new String(cipher.doFinal(payload, 16, payload.length - 16), "UTF-8");
    }
}
