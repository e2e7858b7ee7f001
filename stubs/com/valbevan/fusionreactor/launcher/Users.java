/*
 * Stand-in for the host's user manager (IUserManager): the built-in users administrator, manager
 * and observer; a user's home page is the reactor.conf setting users.<name>.homeUrl, if any.
 */
package com.valbevan.fusionreactor.launcher;

import com.valbevan.fusionreactor.security.IUser;
import com.valbevan.fusionreactor.security.IUserManager;

import java.util.Arrays;
import java.util.List;

public class Users implements IUserManager
{
    private static final List<String> BUILT_IN = Arrays.asList("administrator", "manager", "observer");

    private final ReactorConf conf;

    Users(ReactorConf conf)
    {
        this.conf = conf;
    }

    public IUser getUser(final String name)
    {
        if (!BUILT_IN.contains(name))
            return null;
        return new IUser()
        {
            public String getHomeUrl()
            {
                String url = conf.getStringValue("users." + name + ".homeUrl");
                return url == null || url.isEmpty() ? null : url;
            }
        };
    }
}
