package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the licence server, jcomet/.licenze/licenze.php (globs/Gest_Lic.checkLic). It
 * always refuses: the reply holds no "key = value" field, so no licence record is valid.
 */
final class Licenze implements HttpHandler
{
    @Override
    public void handle(HttpExchange ex) throws IOException
    {
        Form form = Form.read(ex);
        Form.reply(ex, 200, "KO|Licenza non valida!", form.charset);
    }
}
