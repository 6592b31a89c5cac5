package app.device.agent;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import app.dashboard2.AppComponents;

public class RsaKeyHelper {
    public static class MissingPrivateKeyException extends Exception {
        public MissingPrivateKeyException() {
            super("Private key is missing!");
        }
    }

    /**
     * Each call replaces the stored private key, so text encrypted for an earlier public key can
     * no longer be decrypted. Both keys are Base64 without newlines: the private key as PKCS#8,
     * the returned public key as X.509. If RSA is unavailable, nothing is stored and null is
     * returned.
     */
    public static String generateAndStoreKeys() {
        String publicKeyStringBase64 = null;
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair kp = kpg.generateKeyPair();
            PrivateKey privateKey = kp.getPrivate();
            PublicKey publicKey = kp.getPublic();

            publicKeyStringBase64 = new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT)).replace("\n", "");
            AppComponents.preferences.edit()
                    .putString("privatekey", new String(Base64.encode(privateKey.getEncoded(), Base64.DEFAULT)).replace("\n", ""))
                    .apply();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return publicKeyStringBase64;
    }

    /**
     * Throws when no key is stored, but returns null when the stored bytes do not parse as a
     * PKCS#8 RSA key.
     */
    public static PrivateKey loadPrivateKey() throws MissingPrivateKeyException {
        String privateKeyStringBase64 = AppComponents.preferences.getString("privatekey", null);
        if (privateKeyStringBase64 == null)
            throw new MissingPrivateKeyException();
        byte[] privateKeyBytes = Base64.decode(privateKeyStringBase64, Base64.DEFAULT);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The sender must use OAEP with SHA-256 for both the digest and MGF1, and the default empty
     * label. Any cipher failure returns null. Plain text bytes are decoded with the platform
     * default charset.
     */
    public static String decrypt(String cipherTextBase64) throws MissingPrivateKeyException {
        PrivateKey privateKey = loadPrivateKey();

        Cipher RSA_OAEP_cipher;
        try {
            RSA_OAEP_cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        if (RSA_OAEP_cipher != null) {
            try {
                RSA_OAEP_cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
            } catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        byte[] plainText = null;
        try {
            plainText = RSA_OAEP_cipher.doFinal(Base64.decode(cipherTextBase64, Base64.DEFAULT));
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
        return new String(plainText);
    }
}
