/* Stand-in for the host's toolkit: file helpers, handing on to the JDK. */
package com.valbevan.fusionreactor.toolkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils
{
    public static String readFile(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
