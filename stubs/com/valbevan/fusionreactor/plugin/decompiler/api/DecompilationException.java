/* Stand-in for the host's decompiler API: a class or method that could not be decompiled. */
package com.valbevan.fusionreactor.plugin.decompiler.api;

public class DecompilationException extends Exception
{
    public DecompilationException(String message)
    {
        super(message);
    }
}
