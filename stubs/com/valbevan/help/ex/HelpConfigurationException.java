/* Stand-in for the host's help API: a help provider's settings are wrong. */
package com.valbevan.help.ex;

public class HelpConfigurationException extends Exception
{
}
