/*
 * Static helpers that convert between Java strings and bytes without any locale or charset lookup.
 * The ASCII-only case changes return the original instance when no character changes. The
 * byte-to-char mapping treats each byte as an unsigned value. The UTF-8 decoder makes two passes:
 * the first counts the output chars, surrogate pairs included, and the second fills an array of
 * exactly that size.
 */
package bc.org.bouncycastle.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Strings
{
    static
    {
        // Looks up the line separator; the value is not kept.
        try {
            String newLine = (String)AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    return System.getProperty("line.separator");
                }
            });
        } catch (Exception e) {
            try
            {
                String newLine1 = String.format("%n");
            } catch (Exception e1) {
                // ignored
            }
        }
    }

    // ASCII-only lower casing; returns the same instance when nothing changed.
    public static String toLowerCase(String data)
    {
        char[] chr = data.toCharArray();
        boolean changed = false;

        for (int i = 0; i != chr.length; i++)
        {
            char c = chr[i];

            // Only A to Z change, so Abc becomes abc while accented letters keep their case,
            // whatever the default locale.
            if ('A' <= c && 'Z' >= c)
            {
                chr[i] = (char)((c - 'A') + 'a');
                changed = true;
            }
        }

        return changed ? new String(chr) : data;
    }

    // Maps each byte to the char with the same unsigned value.
    public static char[] asCharArray(byte[] str)
    {
        char[] res = new char[str.length];
        for (int i = 0; i != res.length; i++)
        {
            // Masking with 0xff stops sign extension, so byte -1 becomes char 255, not 65535.
            res[i] = (char)(str[i] & 0xff);
        }

        return res;
    }

    // ASCII-only upper casing; returns the same instance when nothing changed.
    public static String toUpperCase(String data)
    {
        char[] chr = data.toCharArray();
        boolean changed = false;

        for (int i = 0; i != chr.length; i++)
        {
            char c = chr[i];

            // Mirror of toLowerCase: abc gives a new ABC string, while ABC returns the same
            // object.
            if ('a' <= c && 'z' >= c)
            {
                chr[i] = (char)((c - 'a') + 'A');
                changed = true;
            }
        }

        return changed ? new String(chr) : data;
    }

    public static String fromByteArray(byte[] data)
    {
        return new String(asCharArray(data));
    }

    // Decodes UTF-8 bytes without validation.
    public static String fromUTF8ByteArray(byte[] str)
    {
        int offset = 0;

        int length = 0;
        {
            int i = offset;
            // A lead byte with its top four bits set adds two chars, for a surrogate pair, and
            // skips four bytes; every other lead byte adds one char.
            while (i < str.length)
            {
                ++length;
                if ((str[i] & 0xF0) == 0xF0)
                {
                    ++length;
                    i += 4;
                }
                else if ((str[i] & 0xE0) == 0xE0)
                {
                    i += 3;
                }
                else if ((str[i] & 0xC0) == 0xC0)
                {
                    i += 2;
                }
                else
                {
                    ++i;
                }
            }
        }

        char[] data = new char[length];
        int size = 0;

        int i = 0;

        // Continuation bytes are taken on trust: a sequence cut off at the end reads past the
        // array and throws ArrayIndexOutOfBoundsException.
        while (i < str.length)
        {
            char ch;

            if ((str[i] & 0xF0) == 0xF0)
            {
                // Only the low 2 bits of the lead byte are used; subtracting 0x10000 leaves 20
                // bits, the top 10 going to the high surrogate and the bottom 10 to the low one.
                int codePoint = (((str[i] & 0x03) << 18)
                    | ((str[i + 1] & 0x3F) << 12)
                    | ((str[i + 2] & 0x3F) << 6)
                    |  (str[i + 3] & 0x3F)) - 0x10000;
                // Convert to surrogate pair
                ch = (char)(0xD800 | (codePoint >> 10));
                data[size++] = ch;
                // The low surrogate is stored below
                ch = (char)(0xDC00 | (codePoint & 0x3FF));
                i += 4;
            }
            else if ((str[i] & 0xE0) == 0xE0)
            {
                // Example: E2 82 AC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
                ch = (char)(((str[i] & 0x0F) << 12)
                    | ((str[i + 1] & 0x3F) << 6)
                    |  (str[i + 2] & 0x3F));
                i += 3;
            }
            else if ((str[i] & 0xD0) == 0xD0)
            {
                ch = (char)(((str[i] & 0x1F) << 6) | (str[i + 1] & 0x3F));
                i += 2;
            }
            else if ((str[i] & 0xC0) == 0xC0)
            {
                ch = (char)(((str[i] & 0x1F) << 6) | (str[i + 1] & 0x3F));
                i += 2;
            }
            else
            {
                ch = (char)(str[i] & 0xFF);
                ++i;
            }

            data[size++] = ch;
        }

        return new String(data);
    }
}
