/*
 * Looks up configuration flags inside a privileged block, first in a per-thread map and otherwise
 * in the system properties; isOverrideSet turns such a lookup into a boolean.
 */
package bc.org.bouncycastle.util;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class Properties
{
    // Per-thread property overrides, consulted before the system properties.
    public static final ThreadLocal threadProperties = new ThreadLocal();

    public static String getPropertyValue(final String name)
    {
        return (String)AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                Map map = (Map)Properties.threadProperties.get();
                // When a thread map is set it answers alone: a name missing from the map yields
                // null, and System.getProperty is not consulted.
                if (null != map)
                {
                    return map.get(name);
                }
                return System.getProperty(name);
            }
        });
    }

    // True when the property is set to "true", ignoring ASCII case.
    public static boolean isOverrideSet(String name)
    {
        try
        {
            String p = getPropertyValue(name);
            if (p == null)
            {
                return false;
            }
            // TRUE and True both count as set; yes and 1 do not.
            return "true".equals(Strings.toLowerCase(p));
        }
        catch (AccessControlException e)
        {
            return false;
        }
    }
}
