/*
 * Builds a modal dialog that edits the API URL and key, which are stored as settings in
 * DatabaseManager, and fills both fields from the stored values. Save checks that neither field is
 * empty, disables the dialog and runs a SwingWorker. The worker points ApiClient's static URL and
 * key at the new values and calls fetchOrders as a live test. On success it stores both settings,
 * marks the dialog saved, passes the fetched orders to the callback and closes. On failure it
 * restores ApiClient's previous values and shows an error. Cancel closes without touching settings
 * or ApiClient.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.model.Order;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog for setting and testing the API URL and API key.
 * Shows the guide text and editable fields pre-filled with the current values.
 * "Save" will test the settings against the real API before saving.
 */
public class ApiSettingsDialog extends JDialog {

    // ── Dark palette ──────────────────────────────────────────────────────
    private static final Color BG           = new Color(0x1A1A2E);
    /**
     * The dialog sets every colour on its own components and reuses values matching Main's theme
     * palette.
     */
    private static final Color BG_INPUT     = new Color(0x12172A);
    private static final Color FG_MAIN      = new Color(0xDFE6E9);
    private static final Color FG_LABEL     = new Color(0x95A5A6);
    private static final Color ACCENT       = new Color(0x0F3460);
    /**
     * The Save button colour, the same blue that Main uses for selection.
     */
    private static final Color BTN_COLOR    = new Color(0x2980B9);

    /**
     * Settings keys under which DatabaseManager stores the URL and key; they are package-private
     * so other classes in this package use the same names.
     */
    static final String SETTING_KEY_URL = "apiurl";

    static final String SETTING_KEY_API = "apikey";

    private final JTextField urlField;

    private final JTextField apiField;
    /**
     * Becomes true only after a successful test and save, and stays false if the dialog is
     * cancelled or closed.
     */
    private boolean saved = false;
    /**
     * Holds the trimmed URL that was saved, or null if nothing was saved.
     */
    private String savedUrl = null;

