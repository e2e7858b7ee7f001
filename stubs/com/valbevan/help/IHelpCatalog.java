/* Stand-in for the host's help API: a catalogue of help topics (the code calls none of its members). */
package com.valbevan.help;

public interface IHelpCatalog
{
}
