/* Stand-in for the host's decompiler API: decompiled source with its line maps (1-based lines). */
package com.valbevan.fusionreactor.plugin.decompiler.api;

import java.util.Map;

public class DecompilationResult
{
    private final String text;
    private final Map<Integer, Integer> sourceToDecompiled;
    private final Map<Integer, Integer> decompiledToSource;

    public DecompilationResult(String text, Map<Integer, Integer> sourceToDecompiled, Map<Integer, Integer> decompiledToSource)
    {
        this.text = text;
        this.sourceToDecompiled = sourceToDecompiled;
        this.decompiledToSource = decompiledToSource;
    }

    public String getText()
    {
        return text;
    }

    public Map<Integer, Integer> getSourceToDecompiledLineNumbers()
    {
        return sourceToDecompiled;
    }

    public Map<Integer, Integer> getDecompiledToSourceLineNumbers()
    {
        return decompiledToSource;
    }
}
