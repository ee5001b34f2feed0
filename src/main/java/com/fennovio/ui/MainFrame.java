/*
 * Builds the application window and picks its first screen from the stored API settings. A card
 * panel switches between a missing-key notice, a loading screen and the orders table, and an
 * optional log pane sits below it. The constructor copies the stored URL and key into ApiClient's
 * static fields, and the Refresh item and fetchAndShowOrders read them back from there. Orders are
 * fetched on a SwingWorker and loaded into OrdersPanel when it finishes. The debugger toggle and
 * the language choice are written back through DatabaseManager settings.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MainFrame extends JFrame {

    /**
     * Card names tie each panel to cardLayout.show; a name passed to show must match the name used
     * in cardPanel.add, or the switch does nothing.
     */
    private static final String CARD_NO_KEY = "NO_KEY";
    private static final String CARD_ORDERS = "ORDERS";
    private static final String CARD_LOADING = "LOADING";

    private static final Color BG_TITLE_BAR = new Color(0x0D1117);
    private static final Color FG_TITLE = new Color(0xDFE6E9);

    private final CardLayout cardLayout = new CardLayout();
    private final JPanel cardPanel = new JPanel(cardLayout);
    private final NoApiKeyPanel noKeyPanel = new NoApiKeyPanel();
    private final OrdersPanel ordersPanel = new OrdersPanel();
    private final LoadingPanel loadingPanel = new LoadingPanel();
    private final JPanel debuggerPanel = new JPanel(new BorderLayout());
    private final JTextPane debuggerTextPane = new JTextPane();
    /**
     * Read from the "showdebugger" setting in the constructor, then flipped and saved by the menu
     * toggle; it decides both the pane's visibility and the menu item's label.
     */
    private boolean debuggerVisible = false;

    public MainFrame() {
        super(Translator.get("DTF Desktop"));
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1280, 820);
        setMinimumSize(new Dimension(900, 600));
        setLocationRelativeTo(null);

        // Only the text "true", in any letter case, turns the pane on; a missing setting or any
        // other value leaves it hidden.
        debuggerVisible = "true".equalsIgnoreCase(DatabaseManager.getInstance().getSetting("showdebugger"));

        // The menu is built after debuggerVisible is loaded so that the toggle item starts with
        // the matching Show or Hide label.
        setJMenuBar(buildMenuBar());

        // Use BorderLayout so debugger can be at bottom
        setLayout(new BorderLayout());
        
        cardPanel.setBackground(new Color(0x12172A));
        cardPanel.add(noKeyPanel, CARD_NO_KEY);
        cardPanel.add(ordersPanel, CARD_ORDERS);
        cardPanel.add(loadingPanel, CARD_LOADING);
        add(cardPanel, BorderLayout.CENTER);

        // Must run after setLayout(BorderLayout), since it adds the log pane to the SOUTH region
        // of the frame.
        setupDebuggerPanel();
        debuggerPanel.setVisible(debuggerVisible);

        String url = DatabaseManager.getInstance().getSetting("apiurl");
        String key = DatabaseManager.getInstance().getSetting("apikey");
        // Copied even when blank or null, so the Refresh item's own blank check sees the same
        // values as the check below.
        ApiClient.API_URL = url;
        ApiClient.API_KEY = key;
        // A missing or blank URL or key shows the notice card and skips the fetch; both must be
        // present to start loading.
        if (url == null || url.isBlank() || key == null || key.isBlank()) {
            cardLayout.show(cardPanel, CARD_NO_KEY);
        } else {
            cardLayout.show(cardPanel, CARD_LOADING);
            fetchAndShowOrders();
        }
    }

    private void setupDebuggerPanel() {
        debuggerTextPane.setEditable(false);
        debuggerTextPane.setBackground(Color.WHITE);
        JScrollPane scroll = new JScrollPane(debuggerTextPane);
        scroll.setPreferredSize(new Dimension(0, 150));
        debuggerPanel.add(scroll, BorderLayout.CENTER);
        add(debuggerPanel, BorderLayout.SOUTH);

        // Each log entry becomes one line "[HH:mm:ss] message" in the pane; entries of type ERROR
        // are drawn in red and all others in black.
        Debugger.setUiListener(log -> {
            StyledDocument doc = debuggerTextPane.getStyledDocument();
            Style style = debuggerTextPane.addStyle("Style", null);
            
            if ("ERROR".equals(log.getType())) {
                StyleConstants.setForeground(style, Color.RED);
            } else {
                StyleConstants.setForeground(style, Color.BLACK);
            }
            
            try {
                // The entry's timestamp is treated as epoch milliseconds and shown as 24-hour
                // local time.
                String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date(log.getTimestamp()));
                doc.insertString(doc.getLength(), "[" + timestamp + "] " + log.getMessage() + "\n", style);
                
                // cap by lines roughly (every entry adds 1 newline)
                Element root = doc.getDefaultRootElement();
                // One paragraph element per line. Once there are more than 10000, everything
                // before the start of element 5000 is removed; for example, with 10001 elements
                // the first 5000 lines go and about 5001 remain.
                int lines = root.getElementCount();
                if (lines > 10000) {
                    int endOfRemovalLine = 5000;
                    doc.remove(0, root.getElement(endOfRemovalLine).getStartOffset());
                }
                
                // Moving the caret to the end keeps the scroll pane following the newest entry.
                debuggerTextPane.setCaretPosition(doc.getLength());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private JMenuBar buildMenuBar() {
        JMenuBar bar = new JMenuBar();
        bar.setBackground(BG_TITLE_BAR);
        bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x0F3460)));

        JMenu optionsMenu = new JMenu(Translator.get("Options"));
        optionsMenu.setForeground(FG_TITLE);
        optionsMenu.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        JMenuItem apiItem = new JMenuItem(Translator.get("API Setting"));
        styleMenuItem(apiItem);
        apiItem.addActionListener(e -> openApiSettings());
        optionsMenu.add(apiItem);

        JMenuItem notificationItem = new JMenuItem(Translator.get("Notification Settings"));
        styleMenuItem(notificationItem);
        notificationItem.addActionListener(e -> new NotificationSettingsDialog(this).setVisible(true));
        optionsMenu.add(notificationItem);

        JMenuItem foldersItem = new JMenuItem(Translator.get("Folders"));
        styleMenuItem(foldersItem);
        foldersItem.addActionListener(e -> new FolderSettingsDialog(this).setVisible(true));
        optionsMenu.add(foldersItem);

        // Language Submenu
        JMenu langMenu = new JMenu(Translator.get("Language"));
        langMenu.setForeground(FG_TITLE);
        langMenu.setFont(new Font("Segoe UI", Font.PLAIN, 13));

        String currentLang = DatabaseManager.getInstance().getSetting("language");
        if (currentLang == null || currentLang.isBlank()) currentLang = "en";

        JRadioButtonMenuItem engItem = new JRadioButtonMenuItem("English", "en".equals(currentLang));
        JRadioButtonMenuItem espItem = new JRadioButtonMenuItem("Español", "es".equals(currentLang));

        ButtonGroup langGroup = new ButtonGroup();
        langGroup.add(engItem);
        langGroup.add(espItem);

        ActionListener langAction = e -> {
            // Only two items share this listener, so any source other than engItem counts as
            // Spanish.
            String langCode = (e.getSource() == engItem) ? "en" : "es";
            // The choice is only saved and the restart notice only shown when it differs from the
            // stored value, where none counts as English. Picking the current language again is a
            // no-op.
            String storedLang = DatabaseManager.getInstance().getSetting("language");
            if (!langCode.equals(storedLang == null || storedLang.isBlank() ? "en" : storedLang)) {
                DatabaseManager.getInstance().setSetting("language", langCode);
                JOptionPane.showMessageDialog(this, 
                    Translator.get("Language changed. Please restart the application to apply changes."), 
                    Translator.get("Restart Required"), 
                    JOptionPane.INFORMATION_MESSAGE);
            }
        };

        engItem.addActionListener(langAction);
        espItem.addActionListener(langAction);

        styleMenuItem(engItem);
        styleMenuItem(espItem);
        langMenu.add(engItem);
        langMenu.add(espItem);
        optionsMenu.add(new JSeparator());
        optionsMenu.add(langMenu);
        optionsMenu.add(new JSeparator());

        JMenuItem refreshItem = new JMenuItem(Translator.get("Refresh Orders"));
        styleMenuItem(refreshItem);
        refreshItem.addActionListener(e -> {
            // With no URL or key configured, Refresh silently does nothing rather than showing the
            // loading or orders card.
            if (ApiClient.API_URL != null && !ApiClient.API_URL.isBlank()
                    && ApiClient.API_KEY != null && !ApiClient.API_KEY.isBlank()) {
                fetchAndShowOrders();
            }
        });
        optionsMenu.add(refreshItem);

        JMenuItem debuggerItem = new JMenuItem(debuggerVisible ? Translator.get("Hide Debugger") : Translator.get("Show Debugger"));
        styleMenuItem(debuggerItem);
        // The new state is applied to the pane, saved as "true" or "false", and reflected in the
        // label; revalidate lets the BorderLayout give the freed or claimed space to the card
        // panel.
        debuggerItem.addActionListener(e -> {
            debuggerVisible = !debuggerVisible;
            debuggerPanel.setVisible(debuggerVisible);
            DatabaseManager.getInstance().setSetting("showdebugger", String.valueOf(debuggerVisible));
            debuggerItem.setText(debuggerVisible ? Translator.get("Hide Debugger") : Translator.get("Show Debugger"));
            revalidate();
            repaint();
        });
        optionsMenu.add(debuggerItem);

        bar.add(optionsMenu);
        return bar;
    }

    /**
     * Shared by every item in the Options menu, including the radio items, so they all get the
     * same colors, font and padding.
     */
    private static void styleMenuItem(JMenuItem item) {
        item.setBackground(new Color(0x1A1A2E));
        item.setForeground(new Color(0xDFE6E9));
        item.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        item.setBorder(new EmptyBorder(6, 14, 6, 14));
    }

    /**
     * The dialog hands back the URL and the fetched orders through the callback, which loads them
     * and switches to the orders card even if the notice card was showing.
     */
    private void openApiSettings() {
        ApiSettingsDialog dialog = new ApiSettingsDialog(this,
                (url, ordersData) -> {
                    ordersPanel.loadOrders(ordersData, url);
                    cardLayout.show(cardPanel, CARD_ORDERS);
                });
        dialog.setVisible(true);
    }

    /**
     * The API call runs off the event thread in doInBackground, and done() runs back on the event
     * thread, so the panel and dialogs are only touched there.
     */
    private void fetchAndShowOrders() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        SwingWorker<ApiClient.ApiResponse, Void> worker = new SwingWorker<>() {
            @Override
            protected ApiClient.ApiResponse doInBackground() throws Exception {
                return ApiClient.fetchOrders();
            }

            @Override
            protected void done() {
                // The wait cursor and the loading card are left before the result is checked, so
                // both are cleared on success, on API failure and on exceptions alike.
                setCursor(Cursor.getDefaultCursor());
                cardLayout.show(cardPanel, CARD_ORDERS);
                try {
                    ApiClient.ApiResponse resp = get();
                    if (resp.isSuccess()) {
                        var data = resp.getOrders();
                        // Null orders are replaced with an empty list, so a successful but empty
                        // reply still loads an empty table.
                        ordersPanel.loadOrders(data != null ? data : List.of(), ApiClient.API_URL);
                        Debugger.log("MainFrame.fetchAndShowOrders", Translator.get("Successfully fetched orders"));
                    } else {
                        // When the reply carries no message, a fixed fallback text is used, so the
                        // log line and the dialog never show null.
                        String msg = resp.getMessage() != null ? resp.getMessage() : Translator.get("API returned success=false");
                        Debugger.error("MainFrame.fetchAndShowOrders", Translator.get("Failed to fetch orders: {0}", msg));
                        JOptionPane.showMessageDialog(MainFrame.this,
                                Translator.get("Failed to load orders:\n{0}", msg),
                                Translator.get("Error"), JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    // get() wraps a failure from doInBackground in an ExecutionException, so its
                    // cause holds the real error; if there is no cause, the caught exception
                    // itself is reported.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    Debugger.error("MainFrame.fetchAndShowOrders", Translator.get("Connection error: {0}", cause.getMessage()));
                    JOptionPane.showMessageDialog(MainFrame.this,
                            Translator.get("Connection error:\n{0}", cause.getMessage()),
                            Translator.get("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };
        worker.execute();
    }
}
