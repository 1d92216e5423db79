package aes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES
{
    /**
     *
     * @param data The raw data you want to encrypt
     * @param key The encryption key
     * @return The encrypted data
     */
    public static String encrypt(String data, String key)
    {
        if(data != null && key != null)
        {
            byte[] encryptedRaw = encrypt(data.getBytes(), key);
            if(encryptedRaw != null)
            {
                return Base64.encodeToString(encryptedRaw, Base64.NO_WRAP);
            }
        }
        return null;
    }
    /**
     *
     * @param data The raw data you want to encrypt
     * @param key The encryption key
     * @return The encrypted data
     */
    public static byte[] encrypt(byte[] data, String key)
    {
        if(data != null && key != null)
        {
            try
            {
                SecretKeySpec secretKey = new SecretKeySpec(getKey(key).getBytes(), "AES");
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = new byte[aesCipher.getBlockSize()];
                aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
                return aesCipher.doFinal(data);
            }
            catch (Exception e){ }
        }
        return null;
    }
    /**
     *
     * @param encrypted The raw data you want to decrypt
     * @param key The decryption key
     * @return The decrypted data
     */
    public static String decrypt(String encrypted, String key)
    {
        if(encrypted != null && key != null)
        {
            byte[] decrypted = decrypt(Base64.decode(encrypted, Base64.NO_WRAP), key);
            if(decrypted != null)
            {
                return new String(decrypted);
            }
        }
        return null;
    }
    /**
     *
     * @param encrypted The raw data you want to decrypt
     * @param key The decryption key
     * @return The decrypted data
     */
    public static byte[] decrypt(byte[] encrypted, String key)
    {
        if(encrypted != null && key != null)
        {
            try
            {
                SecretKeySpec secretKey = new SecretKeySpec(getKey(key).getBytes(), "AES");
                Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] iv = new byte[aesCipher.getBlockSize()];
                aesCipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
                return aesCipher.doFinal(encrypted);
            }
            catch (Exception e){ }
        }
        return null;
    }

    private static String getKey(String rawKey)
    {
        StringBuffer key = new StringBuffer(rawKey);
        if(key.length() < 16)
        {
            while (key.length() < 16 && rawKey.length() > 0)
            {
                key.append(rawKey);
            }
        }
        key.delete(16, key.length());
        return key.toString();
    }
}
