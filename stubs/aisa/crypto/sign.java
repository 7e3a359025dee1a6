package aisa.crypto;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Stand-in for the crypto token's library (a device that cannot be had here). Init makes an RSA
 * key pair and an AES key; SignCMS really signs with SHA256withRSA and CryptDecrypt really
 * encrypts (mode 0) and decrypts (mode 1) with AES. Each call answers as the token does: a status
 * code first ("0" is success), then the bytes as hex. The certificate serial comes from the system
 * property aisa.crypto.serial; its default is the one the document service stand-in knows.
 *
 * A signature ("CMS") is laid out as: key length (4 bytes), the X.509 public key, data length
 * (4 bytes), the signed data, the RSA signature. The service stand-in verifies it that way.
 */
public class sign {

    public static final String SERIAL_PROPERTY = "aisa.crypto.serial";
    public static final String DEFAULT_SERIAL = "7C0001A2B3";
    private static final String READER = "stand-in reader";

    private KeyPair keys;
    private SecretKey secret;

    public static sign Instance() {
        return new sign();
    }

    public String[] Init() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        secret = aes.generateKey();
        String serial = System.getProperty(SERIAL_PROPERTY, DEFAULT_SERIAL);
        return new String[] {"0", READER, serial, Hex.encodeHexString(keys.getPublic().getEncoded()), "1"};
    }

    public String[] SignCMS(String reader, int keytype, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        byte[] signature = signer.sign();
        byte[] key = keys.getPublic().getEncoded();
        ByteBuffer cms = ByteBuffer.allocate(8 + key.length + data.length + signature.length);
        cms.putInt(key.length).put(key).putInt(data.length).put(data).put(signature);
        return new String[] {"0", Hex.encodeHexString(cms.array())};
    }

    public String[] CryptDecrypt(byte[] data, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == 0) {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(data);
            return new String[] {"0", Hex.encodeHexString(ByteBuffer.allocate(16 + body.length).put(iv).put(body).array())};
        }
        cipher.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(data, 0, 16));
        return new String[] {"0", Hex.encodeHexString(cipher.doFinal(data, 16, data.length - 16))};
    }
}
