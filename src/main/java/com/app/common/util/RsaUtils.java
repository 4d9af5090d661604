/*
 * Encrypts and decrypts byte arrays with RSA and builds RSA keys from several encodings: decimal
 * modulus and exponent strings, PKCS#8 or X.509 encoded bytes, or strings first passed through
 * EncodeUtils.decode. The key builders produce the PublicKey and PrivateKey objects that encrypt
 * and decrypt take; those two default to PKCS#1 padding and return null on failure.
 * readPemFromAssets reads an asset file and drops its armour lines, leaving the body text.
 */
package com.app.common.util;

import com.calneno.common.util.EncodeUtils;
import com.calneno.common.util.AppContextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA加密/解密
 */
public final class RsaUtils {
    /**
     * With PKCS#1 padding the plaintext can be at most the key size in bytes minus 11, e.g. 245
     * bytes for a 2048-bit key; longer input makes doFinal throw, and encrypt returns null.
     */
    public static final String TRANSFORMATION_RSA = "RSA/ECB/PKCS1Padding";
    public static final String ALGORITHM_RSA = "RSA";

    /**
     * PKCS#1 padding, as encryptByPublicKey: both ends must use the same padding.
     */
    public static byte[] decryptByPrivateKey(byte[] data, PrivateKey privateKey) {
        return decrypt(data, privateKey, TRANSFORMATION_RSA);
    }

    /**
     * Any failure, including a mismatched key or corrupted ciphertext, returns null without
     * logging, whereas encrypt prints the stack trace.
     */
    public static byte[] decrypt(byte[] data, PrivateKey privateKey, String alg) {
        try {
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encryptByPublicKey(byte[] data, PublicKey publicKey) {
        return encrypt(data, publicKey, TRANSFORMATION_RSA);
    }

    public static byte[] encrypt(byte[] data, PublicKey publicKey, String alg) {
        try {
            Cipher cipher = Cipher.getInstance(alg);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static PrivateKey getPrivateKeyFromModulus(String modulus, String privateExponent)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // BigInteger(String) parses base 10, so anything but decimal digits throws
        // NumberFormatException, which reaches the caller unwrapped; the public-key builder below
        // behaves the same way.
        BigInteger bigIntModulus = new BigInteger(modulus);
        BigInteger bigIntPrivateExponent = new BigInteger(privateExponent);
        RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(bigIntModulus, bigIntPrivateExponent);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM_RSA);
        PrivateKey privateKey = factory.generatePrivate(rsaPrivateKeySpec);
        return privateKey;
    }

    public static PrivateKey getPrivateKeyFromPkcs8(byte[] pkcs8Key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8Key);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM_RSA);
        PrivateKey privateKey = factory.generatePrivate(keySpec);
        return privateKey;
    }

    public static PublicKey getPublicKeyFromModulus(String modulus, String publicExponent)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        BigInteger bigIntModulus = new BigInteger(modulus);
        BigInteger bigIntPublicExponent = new BigInteger(publicExponent);
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(bigIntModulus, bigIntPublicExponent);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM_RSA);
        PublicKey publicKey = factory.generatePublic(rsaPublicKeySpec);
        return publicKey;
    }

    public static PublicKey getPublicKeyFromX509(byte[] x509Key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeySpec keySpec = new X509EncodedKeySpec(x509Key);
        KeyFactory factory = KeyFactory.getInstance(ALGORITHM_RSA);
        PublicKey publicKey = factory.generatePublic(keySpec);
        return publicKey;
    }

    public static PrivateKey getPrivateKeyFromString(String privateKey) throws Exception {
        try {
            // Checked key failures are rewrapped in a plain Exception whose message names the
            // cause. A null decoded array makes PKCS8EncodedKeySpec throw NullPointerException,
            // which is reported as empty key data.
            return RsaUtils.getPrivateKeyFromPkcs8(EncodeUtils.decode(privateKey));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法", e);
        } catch (InvalidKeySpecException e) {
            throw new Exception("私钥非法", e);
        } catch (NullPointerException e) {
            throw new Exception("私钥数据为空", e);
        }
    }

    public static PublicKey getPublicKeyFromString(String publicKey) throws Exception {
        try {
            // Uses the same wrapping as getPrivateKeyFromString, with X.509 decoding for public
            // keys.
            return RsaUtils.getPublicKeyFromX509(EncodeUtils.decode(publicKey));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception("无此算法", e);
        } catch (InvalidKeySpecException e) {
            throw new Exception("公钥非法", e);
        } catch (NullPointerException e) {
            throw new Exception("公钥数据为空", e);
        }
    }

    public static String readPemFromAssets(String fileName) throws IOException {
        InputStream inputStream = AppContextHolder.getContext().getAssets().open(fileName);
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            // Skips armour lines that start with '-', such as the BEGIN and END markers, and empty
            // lines.
            if (line.isEmpty() || line.charAt(0) == '-') {
                continue;
            } else {
                builder.append(line).append('\n');
            }
        }
        // Drops the newline appended after the last body line, so the lines BEGIN marker, AAA,
        // BBB, END marker give AAA and BBB joined by a single newline.
        int index = builder.lastIndexOf("\n");
        if (index == builder.length() - 1) {
            builder.deleteCharAt(index);
        }
        return builder.toString();
    }
}
