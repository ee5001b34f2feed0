/*
 * Starts the Swing application on the event dispatch thread, installing a dark theme before the
 * main window is built. applyDarkTheme first tries to switch to Nimbus, falling back to the system
 * look and feel only if setting Nimbus throws. It then writes colours into UIManager defaults for
 * Nimbus base keys, tables, panels, menus, text fields, buttons and split panes. The theme must be
 * set before MainFrame is created, because components take their colours from these defaults as
 * they are set up.
 */
package com.fennovio;

import com.fennovio.ui.MainFrame;

import java.awt.Color;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class Main {

    public static void main(String[] args) {
        // Theme setup and frame construction both run on the event dispatch thread, where Swing
        // expects components to be created.
        SwingUtilities.invokeLater(() -> {
            // Runs first so that MainFrame and its children read the dark defaults rather than the
            // look and feel's own colours.
            applyDarkTheme();
            new MainFrame().setVisible(true);
        });
    }

    /**
     * Switches the look and feel, then overrides individual UIManager keys; the key overrides are
     * applied whichever look and feel ended up installed.
     */
    private static void applyDarkTheme() {
        // ── 1. Use Nimbus as the base look and feel if installed ──
        try {
            // Nimbus is matched by its display name; if it is not installed, the loop finds
            // nothing and the current look and feel stays in place.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    // Loading the class by name can throw, which sends control to the catch and
                    // the system look and feel.
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception e) {
            // Nimbus failed to load — fallback to system LAF
            try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
            catch (Exception ignored) {}
        }

        // ── 2. Primary palette ──
        Color bgDarkest  = new Color(0x1A1A2E); // main background
        Color bgDark     = new Color(0x1E2230); // table/viewport backgrounds
        Color bgLight    = new Color(0x12172A); // input, header and menu backgrounds
        Color fgMain     = new Color(0xDFE6E9); // primary text
        Color fgMuted    = new Color(0x95A5A6); // dimmed labels
        Color accentDark = new Color(0x0F3460); // navy accent
        Color accentBlue = new Color(0x2980B9); // blue accent / selection
        Color border     = new Color(0x2C3E50); // grid lines and dividers

        // ── 3. Core colours ──
        UIManager.put("nimbusBase",              accentDark);
        // Together with nimbusBase above, these Nimbus keys are the base colours from which Nimbus
        // derives the shades of many of its components.
        UIManager.put("nimbusBlueGrey",          bgDark);
        UIManager.put("control",                 bgDarkest);
        UIManager.put("text",                    fgMain);
        UIManager.put("menuText",                fgMain);
        UIManager.put("infoText",                fgMain);
        UIManager.put("toolTipText",             fgMain);
        UIManager.put("nimbusLightBackground",   bgLight);
        UIManager.put("nimbusSelectionBackground", accentBlue);
        UIManager.put("nimbusFocus",             accentDark);
        UIManager.put("nimbusOrange",            new Color(0xD35400)); // progress bar fill

        // ── 4. Table ──
        UIManager.put("Table.background",           bgDark);
        UIManager.put("Table.foreground",           fgMain);
        UIManager.put("Table.selectionBackground",  accentBlue);
        // Selected rows use pure white text rather than fgMain against the blue selection
        // background.
        UIManager.put("Table.selectionForeground",  Color.WHITE);
        UIManager.put("Table.gridColor",            border);
        UIManager.put("TableHeader.background",     bgLight);
        UIManager.put("TableHeader.foreground",     fgMuted);
        UIManager.put("ScrollPane.background",      bgLight);
        UIManager.put("Viewport.background",        bgDark);

        // ── 5. Panels / background surfaces ──
        UIManager.put("Panel.background",           bgDarkest);
        UIManager.put("OptionPane.background",      bgDarkest);
        UIManager.put("OptionPane.messageForeground", fgMain);

        // ── 6. Menus ──
        UIManager.put("Menu.background",            bgLight);
        UIManager.put("Menu.foreground",            fgMain);
        UIManager.put("MenuItem.background",        bgDarkest);
        UIManager.put("MenuItem.foreground",        fgMain);
        // The menu bar uses its own colour, darker than any palette entry, so it stands apart from
        // the menus below it.
        UIManager.put("MenuBar.background",        new Color(0x0D1117));
        UIManager.put("MenuBar.foreground",         fgMain);
        UIManager.put("PopupMenu.background",       bgDarkest);

        // ── 7. Input fields ──
        UIManager.put("TextField.background",       bgLight);
        UIManager.put("TextField.foreground",       fgMain);
        UIManager.put("TextField.caretForeground",  fgMain);

        // ── 8. Buttons ──
        UIManager.put("Button.background",          accentDark);
        UIManager.put("Button.foreground",          Color.WHITE);

        // ── 9. SplitPane divider ──
        UIManager.put("SplitPane.background",       bgLight);
        // The divider uses the same colour as the table grid lines.
        UIManager.put("SplitPaneDivider.background", border);
    }
}
