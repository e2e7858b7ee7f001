/* Stand-in for the host's UI API: a table-of-contents entry that opens a link. */
package com.valbevan.fusionreactor.capi.ux.toc;

public class TOCItem extends TOCElement
{
    public TOCItem(String label, String id, boolean enabled, String link, boolean external, String target)
    {
        json.put("label", label);
        json.put("id", id);
        json.put("enabled", enabled);
        json.put("link", link);
        json.put("external", external);
        json.put("target", target);
    }

    public TOCItem(String label, boolean enabled, String link, boolean external)
    {
        this(label, null, enabled, link, external, null);
    }

    public void setPositionOrdinal(int ordinal)
    {
        json.put("positionOrdinal", ordinal);
    }

    public void setTop(boolean top)
    {
        json.put("top", top);
    }

    public void setPositionName(String name)
    {
        json.put("positionName", name);
    }
}
