package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A form body as the app posts it (globs/HTTP.POST): name=value pairs joined by '&', values
 * URL-encoded in MySQL.charset, which is windows-1252 until the login has read
 * character_set_connection and UTF-8 after. The charset is told from the bytes: UTF-8 when every
 * value is valid UTF-8, windows-1252 otherwise. The reply goes back in the same charset, since
 * the app reads it in MySQL.charset too.
 */
final class Form
{
    static final Charset CP1252 = Charset.forName("windows-1252");

    private final Map<String, List<String>> fields = new LinkedHashMap<>();
    final Charset charset;

    Form(byte[] body)
    {
        Map<String, List<byte[]>> raw = new LinkedHashMap<>();
        boolean utf8 = true;
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&"))
        {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = new String(decode(eq < 0 ? pair : pair.substring(0, eq)), StandardCharsets.ISO_8859_1);
            byte[] value = decode(eq < 0 ? "" : pair.substring(eq + 1));
            utf8 &= isUtf8(value);
            raw.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        charset = utf8 ? StandardCharsets.UTF_8 : CP1252;
        raw.forEach((name, values) -> values.forEach(v ->
                fields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(v, charset))));
    }

    static Form read(HttpExchange ex) throws IOException
    {
        return new Form(ex.getRequestBody().readAllBytes());
    }

    /** The first value of a field, or null. */
    String get(String name)
    {
        List<String> values = fields.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Every value of a repeated field (e.g. query[]), in order. */
    List<String> all(String name)
    {
        return fields.getOrDefault(name, List.of());
    }

    /** Sends a text reply with its length. */
    static void reply(HttpExchange ex, int status, String text, Charset charset) throws IOException
    {
        byte[] bytes = text.getBytes(charset);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=" + charset.name());
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    // %XX and '+' as URLEncoder writes them; other characters are taken as they are
    private static byte[] decode(String s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '+')
                out.write(' ');
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
            {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
                out.write(c);
        }
        return out.toByteArray();
    }

    private static boolean isUtf8(byte[] b)
    {
        try
        {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
            return true;
        }
        catch (CharacterCodingException e) { return false; }
    }
}
