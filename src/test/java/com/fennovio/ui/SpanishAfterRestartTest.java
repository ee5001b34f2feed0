package com.fennovio.ui;

import static com.fennovio.TestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennovio.db.DatabaseManager;
import com.fennovio.util.Translator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A program started with Spanish stored speaks Spanish; its own JVM is the restart. */
class SpanishAfterRestartTest {

    @AfterAll
    static void backToEnglish() {
        DatabaseManager.getInstance().setSetting("language", "en");
    }

    @Test
    void storedSpanishTranslatesTheProgramAndItsArguments() throws Exception {
        DatabaseManager.getInstance().setSetting("language", "es");
        MainFrame frame = onEdt(MainFrame::new);
        assertEquals("Opciones", onEdt(() -> frame.getJMenuBar().getMenu(0).getText()));
        assertEquals("3 pedidos nuevos añadidos", Translator.get("{0} new orders added", 3));
        assertEquals("Pedido #7 - Ana", Translator.get("Order #{0} - {1}", 7, "Ana"));
        assertEquals("No entry 5 stays", Translator.get("No entry {0} stays", 5));
    }
}
