/* Stand-in for the host's debugger API: where a class's source is and which of its lines hold breakpoints. No stand-in service: the page's reference is optional. */
package com.valbevan.fusionreactor.plugins.jvmti.api;

import java.util.Map;

public interface IJvmtiLookup
{
    String getSourceFileName(Class clazz);

    String loadFile(String className, String fileName);

    Map<Integer, Boolean> getLocationsForFile(String fileName);
}