    /**
     * @param owner        parent frame
     * @param onSave       callback invoked after a successful save
     */
    public ApiSettingsDialog(Frame owner,
                              SaveCallback onSave) {
        // The modal flag means setVisible(true) blocks the caller until dispose, after which
        // isSaved and getSavedUrl can be read.
        super(owner, Translator.get("API Settings"), true);
        setBackground(BG);
        setResizable(false);

        JPanel root = new JPanel(new BorderLayout(0, 0));
        root.setBackground(BG);
        root.setBorder(new EmptyBorder(28, 32, 28, 32));

        // ── Title ─────────────────────────────────────────────────────────
        JLabel title = new JLabel(Translator.get("API Configuration"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 18));
        title.setForeground(FG_MAIN);
        title.setBorder(new EmptyBorder(0, 0, 16, 0));
        root.add(title, BorderLayout.NORTH);

        // ── Centre ────────────────────────────────────────────────────────
        JPanel centre = new JPanel();
        centre.setLayout(new BoxLayout(centre, BoxLayout.Y_AXIS));
        centre.setBackground(BG);

        // Guide text
        JTextArea guide = new JTextArea(
                Translator.get("The API URL is found on your WordPress admin panel.\n" +
                "Please copy your API URL from there and paste it here, then click Save."));
        guide.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        guide.setForeground(FG_LABEL);
        guide.setBackground(BG);
        guide.setEditable(false);
        guide.setWrapStyleWord(true);
        guide.setLineWrap(true);
        // The guide text cannot take focus, so Tab moves straight between the input fields.
        guide.setFocusable(false);
        guide.setBorder(null);
        // In a vertical BoxLayout, every child needs the same X alignment, or the children shift
        // against each other; all of them use LEFT_ALIGNMENT.
        guide.setAlignmentX(Component.LEFT_ALIGNMENT);
        centre.add(guide);

        centre.add(Box.createVerticalStrut(16));

        // Label above URL field
        JLabel urlLabel = new JLabel(Translator.get("API URL"));
        urlLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        urlLabel.setForeground(FG_LABEL);
        urlLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        centre.add(urlLabel);

        centre.add(Box.createVerticalStrut(6));

        // URL field
        String existingUrl = DatabaseManager.getInstance().getSetting(SETTING_KEY_URL);
        // 36 columns sets the field's preferred width, which pack uses to size the dialog.
        urlField = new JTextField(existingUrl != null ? existingUrl : "", 36);
        urlField.setBackground(BG_INPUT);
        urlField.setForeground(FG_MAIN);
        urlField.setCaretColor(FG_MAIN);
        urlField.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        urlField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACCENT, 1),
                new EmptyBorder(8, 10, 8, 10)));
        urlField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the height at 42 so the BoxLayout cannot stretch the field vertically, while the
        // width may grow freely.
        urlField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        centre.add(urlField);

        centre.add(Box.createVerticalStrut(16));

        // Label above API key field
        JLabel apiLabel = new JLabel(Translator.get("API Key"));
        apiLabel.setFont(new Font("Segoe UI", Font.BOLD, 12));
        apiLabel.setForeground(FG_LABEL);
        apiLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        centre.add(apiLabel);

        centre.add(Box.createVerticalStrut(6));

        // API key field
        String existingApi = DatabaseManager.getInstance().getSetting(SETTING_KEY_API);
        apiField = new JTextField(existingApi != null ? existingApi : "", 36);
        apiField.setBackground(BG_INPUT);
        apiField.setForeground(FG_MAIN);
        apiField.setCaretColor(FG_MAIN);
        apiField.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        apiField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(ACCENT, 1),
                new EmptyBorder(8, 10, 8, 10)));
        apiField.setAlignmentX(Component.LEFT_ALIGNMENT);
        apiField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
        centre.add(apiField);

        root.add(centre, BorderLayout.CENTER);

        // ── Buttons ───────────────────────────────────────────────────────
        JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        btnRow.setBackground(BG);
        btnRow.setBorder(new EmptyBorder(20, 0, 0, 0));

        JButton cancelBtn = new JButton(Translator.get("Cancel"));
        styleButton(cancelBtn, new Color(0x2C3E50));
        // Cancel only disposes, so the stored settings and ApiClient's values stay as they were.
        cancelBtn.addActionListener(e -> dispose());

        JButton saveBtn = new JButton(Translator.get("Save"));
        styleButton(saveBtn, BTN_COLOR);
        // The constructor's callback is passed to the private onSave method, which has the same
        // name.
        saveBtn.addActionListener(e -> onSave(onSave));

        btnRow.add(cancelBtn);
        btnRow.add(saveBtn);
        root.add(btnRow, BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        // Applied after pack, so the dialog is at least 500 by 340 even if its packed size is
        // smaller.
        setMinimumSize(new Dimension(500, 340));
        setLocationRelativeTo(owner);
    }

    // ── Save & Test ───────────────────────────────────────────────────────

    private void onSave(SaveCallback onSave) {
        // Trimming means whitespace-only input counts as empty, and the values tested and stored
        // carry no surrounding spaces.
        String url = urlField.getText().trim();
        String key = apiField.getText().trim();

        // The URL is checked first, so when both fields are empty only the URL message appears.
        if (url.isEmpty()) {
            showError(Translator.get("Please enter an API URL."));
            return;
        }

        if (key.isEmpty()) {
            showError(Translator.get("Please enter an API Key."));
            return;
        }

        // Temporarily override API_URL/API_KEY used by ApiClient during test fetch
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Disabling the dialog blocks further clicks while the test runs; done() enables it again.
        setEnabled(false);

        SwingWorker<ApiClient.ApiResponse, Void> worker = new SwingWorker<ApiClient.ApiResponse, Void>() {
            // Each worker keeps the ApiClient values it replaced, so a failed test can restore
            // them.
            private String oldUrl;
            private String oldKey;

            @Override
            protected ApiClient.ApiResponse doInBackground() throws Exception {
                // The previous values are captured before they are overwritten; while the test
                // runs, any other ApiClient use sees the trial URL and key.
                oldUrl = ApiClient.API_URL;
                oldKey = ApiClient.API_KEY;
                ApiClient.API_URL = url;
                ApiClient.API_KEY = key;
                // The network call runs on the worker thread, so the event dispatch thread stays
                // free to repaint.
                return ApiClient.fetchOrders();
            }

            @Override
            protected void done() {
                // Cursor and enabled state are restored before the result is inspected, so they
                // recover on success, failure and exception alike.
                setCursor(Cursor.getDefaultCursor());
                setEnabled(true);
                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which sends control to the catch below.
                    ApiClient.ApiResponse resp = get();
                    if (resp.isSuccess()) {
                        // Save to DB
                        DatabaseManager.getInstance().setSetting(SETTING_KEY_URL, url);
                        DatabaseManager.getInstance().setSetting(SETTING_KEY_API, key);
                        saved = true;
                        savedUrl = url;
                        if (onSave != null) {
                            // The callback receives the orders fetched by the test, so the caller
                            // has them without another request.
                            onSave.onSaved(url, resp.getOrders());
                        }
                        // Disposing ends the modal block in the code that opened the dialog.
                        dispose();
                    } else {
                        // API returned success=false — revert and show message
                        ApiClient.API_URL = oldUrl;
                        ApiClient.API_KEY = oldKey;
                        // Uses the API's message when there is one, otherwise a fixed text.
                        String msg = resp.getMessage() != null ? resp.getMessage() : Translator.get("API returned success=false");
                        showError(Translator.get("API Test Failed:\n{0}", msg));
                    }
                } catch (Exception ex) {
                    ApiClient.API_URL = oldUrl;
                    ApiClient.API_KEY = oldKey;
                    // Unwraps the ExecutionException; for example, an IOException thrown by
                    // fetchOrders shows its own message rather than the wrapper's.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    showError(Translator.get("Connection Error:\n{0}", cause.getMessage()));
                }
            }
        };
        // execute returns at once, so onSave finishes before the test completes, and the outcome
        // is handled in done().
        worker.execute();
    }

    private void showError(String message) {
        // The error box is parented to this dialog, so it appears above it.
        JOptionPane.showMessageDialog(this, message, Translator.get("Error"),
                JOptionPane.ERROR_MESSAGE);
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static void styleButton(JButton btn, Color bg) {
        btn.setBackground(bg);
        btn.setForeground(Color.WHITE);
        btn.setFont(new Font("Segoe UI", Font.BOLD, 13));
        btn.setBorder(new EmptyBorder(9, 22, 9, 22));
        btn.setFocusPainted(false);
        btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A filled, opaque content area makes the button paint the given background colour behind
        // its text.
        btn.setContentAreaFilled(true);
        btn.setOpaque(true);
    }

    /**
     * Read after the modal dialog closes to learn whether the new settings were saved.
     */
    public boolean isSaved() { return saved; }

    public String getSavedUrl() { return savedUrl; }

    // ── Callback interface ────────────────────────────────────────────────

    public interface SaveCallback {
        /** Called after a successful save with the orders fetched during the test. */
        void onSaved(String url, List<Order> orders);
    }
}
