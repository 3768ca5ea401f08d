package bc.org.bouncycastle.util;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;

public class e
{
    // Per-thread property overrides, consulted before the system properties.
    public static final ThreadLocal a = new ThreadLocal();

    public static String a(final String name)
    {
        return (String)AccessController.doPrivileged(new PrivilegedAction()
        {
            public Object run()
            {
                Map map = (Map)e.a.get();
                if (null != map)
                {
                    return map.get(name);
                }
                return System.getProperty(name);
            }
        });
    }

    // True when the property is set to "true", ignoring ASCII case.
    public static boolean b(String name)
    {
        try
        {
            String p = a(name);
            if (p == null)
            {
                return false;
            }
            return "true".equals(f.a(p));
        }
        catch (AccessControlException e)
        {
            return false;
        }
    }
}
