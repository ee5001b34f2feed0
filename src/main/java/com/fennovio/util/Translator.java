package com.fennovio.util;

import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Translates the program's English texts, which are the keys, into the stored language. The
 * language is read once, on first use, so a change takes effect after a restart.
 */
public final class Translator {

    /**
     * Null until the first get(). It is only read and set inside the synchronized texts().
     */
    private static Map<String, String> texts;

    private Translator() {
    }

    /**
     * Returns the text in the current language, or the English text when it has no entry, with
     * {0}, {1}, … replaced by the args in order.
     */
    public static String get(String text, Object... args) {
        String result = texts().getOrDefault(text, text);
        for (int i = 0; i < args.length; i++) {
            // Placeholders are filled in order, so a value that itself contains "{1}" is filled by
            // the next arg. A placeholder with no arg stays as written.
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    private static synchronized Map<String, String> texts() {
        if (texts == null) {
            // The language setting is read from the database only on this first call.
            texts = load(DatabaseManager.getInstance().getSetting("language"));
        }
        return texts;
    }

    /**
     * English needs no table; any other language reads its map from /i18n/<language>.json.
     */
    private static Map<String, String> load(String language) {
        // A missing, blank or "en" setting leaves every key as its own English text.
        if (language == null || language.isBlank() || "en".equals(language)) {
            return Map.of();
        }
        try (InputStream in = Translator.class.getResourceAsStream("/i18n/" + language + ".json")) {
            if (in == null) {
                Debugger.error("Translator", "No texts for language " + language);
                return Map.of();
            }
            return new ObjectMapper().readValue(in, new TypeReference<Map<String, String>>() {});
        } catch (IOException e) {
            Debugger.error("Translator", e.getMessage());
            return Map.of();
        }
    }
}
