/* Stand-in for the host's toolkit: the DES encoding of secret values in reactor.conf (enc) and its reverse (dec). */
package com.valbevan.fusionreactor.toolkit.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Des
{
    /** The key of this installation's reactor.conf encoding; a setting of the stand-in host. */
    private static final byte[] KEY = System.getProperty("reactor.conf.des.key", "reactorc").getBytes(StandardCharsets.UTF_8);

    public static String enc(String plain)
    {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    public static String dec(String encoded)
    {
        return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data)
    {
        try
        {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Not a DES encoded value", e);
        }
    }
}
