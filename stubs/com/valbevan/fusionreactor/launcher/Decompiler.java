/*
 * Stand-in for the host's decompiler (IDecompiler), handing on to CFR (org.benf:cfr): the class
 * file of a loaded class is read from its class loader, decompiled, and CFR's bytecode line maps
 * give the source-to-decompiled line numbers.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationException;
import com.valbevan.fusionreactor.plugin.decompiler.api.DecompilationResult;
import com.valbevan.fusionreactor.plugin.toolkit.decompiler.IDecompiler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.benf.cfr.reader.api.CfrDriver;
import org.benf.cfr.reader.api.ClassFileSource;
import org.benf.cfr.reader.api.OutputSinkFactory;
import org.benf.cfr.reader.api.SinkReturns;
import org.benf.cfr.reader.bytecode.analysis.parse.utils.Pair;

public class Decompiler implements IDecompiler
{
    public boolean isAvailable()
    {
        return true;
    }

    /** A class whose class file its loader can give: not arrays, primitives or generated classes. */
    public boolean canDecompile(Class clazz)
    {
        return !clazz.isArray() && !clazz.isPrimitive() && loader(clazz).getResource(path(clazz)) != null;
    }

    public DecompilationResult decompile(Class clazz) throws DecompilationException
    {
        return run(clazz, null);
    }

    /** Only the methods of that name. */
    public DecompilationResult decompileMethodToLines(Class clazz, String methodName) throws DecompilationException
    {
        return run(clazz, methodName);
    }

    private static ClassLoader loader(Class<?> clazz)
    {
        return clazz.getClassLoader() == null ? ClassLoader.getSystemClassLoader() : clazz.getClassLoader();
    }

    private static String path(Class<?> clazz)
    {
        return clazz.getName().replace('.', '/') + ".class";
    }

    private DecompilationResult run(Class<?> clazz, String methodName) throws DecompilationException
    {
        final StringBuilder text = new StringBuilder();
        final List<SinkReturns.LineNumberMapping> lineMaps = new ArrayList<>();
        final StringBuilder errors = new StringBuilder();
        OutputSinkFactory output = new OutputSinkFactory()
        {
            public List<SinkClass> getSupportedSinks(SinkType type, Collection<SinkClass> available)
            {
                if (type == SinkType.JAVA)
                    return Arrays.asList(SinkClass.DECOMPILED, SinkClass.STRING);
                if (type == SinkType.LINENUMBER)
                    return Collections.singletonList(SinkClass.LINE_NUMBER_MAPPING);
                return Collections.singletonList(SinkClass.STRING);
            }

            public <T> Sink<T> getSink(final SinkType type, SinkClass sinkClass)
            {
                return new Sink<T>()
                {
                    public void write(T value)
                    {
                        if (type == SinkType.JAVA)
                            text.append(value instanceof SinkReturns.Decompiled ? ((SinkReturns.Decompiled) value).getJava() : value);
                        else if (type == SinkType.LINENUMBER)
                            lineMaps.add((SinkReturns.LineNumberMapping) value);
                        else if (type == SinkType.EXCEPTION)
                            errors.append(value).append(' ');
                    }
                };
            }
        };
        final ClassLoader loader = loader(clazz);
        ClassFileSource source = new ClassFileSource()
        {
            public void informAnalysisRelativePathDetail(String usePath, String classFilePath)
            {
            }

            public Collection<String> addJar(String jarPath)
            {
                return Collections.emptyList();
            }

            public String getPossiblyRenamedPath(String path)
            {
                return path;
            }

            public Pair<byte[], String> getClassFileContent(String path) throws IOException
            {
                InputStream in = loader.getResourceAsStream(path);
                if (in == null)
                    throw new IOException("No class file " + path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try
                {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
                finally
                {
                    in.close();
                }
                return Pair.make(out.toByteArray(), path);
            }
        };
        Map<String, String> options = new HashMap<>();
        options.put("trackbytecodeloc", "true");
        if (methodName != null)
            options.put("methodname", methodName);
        new CfrDriver.Builder().withOverrideClassFileSource(source).withOutputSink(output).withOptions(options).build()
            .analyse(Collections.singletonList(path(clazz)));
        if (text.toString().trim().isEmpty())
            throw new DecompilationException(methodName == null ? "Could not decompile " + clazz.getName() + ": " + errors
                : "No method " + methodName + " in " + clazz.getName());
        // CFR places each decompiled line at a bytecode offset; the class file's line table gives
        // the source line in force at that offset
        Map<Integer, Integer> sourceToDecompiled = new TreeMap<>();
        Map<Integer, Integer> decompiledToSource = new TreeMap<>();
        for (SinkReturns.LineNumberMapping lineMap : lineMaps)
            for (Map.Entry<Integer, Integer> decompiled : lineMap.getMappings().entrySet())
            {
                Map.Entry<Integer, Integer> line = lineMap.getClassFileMappings().floorEntry(decompiled.getKey());
                if (line == null)
                    continue;
                Integer known = sourceToDecompiled.get(line.getValue());
                if (known == null || known > decompiled.getValue())
                    sourceToDecompiled.put(line.getValue(), decompiled.getValue());
                if (!decompiledToSource.containsKey(decompiled.getValue()))
                    decompiledToSource.put(decompiled.getValue(), line.getValue());
            }
        return new DecompilationResult(text.toString(), sourceToDecompiled, decompiledToSource);
    }
}
