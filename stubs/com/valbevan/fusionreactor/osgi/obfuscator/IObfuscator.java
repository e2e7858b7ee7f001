/* Stand-in for the host's obfuscator API: the service that hides transaction data (the pages call none of its members). */
package com.valbevan.fusionreactor.osgi.obfuscator;

public interface IObfuscator
{
}
