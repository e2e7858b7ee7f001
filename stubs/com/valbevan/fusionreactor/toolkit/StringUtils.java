/* Stand-in for the host's toolkit: string helpers. */
package com.valbevan.fusionreactor.toolkit;

public class StringUtils
{
    /**
     * A settings key as a label: the words split on '.', '_' and '-' joined by spaces, with the
     * first letter of the first word upper-cased, or of every word when {@code everyWord}; the rest
     * keeps its case. E.g. ("server.java_home", true) gives "Server Java Home".
     */
    public static String convertKey(String key, boolean everyWord)
    {
        StringBuilder label = new StringBuilder();
        for (String word : key.split("[._\\-]+"))
        {
            if (word.isEmpty())
                continue;
            if (label.length() > 0)
                label.append(' ');
            boolean upper = everyWord || label.length() == 0;
            label.append(upper ? Character.toUpperCase(word.charAt(0)) : word.charAt(0)).append(word.substring(1));
        }
        return label.toString();
    }
}
