package br.talnovik.chicabana.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Get_Webpage {

    private final String url;

    public Get_Webpage(String url) {
        this.url = url;
    }

    /**
     * The page's body as UTF-8 text. Throws when the page can't be fetched, an HTTP error included.
     */
    public String get_webpage_source() throws IOException {
        InputStream input = new URL(url).openStream();
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return body.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
