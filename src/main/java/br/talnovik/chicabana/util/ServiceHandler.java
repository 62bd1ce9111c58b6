package br.talnovik.chicabana.util;

import java.io.IOException;

public class ServiceHandler {

    /**
     * The response body of url, or null when the call fails. Only GET (method 1) is made.
     */
    public String makeServiceCall(String url, int method) {
        try {
            return new Get_Webpage(url).get_webpage_source();
        } catch (IOException e) {
            return null;
        }
    }
}
