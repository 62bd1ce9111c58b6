package br.talnovik.chicabana.util;

/**
 * VideosPlayLista keeps an instance but parses its answers with org.json itself.
 */
public class JSONParser {
}
