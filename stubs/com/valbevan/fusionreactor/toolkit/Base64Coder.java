/* Stand-in for the host's toolkit: Base64 of text, handing on to the JDK. */
package com.valbevan.fusionreactor.toolkit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Coder
{
    public static String encodeString(String text)
    {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
