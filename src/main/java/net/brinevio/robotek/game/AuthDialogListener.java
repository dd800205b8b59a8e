/*
 * Groups stateless static helpers with a login callback. The helpers cover array growth, ARGB
 * premultiplying and packing, an in-place quicksort driven by an Element comparator, fixed-point
 * bounds transforms, URL form encoding and decoding, UTF-8 byte conversion, hex output, and
 * parsing query strings and URLs into Bundles. The instance side is a GameCallback tied to one
 * AuthSession. It receives the results of a login dialog, stores the token and expiry on the
 * session, and passes each outcome on to the session's authListener. appendPercentEncoded and
 * toUtf8Bytes share the same UTF-8 rules and write U+0000 as two bytes.
 */
package net.brinevio.robotek.game;

import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;

import mojo.Element;
import mojo.FixedMath;
import mojo.GameActivity;
import mojo.HexDigits;
import mojo.Matrix;
import mojo.Bounds;
import mojo.TextBuilder;

public class AuthDialogListener
        implements GameCallback
{
    /**
     * Session that receives the token and expiry and whose authListener gets every result.
     */
    private AuthSession session;

    /**
     * All array.length entries are copied, so newSize must be at least array.length; the extra
     * slots stay 0.
     */
    public static int[] growIntArray(int[] array, int newSize)
    {
        int[] a = new int[newSize];
        GameActivity.arraycopy(array, 0, a, 0, array.length);
        return a;
    }

    /**
     * Scales each colour channel by alpha with rounding: r=200, a=128 gives (25600+127)/255 = 100.
     * alphaLevels-1 is used as a bit mask on alpha, so with 256 the alpha byte passes through
     * unchanged.
     */
    public static int premultiply(int argb, int alphaLevels)
    {
        int a = (argb >> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = (argb) & 0xFF;
        r = (r * a + 127) / 255;
        g = (g * a + 127) / 255;
        b = (b * a + 127) / 255;
        return ((a & (alphaLevels - 1)) << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * True for null, for the empty string, and for strings made only of chars at or below a space,
     * control chars included.
     */
    public static boolean isBlank(String s)
    {
        if (s != null) {
            int len = s.length();
            for (int i = 0; i < len; ++i) {
                if (s.charAt(i) > ' ') return false;
            }
        }
        return true;
    }

    // always sorts from index 0; offset is not used
    public static void sort(Element comp, Object[] array, int offset, int count)
    {
        // count-1 is the last index sorted, so a count of 0 or 1 leaves the array untouched.
        quickSort(comp, array, 0, count - 1);
    }

    public static void sort(Element comp, Object[] array)
    {
        // An empty array gives an end index of -1 and quickSort returns at once.
        quickSort(comp, array, 0, array.length - 1);
    }

    /**
     * Builds the axis-aligned box around the rectangle after the transform. The centre is mapped
     * through the full matrix, with c and f as translation, and each half-extent is the sum of
     * absolute row terms, e.g. extentX = |a*ex| + |b*ey|, so rotated corners stay inside. The
     * halving truncates: x1=0, x2=5 gives ex=2 before transforming.
     */
    public static void transformBounds(Bounds bounds, Matrix matrix, int x1, int y1, int x2, int y2)
    {
        int a = matrix.a;
        int b = matrix.b;
        int c = matrix.c;
        int d = matrix.d;
        int e = matrix.e;
        int f = matrix.f;
        int cx = (x1 + x2) / 2;
        int cy = (y1 + y2) / 2;
        int ex = (x2 - x1) / 2;
        int ey = (y2 - y1) / 2;
        int centerX = c + FixedMath.fixedMul(a, cx) + FixedMath.fixedMul(b, cy);
        int centerY = f + FixedMath.fixedMul(d, cx) + FixedMath.fixedMul(e, cy);
        int extentX = FixedMath.abs(FixedMath.fixedMul(a, ex)) + FixedMath.abs(FixedMath.fixedMul(b, ey));
        int extentY = FixedMath.abs(FixedMath.fixedMul(d, ex)) + FixedMath.abs(FixedMath.fixedMul(e, ey));
        bounds.x = centerX - extentX;
        bounds.y = centerY - extentY;
        bounds.width = extentX * 2;
        bounds.height = extentY * 2;
    }

    /**
     * Sorts in place into ascending order by comp.compare. The left partition is handled by
     * recursion and the right partition by the outer loop, so recursion only follows left parts.
     */
    private static void quickSort(Element comp, Object[] array, int s, int e)
    {
        while (e - s > 0) {
            // The pivot index depends only on the range length: for s=0, e=9 it is 2147483647 % 10
            // = 7. The pivot is then moved to index s.
            int pivotIdx = s + (0x7FFFFFFF % (e + 1 - s));
            swap(array, s, pivotIdx);
            int p = e;
            pivotIdx = s;
            while (pivotIdx < p) {
                int cmp = comp.compare(array[pivotIdx], array[p]);
                // Equal keys are sent left or right by the parity of pivotIdx+p, so runs of equal
                // keys are split across both sides.
                if (cmp == 0) {
                    cmp = ((pivotIdx + p) & 0x01);
                }
                // The pivot is greater than array[p], so that element is moved to the slot just
                // left of the pivot, and the pivot moves one slot right.
                if (cmp > 0) {
                    swap(array, pivotIdx, p);
                    if (pivotIdx + 1 != p) {
                        swap(array, pivotIdx + 1, p);
                    }
                    pivotIdx += 1;
                } else {
                    p -= 1;
                }
            }
            // At this point the pivot sits at pivotIdx, with no greater element on its left and no
            // smaller element on its right.
            quickSort(comp, array, s, pivotIdx - 1);
            s = pivotIdx + 1;
        }
    }

    /**
     * target must not be empty. With no match, s itself is returned.
     */
    public static String replaceAll(String s, String target, String replacement)
    {
        int i = s.indexOf(target, 0);
        if (i != -1) {
            int targetLength = target.length();
            TextBuilder ctx = new TextBuilder(s.length());
            int start = 0;
            while (i != -1) {
                ctx.append(s, start, i);
                ctx.append(replacement);
                // Scanning resumes after the whole match, so replacements are never rescanned:
                // "aaa" with target "aa" and replacement "b" gives "ba".
                start = i + targetLength;
                i = s.indexOf(target, start);
            }
            int len = s.length();
            if (start < len) ctx.append(s, start, len);
            s = ctx.toString();
        }
        return s;
    }

    /**
     * Only the low 24 bits of rgb and the low 8 bits of alpha survive, because premultiply reads
     * alpha back as (argb >> 24) & 0xFF.
     */
    public static int applyAlpha(int rgb, int alpha, int alphaLevels)
    {
        rgb = rgb & 0x00FFFFFF;
        alpha = alpha << 24;
        return premultiply(alpha | rgb, alphaLevels);
    }

    /**
     * addr must be an InetSocketAddress or the cast throws. Every address byte is written as an
     * unsigned decimal and the bytes are joined by dots, so an IPv4 address gives "a.b.c.d:port".
     */
    public static String formatAddress(SocketAddress addr)
    {
        java.net.InetSocketAddress socketAddress = (java.net.InetSocketAddress) addr;
        java.net.InetAddress address = socketAddress.getAddress();
        int port = socketAddress.getPort();
        StringBuilder host = new StringBuilder();
        byte[] bytes = address.getAddress();
        for (int i = 0; i < bytes.length; ++i) {
            host.append(bytes[i] & 0xFF);
            host.append('.');
        }
        // Drops the trailing dot left after the last byte.
        host.setLength(host.length() - 1);
        return host.append(':').append(port).toString();
    }

    /**
     * Form-style encoding: a space becomes '+', letters, digits and - _ . * are kept, and every
     * other char is written as percent-encoded UTF-8 bytes. "a b&" gives "a+b%26"-style output.
     */
    public static void appendUrlEncoded(TextBuilder ctx, String s)
    {
        for (int i = 0, len = s.length(); i < len; ++i) {
            char c = s.charAt(i);
            if (c == ' ') ctx.put('+');
            else if (
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z') ||
                    (c >= '0' && c <= '9') ||
                    c == '-' || c == '_' || c == '.' || c == '*'
                    ) ctx.put(c);
            else appendPercentEncoded(ctx, c);
        }
    }

    /**
     * Copies the low byte into all four bytes: 0x12 gives 0x12121212. Bits of value above the low
     * byte overlap neighbouring bytes.
     */
    public static int replicateByte(int value)
    {
        return (value << 24) | (value << 16) | (value << 8) | value;
    }

    // the second argument is not used
    public static int packRgb(int level, int unused)
    {
        // Repeats level in the red, green and blue bytes with a zero top byte: 0x80 gives
        // 0x808080.
        return (level << 16) | (level << 8) | level;
    }

    /**
     * Unlike appendUrlEncoded, a space becomes a percent escape rather than '+', '~' (126) is
     * kept, and '*' is escaped. The kept codes are a-z, A-Z, 0-9, '-', '_' and '.'.
     */
    public static String urlEncode(String s)
    {
        TextBuilder ctx = new TextBuilder(s.length());
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if ((c >= 97 && c <= 122) || (c >= 65 && c <= 90) ||
                    (c >= 48 && c <= 57) || (c == 45) ||
                    (c == 95) || (c == 46) || (c == 126))
                ctx.put(c);
            else appendPercentEncoded(ctx, c);
        }
        return ctx.toString();
    }

    public static boolean isValidIndex(Object[] arr, int index)
    {
        return arr != null && index >= 0 && index < arr.length;
    }

    /**
     * Writes one length byte followed by one byte per char. Both casts keep only the low 8 bits,
     * so the prefix records the length modulo 256 and each char only its low byte.
     */
    public static void putPrefixedString(ByteBuffer bb, String s)
    {
        int len = s.length();
        bb.put((byte) len);
        for (int i = 0; i < len; ++i) bb.put((byte) s.charAt(i));
    }

    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        // The same reference, including two nulls, counts as equal. One null or differing lengths
        // is unequal.
        if (a != b) {
            if (a == null || b == null || a.length != b.length) return false;
            for (int i = 0; i < a.length; ++i) {
                if (a[i] != b[i]) return false;
            }
        }
        return true;
    }

    private static void swap(Object[] array, int i1, int i2)
    {
        Object tmp = array[i1];
        array[i1] = array[i2];
        array[i2] = tmp;
    }

    /**
     * Writes one UTF-16 char as one to three UTF-8 bytes, each preceded by '%' and written through
     * putHex. For 'é' (0xE9), c1 = 0xC0|3 = 0xC3 and c2 = 0x80|0x29 = 0xA9. U+0000 takes the
     * two-byte form.
     */
    private static void appendPercentEncoded(TextBuilder ctx, char c)
    {
        if (c > 0x0000 && c <= 0x007F) {
            ctx.put('%').putHex(c);
        } else if (c == 0x0000 || (c >= 0x0080 && c <= 0x07FF)) {
            int c1 = 0xC0 | ((c >> 6) & 0x1F);
            int c2 = 0x80 | (c & 0x3F);
            ctx.put('%').putHex(c1);
            ctx.put('%').putHex(c2);
        } else {
            int c1 = 0xE0 | ((c >> 12) & 0x0F);
            int c2 = 0x80 | ((c >> 6) & 0x3F);
            int c3 = 0x80 | ((c >> 0) & 0x3F);
            ctx.put('%').putHex(c1);
            ctx.put('%').putHex(c2);
            ctx.put('%').putHex(c3);
        }
    }

    public static InetSocketAddress toSocketAddress(PacketBuffer p)
    {
        // The address bytes are read before the 16-bit port, which must follow them in the packet.
        // Masking makes the port unsigned, so a short of -1 becomes 65535.
        byte[] bytes = p.readBytes();
        int port = p.readShort() & 0xFFFF;
        InetSocketAddress addr = null;
        try {
            // getByAddress rejects byte arrays that are neither 4 nor 16 long; the exception is
            // swallowed and null is returned.
            InetAddress address = InetAddress.getByAddress(bytes);
            addr = new InetSocketAddress(address, port);
        } catch (Exception ignored) {
        }
        return addr;
    }

    /**
     * Joins key=value pairs with '&', each side URL-encoded through the single-argument
     * URLEncoder.encode. A null bundle gives "".
     */
    public static String encodeBundle(Bundle b)
    {
        if (b == null) return "";
        StringBuilder tmp = new StringBuilder();
        boolean first = true;
        for (String s : b.keySet()) {
            if (first) first = false;
            else tmp.append("&");
            tmp.append(URLEncoder.encode(s) + "=" + URLEncoder.encode(b.getString(s)));
        }
        return tmp.toString();
    }

    /**
     * Turns %XX escapes and '+' into byte values, then rebuilds chars from UTF-8 lead and
     * continuation bytes carried in c and needs. "%C3%A9": C3 sets c=3 and needs=1, and A9 gives
     * (3<<6)|0x29 = 0xE9, 'é'.
     */
    public static String urlDecode(String s)
    {
        int i = 0, length = s.length();
        TextBuilder ctx = new TextBuilder();
        int needs = -1, c = 0;
        while (i < length) {
            int c2 = s.charAt(i);
            if (c2 == '%') {
                // Both hex digits after '%' must exist: "%4" at the end of the string throws.
                if (i + 2 >= length) {
                    throw new IllegalArgumentException("Invalid % sequence");
                }
                int c3 = Character.digit(s.charAt(++i), 16);
                int c4 = Character.digit(s.charAt(++i), 16);
                if (c3 == -1 || c4 == -1) {
                    throw new IllegalArgumentException("Invalid % sequence");
                }
                c2 = (c3 << 4) | c4;
            } else if (c2 == '+') {
                c2 = ' ';
            }
            // A continuation byte adds six bits; the char is emitted only once needs counts down
            // to 0.
            if ((c2 & 0xC0) == 0x80) {
                c = (c << 6) | (c2 & 0x3F);
                if (--needs == 0) ctx.append((char) c);
            } else if ((c2 & 0x80) == 0) {
                ctx.append((char) c2);
            } else if ((c2 & 0xE0) == 0xC0) {
                c = (c2 & 0x1F);
                needs = 1;
            } else if ((c2 & 0xF0) == 0xE0) {
                c = (c2 & 0x0F);
                needs = 2;
            } else if ((c2 & 0xF8) == 0xF0) {
                c = (c2 & 0x07);
                needs = 3;
            } else if ((c2 & 0xFC) == 0xF8) {
                c = (c2 & 0x03);
                needs = 4;
            } else {
                c = (c2 & 0x01);
                needs = 5;
            }
            ++i;
        }
        return ctx.toString();
    }

    /**
     * Null gives an empty Bundle. Every '&'-separated piece must hold '=' followed by at least one
     * char, or kv[1] is out of range. This includes the single empty piece from "". Text after a
     * second '=' is dropped: "a=b=c" stores a to b.
     */
    public static Bundle parseParams(String s)
    {
        Bundle b = new Bundle();
        if (s != null) {
            String[] ps = s.split("&");
            for (String p : ps) {
                String[] kv = p.split("=");
                b.putString(URLDecoder.decode(kv[0]), URLDecoder.decode(kv[1]));
            }
        }
        return b;
    }

    /**
     * Two digits per byte, high nibble first. The & 0xF masks remove sign bits, so byte -1 uses
     * digit index 15 twice. An empty array gives "".
     */
    public static String toHex(byte[] b)
    {
        final char[] DIGITS = HexDigits.CHARS;
        char[] r = new char[b.length * 2];
        for (int i = 0; i < b.length; ++i) {
            int v = b[i];
            int d1 = (v >> 4) & 0xF;
            int d2 = v & 0xF;
            r[i * 2 + 0] = DIGITS[d1];
            r[i * 2 + 1] = DIGITS[d2];
        }
        return GameActivity.newString(r, 0, r.length);
    }

    public static Bundle parseUrl(String url)
    {
        // Every occurrence of the custom scheme text is replaced, so java.net.URL can parse the
        // string instead of rejecting an unknown protocol.
        url = url.replace("fbconnect", "http");
        Bundle b;
        try {
            java.net.URL u = new java.net.URL(url);
            b = parseParams(u.getQuery());
            // Fragment parameters are added after query parameters and overwrite any key present
            // in both. A MalformedURLException gives an empty Bundle.
            b.putAll(parseParams(u.getRef()));
        } catch (java.net.MalformedURLException e) {
            b = new Bundle();
        }
        return b;
    }

    // decodes from index 0; offset is not used
    public static String decodeUtf8(byte[] data, int offset, int length)
    {
        // The first pass counts chars from lead bytes only, so that the output array has the exact
        // size. The second pass validates and decodes. length beyond data.length gives null.
        int end = length;
        if (end > data.length) return null;
        int count = 0;
        for (int i = 0; i < end; ) {
            ++count;
            // Shifting the signed byte and masking gives its high nibble: 0xC3 gives 12 and skips
            // one continuation byte.
            switch (data[i++] >> 4 & 0xf) {
                case 12:
                case 13:
                    i++;
                    break;
                case 14:
                    i += 2;
                    break;
            }
        }
        char[] b = new char[count];
        for (int i = 0, n = 0; i < end; ) {
            int c = data[i++] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    b[n++] = (char) c;
                    break;
                case 12:
                case 13:
                    if (i + 1 > end) return null;
                    int c2 = data[i++];
                    if ((c2 & 0xc0) != 0x80) return null;
                    // C3 A9 gives ((0xC3&0x1f)<<6) | (0xA9&0x3f) = 0xE9. The signed c2 still tests
                    // correctly, because the 0xc0 mask only looks at the low bits.
                    b[n++] = (char) (((c & 0x1f) << 6) | (c2 & 0x3f));
                    break;
                case 14:
                    if (i + 2 > end) return null;
                    c2 = data[i++];
                    int c3 = data[i++];
                    if ((c2 & 0xc0) != 0x80 || (c3 & 0xc0) != 0x80) return null;
                    b[n++] = (char) (((c & 0x0f) << 12) | ((c2 & 0x3f) << 6) | (c3 & 0x3f));
                    break;
                // A stray continuation byte (nibbles 8 to 11) or a four-byte lead (nibble 15)
                // makes the whole result null.
                default:
                    return null;
            }
        }
        return GameActivity.newString(b, 0, b.length);
    }

    /**
     * The key must start a '&'-separated pair. A bare key or an empty value gives "", and an
     * absent key gives null. For q="ab=1&a=2" and key "a", "ab" fails on 'b', the scan moves to
     * index 5, and "2" is returned.
     */
    public static String getQueryValue(String q, String key)
    {
        int len = q.length();
        int kl = key.length();
        for (int pos = 0; ;) {
            if (q.startsWith(key, pos)) {
                if (pos + kl == len) return "";
                char c = q.charAt(pos + kl);
                if (c == '&') return "";
                if (c == '=') {
                    pos += kl + 1;
                    int e = q.indexOf('&', pos);
                    if (e == -1) e = len;
                    return pos == e ? "" : q.substring(pos, e);
                }
                pos += kl;
            }
            // indexOf returns -1 when no '&' is left, so pos becomes 0 and the loop ends.
            pos = q.indexOf('&', pos) + 1;
            if (pos == 0) break;
        }
        return null;
    }

    /**
     * The first pass sizes the array exactly and the second pass fills it, using the same rules as
     * appendPercentEncoded: "A" takes one byte, "é" two, and U+0000 two.
     */
    public static byte[] toUtf8Bytes(String s)
    {
        int byteCount = 0;
        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch > 0x0000 && ch <= 0x007F) ++byteCount;
            else if (ch == 0x0000 || (ch >= 0x0080 && ch <= 0x07FF)) byteCount += 2;
            else byteCount += 3;
        }
        byte[] data = new byte[byteCount];
        int pos = 0;
        for (int i = 0; i < len; ++i) {
            char ch = s.charAt(i);
            if (ch > 0x0000 && ch <= 0x007F) {
                data[pos++] = (byte) ch;
            } else if (ch == 0x0000 || (ch >= 0x0080 && ch <= 0x07FF)) {
                data[pos++] = (byte) (0xC0 | ((ch >> 6) & 0x1F));
                data[pos++] = (byte) (0x80 | (ch & 0x3F));
            } else {
                data[pos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                data[pos++] = (byte) (0x80 | ((ch >> 6) & 0x3F));
                data[pos++] = (byte) (0x80 | ((ch >> 0) & 0x3F));
            }
        }
        return data;
    }

    AuthDialogListener(AuthSession session)
    {
        this.session = session;
    }

    /**
     * Cookies are synced before the token is read. Values go on to the listener only for a valid
     * session; otherwise failure goes through onFacebookError.
     */
    @Override
    public final void onComplete(Bundle values)
    {
        CookieSyncManager.getInstance().sync();
        // Token and expiry are both stored before isSessionValid is asked, so the check sees the
        // new values.
        this.session.setAccessToken(values.getString("access_token"));
        this.session.setAccessExpiresIn(values.getString("expires_in"));
        if (this.session.isSessionValid()) {
            Log.d("Facebook-authorize", "Login Success! expires=" + this.session.getAccessExpires());
            // The listener receives the original values Bundle.
            this.session.authListener.onComplete(values);
        } else {
            this.session.authListener.onFacebookError(new GameException("Failed to receive access token."));
        }
    }

    /**
     * Each failure path logs under the same tag and forwards its argument to authListener
     * unchanged.
     */
    @Override
    public final void onError(ProtocolError error)
    {
        Log.d("Facebook-authorize", "Login failed: " + error);
        this.session.authListener.onError(error);
    }

    @Override
    public final void onFacebookError(GameException error)
    {
        Log.d("Facebook-authorize", "Login failed: " + error);
        this.session.authListener.onFacebookError(error);
    }

    @Override
    public final void onCancel()
    {
        Log.d("Facebook-authorize", "Login canceled");
        this.session.authListener.onCancel();
    }
}
