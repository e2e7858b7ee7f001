/*
 * Stand-in for the host's toolkit: names for the debugger. A CFML function is compiled into a
 * class whose name ends with "$func" and the function's name.
 */
package com.valbevan.fusionreactor.toolkit;

public class JvmtiHelper
{
    /** The CFML function that the class implements, or null when it implements none. */
    public static String getCFFunctionFromClassname(String classname)
    {
        int at = classname == null ? -1 : classname.lastIndexOf("$func");
        if (at < 0 || at + 5 == classname.length())
            return null;
        return classname.substring(at + 5);
    }
}
