/*
 * Static helpers for a browser app: host classification (loopback detection, zone matching,
 * http-to-https rewriting), URI parsing with a retry after escaping, whole-file byte and text
 * reading, and chunked text writing. saveTabs ties several of them together: it serializes
 * non-incognito tabs to per-tab state files plus a tabs.json index through writeText, then deletes
 * state files it did not write. The readers and writers close their streams through
 * closeWithSuppressed, so a close failure never hides the primary exception. Checked exceptions
 * are passed on unchanged through sneakyThrow instead of being declared. The remaining members are
 * small range, radix, proxy and view-building helpers with no shared state.
 */
package app.browser2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvoro.mobile.R;

import app.browser.DismissActionClickListener;
import app.browser.ResultHandler;
import app.browser.Tab;

import kotlin.Result;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class BrowserUtils {
    public static String privateProfileName;

    /**
     * Element-wise equality of array[offset, offset+length) against the list, using null-safe
     * equals; a size mismatch fails before any element is read. The caller must keep offset+length
     * within the array.
     */
    public static final boolean matchesRange(Object[] array, int offset, int length, List list) {
        if (length != list.size()) {
            return false;
        }
        for (int index = 0; index < length; index++) {
            if (!Intrinsics.areEqual(array[offset + index], list.get(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats array[offset, offset+length) as "[a, b, c]"; the capacity guess of three characters
     * per element plus the brackets is only an initial size.
     */
    public static final String rangeToString(Object[] array, int offset, int length, Collection thisCollection) {
        StringBuilder builder = new StringBuilder(length * 3 + 2);
        builder.append("[");
        for (int index = 0; index < length; index++) {
            if (index > 0) {
                builder.append(", ");
            }
            Object element = array[offset + index];
            // Identity comparison replaces a self-reference with a marker so that formatting a
            // collection that contains itself does not recurse into its own toString.
            if (element == thisCollection) {
                builder.append("(this Collection)");
            } else {
                builder.append(element);
            }
        }
        String result = builder.append("]").toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Builds a dynamic proxy that implements only the given interface and routes every call to the
     * handler; a null handler yields null instead of a proxy. type must be an interface, or
     * Proxy.newProxyInstance rejects it.
     */
    public static Object createProxy(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // The proxy class is defined in this class's loader, so the interface must be visible from
        // it.
        return type.cast(Proxy.newProxyInstance(BrowserUtils.class.getClassLoader(), new Class[]{type}, handler));
    }

    /**
     * Accepts radix 2 through 36 inclusive, the range that Character.digit and Character.forDigit
     * support.
     */
    public static final void checkRadix(int radix) {
        if (!(2 <= radix && radix < 37)) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Index problems (fromIndex below 0 or toIndex past size) are reported separately from an
     * inverted range; fromIndex equal to toIndex is allowed and denotes an empty range.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        } else if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Closes the resource on behalf of a block that may already have failed. With no prior failure
     * a close exception propagates; with a prior failure the close exception is attached to it as
     * suppressed and swallowed, so the caller goes on to rethrow the original. A null closeable
     * does nothing.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                    return;
                } catch (Throwable closeError) {
                    // Throwable.addSuppressed throws if asked to suppress the throwable itself, so
                    // the same instance is skipped.
                    if (cause != closeError) {
                        cause.addSuppressed(closeError);
                    }
                    return;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows checked exceptions from close() without declaring them.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Loads a class from the WebView implementation's own class loader without running its static
     * initializer, then invokes its static no-argument factory method and casts the result. Any
     * reflection failure surfaces as one of the declared exceptions.
     */
    public static InvocationHandler getWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false,
                WebView.getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory").invoke(null);
    }

    /**
     * Returns null when the string cannot be parsed even after escaping, or when the URI has no
     * host component (for example, a relative or opaque URI).
     */
    public static String extractLowerHost(String url) {
        URI uri = parseUriSafe(url);
        return (uri == null || uri.getHost() == null) ? null : uri.getHost().toLowerCase(Locale.ROOT);
    }

    /**
     * A host matches a zone when, after lowercasing and dropping trailing dots, it equals the zone
     * or ends with "." plus the zone. Zones are compared as given, so only lowercase zones can
     * match. A null host or empty zone list gives false.
     */
    public static boolean hostMatchesZones(String host, List zones) {
        Intrinsics.checkNotNullParameter(zones, "zones");
        if (host != null) {
            String lowerCase = host.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Strips the trailing dot of a fully qualified name, so "Example.com." compares as
            // "example.com".
            String trimmed = StringsKt.trimEnd(lowerCase, '.');
            if (trimmed != null && !zones.isEmpty()) {
                for (String zone : (List<String>) zones) {
                    if (!trimmed.equals(zone)) {
                        // Requiring the dot keeps label boundaries: with zone "example.com",
                        // "api.example.com" matches but "badexample.com" does not.
                        String suffix = "." + zone;
                        Intrinsics.checkNotNullParameter(suffix, "suffix");
                        if (!trimmed.endsWith(suffix)) {
                            continue;
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Splits one side of an IPv6 address into 16-bit groups; an embedded dotted IPv4 tail gives two groups. */
    public static final List parseIpAddressParts(String group) {
        // An empty side, as on the left of "::1", contributes no groups but is still valid.
        if (group.length() == 0) {
            return CollectionsKt.emptyList();
        }
        ArrayList parts = new ArrayList<>();
        List pieces = StringsKt.split(group, new char[]{':'}, false, 0);
        Iterator iterator = pieces.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            int next = index + 1;
            String piece = (String) iterator.next();
            // A dotted part is accepted only as the final piece and must have exactly four decimal
            // octets 0 to 255; anything else makes the whole side invalid (null).
            if (index == pieces.size() - 1 && StringsKt.contains(piece, '.', false)) {
                List octets = StringsKt.split(piece, new char[]{'.'}, false, 0);
                if (octets.size() != 4) {
                    octets = null;
                }
                if (octets == null) {
                    return null;
                }
                ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(octets, 10));
                for (String octet : (List<String>) octets) {
                    Intrinsics.checkNotNullParameter(octet, "<this>");
                    Number number = StringsKt.toIntOrNull(octet, 10);
                    if (number != null) {
                        int intValue = number.intValue();
                        if (intValue < 0 || intValue >= 256) {
                            number = null;
                        }
                        if (number != null) {
                            values.add(number);
                            continue;
                        }
                    }
                    return null;
                }
                parts.add(Integer.valueOf(((Number) values.get(0)).intValue() << 8 | ((Number) values.get(1)).intValue()));
                parts.add(Integer.valueOf(((Number) values.get(2)).intValue() << 8 | ((Number) values.get(3)).intValue()));
            } else {
                // Each ordinary piece must hold one to four hex digits, so an empty piece from a
                // stray ':' or a value over ffff is rejected.
                if (piece.length() == 0 || piece.length() > 4) {
                    return null;
                }
                Integer value = StringsKt.toIntOrNull(piece, 16);
                if (value == null) {
                    return null;
                }
                parts.add(value);
            }
            index = next;
        }
        return parts;
    }

    /** True for localhost names and for IPv4/IPv6 loopback or unspecified addresses. */
    public static boolean isLoopbackHost(String host) {
        if (host != null) {
            String lowerCase = host.toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            // Normalizes before classifying: lowercase, surrounding whitespace removed, trailing
            // dots dropped, then one pair of brackets stripped so "[::1]" is examined as "::1".
            String trimmed = StringsKt.trim(lowerCase).toString();
            if (trimmed != null) {
                String withoutDot = StringsKt.trimEnd(trimmed, '.');
                if (withoutDot != null) {
                    String hostName = StringsKt.removePrefix(withoutDot, "[");
                    if (hostName.endsWith("]")) {
                        hostName = hostName.substring(0, hostName.length() - 1);
                        Intrinsics.checkNotNullExpressionValue(hostName, "substring(...)");
                    }
                    if (hostName.length() != 0) {
                        // Any name under the localhost domain counts as loopback without further
                        // parsing.
                        if (!hostName.equals("localhost") && !hostName.endsWith(".localhost")) {
                            boolean isIpv6 = StringsKt.contains(hostName, ':', false);
                            List otherParts = CollectionsKt.emptyList();
                            if (isIpv6) {
                                // Drops a zone index such as "%eth0" before parsing the IPv6
                                // groups.
                                String address = StringsKt.substringBefore(hostName, '%', hostName);
                                int colonCount = 0;
                                for (int index = 0; index < address.length(); index++) {
                                    if (address.charAt(index) == ':') {
                                        colonCount++;
                                    }
                                }
                                int[] groups;
                                // Needs at least two colons and at most one "::". indexOf and
                                // lastIndexOf agree only for a single occurrence, or when both are
                                // -1 because none exists; ":::" gives 0 and 1 and is rejected.
                                if (colonCount >= 2 && StringsKt.indexOf(address, "::", 0, false) == address.lastIndexOf("::", StringsKt.getLastIndex(address))) {
                                    List halves = StringsKt.split(address, new String[]{"::"}, false, 0);
                                    List head = parseIpAddressParts((String) halves.get(0));
                                    if (head != null) {
                                        if (halves.size() == 2 && (otherParts = parseIpAddressParts((String) halves.get(1))) == null) {
                                            groups = null;
                                        } else {
                                            // For "::1", halves are "" and "1", so head is empty,
                                            // the tail is [1], and 7 zero groups are inserted,
                                            // giving 0,0,0,0,0,0,0,1.
                                            int missing = 8 - head.size() - otherParts.size();
                                            // Without "::" the groups must already number exactly
                                            // eight; with "::" it must stand for at least one zero
                                            // group.
                                            if ((halves.size() != 1 || missing == 0) && (halves.size() != 2 || missing >= 1)) {
                                                if (halves.size() != 2) {
                                                    missing = 0;
                                                }
                                                ArrayList zeros = new ArrayList<>(missing);
                                                for (int index = 0; index < missing; index++) {
                                                    zeros.add(Integer.valueOf(0));
                                                }
                                                List all = CollectionsKt.plus(CollectionsKt.plus(head, zeros), otherParts);
                                                groups = new int[all.size()];
                                                Iterator groupIterator = all.iterator();
                                                int position = 0;
                                                while (groupIterator.hasNext()) {
                                                    groups[position] = ((Number) groupIterator.next()).intValue();
                                                    position++;
                                                }
                                            } else {
                                                groups = null;
                                            }
                                        }
                                    } else {
                                        groups = null;
                                    }
                                } else {
                                    groups = null;
                                }
                                if (groups == null) {
                                    return false;
                                }
                                // The first five groups must all be zero
                                IntProgression leading = new IntRange(0, 4);
                                // Loops over groups 0 through 4 and fails on the first nonzero
                                // one.
                                leadingZeros: {
                                    if (!(leading instanceof Collection) || !((Collection) leading).isEmpty()) {
                                        Iterator leadingIterator = leading.iterator();
                                        do {
                                            if (!((IntProgressionIterator) leadingIterator).hasNext()) {
                                                break leadingZeros;
                                            }
                                        } while (groups[((IntProgressionIterator) leadingIterator).nextInt()] == 0);
                                        return false;
                                    }
                                }
                                // The sixth and seventh groups both zero leaves only :: and ::1,
                                // the unspecified and loopback addresses.
                                int sixth = groups[5];
                                if (sixth == 0 && groups[6] == 0) {
                                    int last = groups[7];
                                    if (last != 0 && last != 1) {
                                        return false;
                                    }
                                } else {
                                    // IPv4-mapped address
                                    if (sixth != 65535) {
                                        return false;
                                    }
                                    long mapped = (long) groups[6] << 16 | groups[7];
                                    if (mapped >>> 24 != 127L && mapped != 0L) {
                                        return false;
                                    }
                                }
                            } else {
                                // Parses dotted IPv4 in the lenient forms URL hosts allow: one to
                                // four parts, each decimal, octal with a leading 0, or hex with
                                // "0x", the last part filling all remaining low-order bytes.
                                List octets = StringsKt.split(hostName, new char[]{'.'}, false, 0);
                                int size = octets.size();
                                Long address;
                                parsed: {
                                    invalid: {
                                        if (1 <= size && size < 5) {
                                            ArrayList values = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(octets, 10));
                                            for (String part : (List<String>) octets) {
                                                if (part.length() == 0) {
                                                    break invalid;
                                                }
                                                Long value;
                                                // Hex parts allow one to eight digits after "0x";
                                                // the input was lowercased earlier, so "0X" arrives
                                                // as "0x".
                                                if (part.startsWith("0x")) {
                                                    String digits = part.substring(2);
                                                    Intrinsics.checkNotNullExpressionValue(digits, "substring(...)");
                                                    if (digits.length() <= 0 || digits.length() > 8) {
                                                        digits = null;
                                                    }
                                                    if (digits != null) {
                                                        value = StringsKt.toLongOrNull(digits, 16);
                                                    } else {
                                                        value = null;
                                                    }
                                                } else if (part.length() > 1 && part.startsWith("0")) {
                                                    // A leading zero on a multi-digit part means octal,
                                                    // as in "0177" for 127; at most eleven octal digits
                                                    // are accepted.
                                                    String digits = part.substring(1);
                                                    Intrinsics.checkNotNullExpressionValue(digits, "substring(...)");
                                                    if (digits.length() > 11) {
                                                        digits = null;
                                                    }
                                                    if (digits != null) {
                                                        value = StringsKt.toLongOrNull(digits, 8);
                                                    } else {
                                                        value = null;
                                                    }
                                                } else {
                                                    decimal: {
                                                        // Decimal parts must be one to ten characters, all
                                                        // of them digits; otherwise the part becomes null
                                                        // and the host is rejected.
                                                        if (part.length() <= 10) {
                                                            int index = 0;
                                                            while (true) {
                                                                if (index >= part.length()) {
                                                                    break decimal;
                                                                }
                                                                if (!Character.isDigit(part.charAt(index))) {
                                                                    break;
                                                                }
                                                                index++;
                                                            }
                                                        }
                                                        part = null;
                                                    }
                                                    if (part != null) {
                                                        value = StringsKt.toLongOrNull(part, 10);
                                                    } else {
                                                        value = null;
                                                    }
                                                }
                                                if (value != null) {
                                                    values.add(value);
                                                    continue;
                                                }
                                                break invalid;
                                            }
                                            // The last part fills the remaining low-order bytes
                                            long lastValue = ((Number) CollectionsKt.last(values)).longValue();
                                            // Every value except the last is a prefix part, one
                                            // byte each; a single-part host like "2130706433" has
                                            // no prefix.
                                            int count = values.size() - 1;
                                            if (count < 0) {
                                                count = 0;
                                            }
                                            if (count < 0) {
                                                String message = "Requested element count " + count + " is less than zero.";
                                                throw new IllegalArgumentException(message.toString());
                                            }
                                            if (count != 0) {
                                                if (count >= values.size()) {
                                                    otherParts = CollectionsKt.toList(values);
                                                } else if (count != 1) {
                                                    ArrayList prefix = new ArrayList<>(count);
                                                    int taken = 0;
                                                    for (Object element : values) {
                                                        prefix.add(element);
                                                        if (++taken == count) {
                                                            break;
                                                        }
                                                    }
                                                    int prefixSize = prefix.size();
                                                    if (prefixSize != 0) {
                                                        if (prefixSize != 1) {
                                                            otherParts = prefix;
                                                        } else {
                                                            otherParts = Collections.singletonList(prefix.get(0));
                                                            Intrinsics.checkNotNullExpressionValue(otherParts, "singletonList(...)");
                                                        }
                                                    }
                                                } else {
                                                    if (values.isEmpty()) {
                                                        throw new NoSuchElementException("List is empty.");
                                                    }
                                                    otherParts = Collections.singletonList(values.get(0));
                                                    Intrinsics.checkNotNullExpressionValue(otherParts, "singletonList(...)");
                                                }
                                            }
                                            // Each prefix part must fit in one byte; a single
                                            // value over 255 rejects the host.
                                            byteRange: {
                                                if (!otherParts.isEmpty()) {
                                                    Iterator partIterator = otherParts.iterator();
                                                    do {
                                                        if (!partIterator.hasNext()) {
                                                            break byteRange;
                                                        }
                                                    } while (((Number) partIterator.next()).longValue() <= 255L);
                                                    break invalid;
                                                }
                                            }
                                            // The last value must fit in the bytes left after the
                                            // prefix: for "127.1" the prefix is [127], so the last
                                            // value must be below 1<<24.
                                            if (lastValue < 1L << (4 - otherParts.size()) * 8) {
                                                Iterator partIterator = otherParts.iterator();
                                                int index = 0;
                                                long combined = 0L;
                                                while (partIterator.hasNext()) {
                                                    Object element = partIterator.next();
                                                    int next = index + 1;
                                                    if (index < 0) {
                                                        throw new ArithmeticException("Index overflow has happened.");
                                                    }
                                                    // Prefix part i lands in byte 3-i from the low end,
                                                    // so "127.1" becomes 127<<24 | 1 = 0x7F000001.
                                                    combined |= ((Number) element).longValue() << (3 - index) * 8;
                                                    index = next;
                                                }
                                                address = combined | lastValue;
                                                break parsed;
                                            }
                                        }
                                    }
                                    address = null;
                                }
                                if (address == null) {
                                    return false;
                                }
                                long addressValue = address;
                                if (addressValue >>> 24 != 127L && addressValue != 0L) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tries the string as-is first. On failure it retries once after encoding spaces as %20 and
     * double quotes as %22 and deleting '|', characters java.net.URI rejects. Returns null if both
     * attempts fail.
     */
    public static URI parseUriSafe(String str) {
        Object parsed;
        try {
            parsed = new URI(str);
        } catch (Throwable th) {
            parsed = new Result.Failure(th);
        }
        URI uri = (URI) (parsed instanceof Result.Failure ? null : parsed);
        if (uri == null) {
            // Retry after escaping characters that URI rejects
            Object retried;
            try {
                // The escaped copy is used only for this parse; the caller's string is unchanged.
                retried = new URI(StringsKt.replace(StringsKt.replace(StringsKt.replace(str, " ", "%20", false), "|", "", false), "\"", "%22", false));
            } catch (Throwable th) {
                retried = new Result.Failure(th);
            }
            uri = (URI) (retried instanceof Result.Failure ? null : retried);
        }
        return uri;
    }

    /**
     * Reads the whole file into one array sized from file.length(). Files over Integer.MAX_VALUE
     * bytes are refused up front.
     */
    public static byte[] readBytes(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            byte[] bytes;
            try {
                long fileLength = file.length();
                if (fileLength > Integer.MAX_VALUE) {
                    throw new OutOfMemoryError("File " + file + "" + fileLength + " bytes) to fit in memory.");
                }
                int length = (int) fileLength;
                bytes = new byte[length];
                int remaining = length;
                int offset = 0;
                // read may return fewer bytes than asked, so it repeats until the array is full or
                // the stream ends.
                while (remaining > 0) {
                    int read = fileInputStream.read(bytes, offset, remaining);
                    if (read < 0) {
                        break;
                    }
                    remaining -= read;
                    offset += read;
                }
                // If the file shrank after its length was taken, the array is trimmed to the bytes
                // actually read.
                if (remaining > 0) {
                    bytes = Arrays.copyOf(bytes, offset);
                    Intrinsics.checkNotNullExpressionValue(bytes, "copyOf(...)");
                } else {
                    // The file grew while reading; collect the rest
                    int extraByte = fileInputStream.read();
                    // A successful one-byte probe past the expected length means more data
                    // follows; it and everything after it are buffered and appended.
                    if (extraByte != -1) {
                        ByteArrayOutputStream extraOutput = new ByteArrayOutputStream(8193);
                        extraOutput.write(extraByte);
                        byte[] buffer = new byte[8192];
                        for (int read = fileInputStream.read(buffer); read >= 0; read = fileInputStream.read(buffer)) {
                            extraOutput.write(buffer, 0, read);
                        }
                        // A negative sum means the int size overflowed, which is reported as out
                        // of memory instead of allocating a wrong size.
                        int size = extraOutput.size() + length;
                        if (size < 0) {
                            throw new OutOfMemoryError("File " + file + " is too big to fit in memory.");
                        }
                        byte[] extra = extraOutput.toByteArray();
                        bytes = Arrays.copyOf(bytes, size);
                        Intrinsics.checkNotNullExpressionValue(bytes, "copyOf(...)");
                        System.arraycopy(extra, 0, bytes, length, extraOutput.size());
                    }
                }
            } catch (Throwable th) {
                // On failure the stream is closed with the failure attached, then the original
                // throwable propagates; on success it is closed normally below.
                try {
                    throw th;
                } finally {
                    closeWithSuppressed(fileInputStream, th);
                }
            }
            fileInputStream.close();
            return bytes;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Decodes the file as UTF-8 in 8192-character chunks and returns the full text; the reader is
     * closed on both success and failure.
     */
    public static String readText(File file) {
        try {
            Charset charset = Charsets.UTF_8;
            Intrinsics.checkNotNullParameter(charset, "charset");
            InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(file), charset);
            String text;
            try {
                StringWriter writer = new StringWriter();
                char[] buffer = new char[8192];
                for (int read = inputStreamReader.read(buffer); read >= 0; read = inputStreamReader.read(buffer)) {
                    writer.write(buffer, 0, read);
                }
                text = writer.toString();
                Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    closeWithSuppressed(inputStreamReader, th);
                }
            }
            inputStreamReader.close();
            return text;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Writes one "<id>.state" file for each non-incognito tab that has saved state, then tabs.json
     * listing those tabs in order (id, url, title) and the current tab's id. Last, it deletes
     * every other .state file in the folder, so the folder ends up matching this save.
     */
    public static void saveTabs(Context ctx, ArrayList tabs, Tab active) {
        try {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            Intrinsics.checkNotNullParameter(tabs, "tabs");
            File file = new File(ctx.getFilesDir(), "tabs");
            file.mkdirs();
            LinkedHashSet linkedHashSet = new LinkedHashSet<>();
            JSONArray jSONArray = new JSONArray();
            ArrayList savedTabs = new ArrayList<>();
            for (Object element : tabs) {
                // Incognito tabs never reach disk: they get neither a state file nor an entry in
                // tabs.json.
                if (!((Tab) element).incognito) {
                    savedTabs.add(element);
                }
            }
            Iterator it = savedTabs.iterator();
            while (it.hasNext()) {
                Tab tab = (Tab) it.next();
                byte[] state = null;
                WebView webView = tab.webView;
                if (webView != null) {
                    Bundle outState = new Bundle();
                    // WebView.saveState returns null when nothing could be saved; otherwise the
                    // bundle is flattened through a Parcel into bytes, and the parcel is recycled
                    // even if flattening fails.
                    if (webView.saveState(outState) != null) {
                        Parcel obtain = Parcel.obtain();
                        Intrinsics.checkNotNullExpressionValue(obtain, "obtain(...)");
                        try {
                            outState.writeToParcel(obtain, 0);
                            state = obtain.marshall();
                            Intrinsics.checkNotNullExpressionValue(state, "marshall(...)");
                        } finally {
                            obtain.recycle();
                        }
                    }
                    // Falls back to the tab's previously stored state when the live WebView could
                    // not produce one, and likewise when the tab has no WebView.
                    if (state == null) {
                        state = tab.savedState;
                    }
                } else {
                    state = tab.savedState;
                }
                long id = tab.id;
                if (state != null) {
                    // Any existing state file for the same id is overwritten.
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(file, id + ".state"));
                    try {
                        fileOutputStream.write(state);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            closeWithSuppressed(fileOutputStream, th);
                        }
                    }
                    fileOutputStream.close();
                    // Records the file as kept so the cleanup below spares it.
                    linkedHashSet.add(id + ".state");
                }
                // A null URL is stored as an empty string so the entry always has a url value.
                jSONArray.put(new JSONObject().put("", id).put("url", tab.url != null ? tab.url : "").put("title", tab.title));
            }
            JSONObject put2 = new JSONObject().put("tabs", jSONArray);
            // An incognito current tab is not written out, so it is treated as if no tab were
            // current.
            if (active != null && active.incognito) {
                active = null;
            }
            // -1 marks "no current tab".
            JSONObject put3 = put2.put("current", active != null ? active.id : -1L);
            File file2 = new File(file, "tabs.json");
            String jSONObject = put3.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject, "toString(...)");
            Charset charset = Charsets.UTF_8;
            Intrinsics.checkNotNullParameter(charset, "charset");
            FileOutputStream fileOutputStream2 = new FileOutputStream(file2);
            try {
                writeText(fileOutputStream2, jSONObject, charset);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    closeWithSuppressed(fileOutputStream2, th);
                }
            }
            fileOutputStream2.close();
            // Remove state files of tabs that were not saved this time
            File[] listFiles = file.listFiles();
            // listFiles returns null when the directory cannot be read, in which case cleanup is
            // skipped.
            if (listFiles != null) {
                ArrayList staleFiles = new ArrayList<>();
                for (File stateFile : listFiles) {
                    String name = stateFile.getName();
                    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
                    // Example: if tabs 3 and 7 were saved before and only tab 3 has state now,
                    // 3.state is rewritten and 7.state is deleted. Files not ending in .state,
                    // such as tabs.json, are left alone.
                    if (name.endsWith(".state") && !linkedHashSet.contains(stateFile.getName())) {
                        staleFiles.add(stateFile);
                    }
                }
                for (File staleFile : (ArrayList<File>) staleFiles) {
                    staleFile.delete();
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Appends a borderless, accent-colored button whose label keeps its original case. Its click
     * listener receives the shared holder, the result handler and the button's url.
     */
    public static final void addButton(Activity activity, Ref.ObjectRef callbackHolder, ResultHandler resultHandler, LinearLayout linearLayout, String label, String url) {
        Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(activity.getColor(R.color.accent));
        button.setOnClickListener(new DismissActionClickListener(callbackHolder, resultHandler, url, 1));
        linearLayout.addView(button);
    }

    /**
     * Each set bit in mask replaces an argument with a fixed value: 8 sets the size to 15, 16
     * drops the color, 32 turns bold off and 64 turns monospace off. With those bits clear the
     * text is both bold and monospace. Example: mask 96 gives plain text at the given size and
     * color.
     */
    public static void addTextView(Activity activity, LinearLayout linearLayout, String text, float textSize, Integer color, int mask) {
        int bold;
        int monospace;
        if ((mask & 8) != 0) {
            textSize = 15.0f;
        }
        if ((mask & 16) != 0) {
            color = null;
        }
        if ((mask & 32) != 0) {
            bold = 0;
        } else {
            bold = 1;
        }
        if ((mask & 64) != 0) {
            monospace = 0;
        } else {
            monospace = 1;
        }
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextIsSelectable(true);
        if (color != null) {
            textView.setTextColor(color.intValue());
        }
        if (bold != 0) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        if (monospace != 0) {
            textView.setTypeface(Typeface.MONOSPACE);
        }
        // Adds 6dp of padding above and below, converted to pixels for the screen density.
        textView.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, activity.getResources().getDisplayMetrics()), 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, activity.getResources().getDisplayMetrics()));
        linearLayout.addView(textView);
    }

    /**
     * Converts a half-open [start, end) into an inclusive IntRange, so (0, 3) gives 0..2. end
     * equal to Integer.MIN_VALUE returns the empty range instead of letting end - 1 wrap to
     * Integer.MAX_VALUE.
     */
    public static IntRange exclusiveRange(int start, int end) {
        return end <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(start, end - 1);
    }

    /**
     * Rewrites an http URL whose host falls in one of the zones to https; any other URL, or a
     * string that cannot be parsed, is returned unchanged.
     */
    public static String upgradeToHttps(String url, List zones) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(zones, "zones");
        URI uri = parseUriSafe(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            String str;
            if (scheme != null) {
                str = scheme.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(str, "toLowerCase(...)");
            } else {
                str = null;
            }
            // The scheme is compared case-insensitively; a URI without a host cannot match,
            // because hostMatchesZones returns false for null.
            if (Intrinsics.areEqual(str, "http") && hostMatchesZones(uri.getHost(), zones)) {
                int port = uri.getPort();
                String rest = "";
                String portPart = port == 80 || uri.getPort() <= 0 ? "" : ":" + uri.getPort();
                String part = StringsKt.substringAfter(url, "://", url);
                // Path, query and fragment are copied verbatim from the original text, starting at
                // the first '/', '?' or '#' after "://", so the original escaping is preserved.
                int y = StringsKt.indexOfAny(part, new char[]{'/', '?', '#'}, 0, false);
                if (y >= 0) {
                    rest = part.substring(y);
                    Intrinsics.checkNotNullExpressionValue(rest, "substring(...)");
                }
                // The authority is rebuilt from the parsed host and port, so any user info in the
                // original is not carried over.
                url = "https://" + uri.getHost() + portPart + rest;
            }
        }
        return url;
    }

    /**
     * Encodes the string in the given charset and writes it to the stream without closing it.
     * Strings under 16384 characters are encoded in one step. Longer ones go in 8192-character
     * chunks, so the full encoded copy is never held in memory.
     */
    public static final void writeText(FileOutputStream fileOutputStream, String str, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(charset, "charset");
        if (str.length() < 16384) {
            byte[] bytes = str.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fileOutputStream.write(bytes);
            return;
        }
        CharsetEncoder encoder = charset.newEncoder();
        CodingErrorAction action = CodingErrorAction.REPLACE;
        // Malformed or unmappable input is replaced rather than raising an error, which matches
        // what getBytes does on the short path.
        CharsetEncoder onUnmappableCharacter = encoder.onMalformedInput(action).onUnmappableCharacter(action);
        CharBuffer allocate = CharBuffer.allocate(8192);
        Intrinsics.checkNotNull(onUnmappableCharacter);
        // Sized for the worst case of one full char chunk, so a single encode call never runs out
        // of output space; for UTF-8 (3 bytes per char at most) that is 24576 bytes.
        ByteBuffer allocate2 = ByteBuffer.allocate(8192 * (int) (float) Math.ceil(onUnmappableCharacter.maxBytesPerChar()));
        Intrinsics.checkNotNullExpressionValue(allocate2, "allocate(...)");
        // Number of characters carried over from the previous chunk (an unfinished surrogate pair)
        int carried = 0;
        int end;
        for (int start = 0; start < str.length(); start = end) {
            // Each chunk takes up to 8192 chars, minus the slot held by a char carried over from
            // the previous round.
            int min = Math.min(8192 - carried, str.length() - start);
            end = start + min;
            char[] array = allocate.array();
            Intrinsics.checkNotNullExpressionValue(array, "array(...)");
            // New chars are copied after any carried char at index 0, and the limit covers both.
            str.getChars(start, end, array, carried);
            ((Buffer) allocate).limit(min + carried);
            int length = str.length();
            carried = 1;
            // endOfInput is true only for the final chunk, so the encoder may hold back an
            // unpaired high surrogate at a chunk boundary until its partner arrives. The result
            // must be underflow, meaning every char the encoder could take was taken; otherwise it
            // throws IllegalStateException.
            if (!onUnmappableCharacter.encode(allocate, allocate2, end == length).isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            fileOutputStream.write(allocate2.array(), 0, allocate2.position());
            // A leftover char, such as a high surrogate whose low half is in the next chunk, is
            // moved to index 0. carried stays 1 so the next copy starts after it; with nothing
            // left over, carried drops back to 0.
            if (allocate.position() != allocate.limit()) {
                allocate.put(0, allocate.get());
            } else {
                carried = 0;
            }
            ((Buffer) allocate).clear();
            ((Buffer) allocate2).clear();
        }
    }

    /** Rethrows any throwable without declaring checked exceptions. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at run time, so any Throwable passes through
        // unchanged; the return type only lets callers write "throw sneakyThrow(e)".
        throw (T) thrown;
    }
}
