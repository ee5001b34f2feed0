/*
 * Shows the shop's online visitors in a read-only table with an error line beneath it.
 * startPolling fetches once at once and then on a Swing Timer, whose ticks run on the event
 * thread; each fetch starts a SwingWorker that calls ApiClient.fetchOnlineUsers off that thread
 * and applies the result in done(), back on the event thread. The table model and the error label
 * are touched only from the constructor and done(), so both stay on the event thread. The apiUrl
 * given to startPolling only decides whether polling starts; the request itself uses ApiClient's
 * stored URL.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.log.Debugger;
import com.fennovio.model.OnlineUser;
import com.fennovio.util.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Bottom left of the orders screen: the shop's online visitors, fetched every 10 seconds.
 */
public class OnlineUsersPanel extends JPanel {

    private static final Color BG_DARK   = new Color(0x12172A);
    private static final Color BG_TABLE  = new Color(0x1E2230);
    private static final Color FG_HEADER = new Color(0x95A5A6);
    private static final Color FG_MAIN   = new Color(0xDFE6E9);
    private static final Color FG_ERR    = new Color(0xE74C3C);

    /**
     * Every cell refuses editing, and the header texts are translated once, when the panel is
     * built.
     */
    private final DefaultTableModel usersModel = new DefaultTableModel(new Object[] {
            Translator.get("User"), Translator.get("Last Visit"),
            Translator.get("Page Visited"), Translator.get("Action")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * A single space rather than empty text, so the line keeps its height and the table does not
     * shift when an error appears.
     */
    private final JLabel lblError = new JLabel(" ");
    /**
     * Null while not polling; set only by startPolling.
     */
    private Timer pollingTimer;

    public OnlineUsersPanel() {
        super(new BorderLayout());
        setBackground(BG_DARK);

        JLabel title = new JLabel(Translator.get("Online Users"));
        title.setFont(new Font("Segoe UI", Font.BOLD, 13));
        title.setForeground(FG_MAIN);
        title.setBorder(new EmptyBorder(8, 10, 6, 10));
        add(title, BorderLayout.NORTH);

        JTable table = new JTable(usersModel);
        table.setBackground(BG_TABLE);
        table.setForeground(FG_MAIN);
        table.setGridColor(new Color(0x2C3E50));
        table.setRowHeight(26);
        table.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        table.setFillsViewportHeight(true);
        table.getTableHeader().setBackground(BG_DARK);
        table.getTableHeader().setForeground(FG_HEADER);
        table.getTableHeader().setReorderingAllowed(false);
        JScrollPane scroll = new JScrollPane(table);
        scroll.getViewport().setBackground(BG_TABLE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);

        lblError.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lblError.setForeground(FG_ERR);
        lblError.setBorder(new EmptyBorder(4, 10, 4, 10));
        add(lblError, BorderLayout.SOUTH);
    }

    /**
     * Fetches the online users now and then every 10 seconds; an earlier polling is stopped first.
     * Nothing is fetched without an API URL.
     */
    public void startPolling(String apiUrl) {
        // Stopping first means repeated calls never leave two timers fetching side by side.
        stopPolling();
        if (apiUrl == null || apiUrl.isBlank()) return;
        // Fetched at once because a Timer built with a 10 000 ms delay also waits 10 s before its
        // first tick.
        fetchUsers();
        pollingTimer = new Timer(10_000, e -> fetchUsers());
        pollingTimer.start();
    }

    public void stopPolling() {
        if (pollingTimer != null) {
            pollingTimer.stop();
            // Cleared so that a second stopPolling call does nothing.
            pollingTimer = null;
        }
    }

    private void fetchUsers() {
        new SwingWorker<List<OnlineUser>, Void>() {
            @Override
            protected List<OnlineUser> doInBackground() throws Exception {
                // Any exception thrown here is not lost; it comes back from get() in done().
                return ApiClient.fetchOnlineUsers();
            }

            @Override
            protected void done() {
                try {
                    // get() wraps a failure in an ExecutionException, whose cause is the
                    // IOException raised by ApiClient.
                    List<OnlineUser> users = get();
                    // Rows are cleared only after a successful fetch, so they are replaced, never
                    // appended to the last list.
                    usersModel.setRowCount(0);
                    for (OnlineUser u : users) {
                        usersModel.addRow(new Object[] {u.getUserName(), u.getLastVisitTime(),
                                u.getPageVisited(), u.getAction()});
                    }
                    // A success clears any error left by an earlier failed fetch.
                    lblError.setText(" ");
                } catch (Exception ex) {
                    // The last list stays shown under the error line.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    // Built from the unwrapped cause, so the user sees, for example, the shop's
                    // own message rather than the wrapper's text.
                    String message = Translator.get("Could not load online users: {0}", cause.getMessage());
                    lblError.setText(message);
                    Debugger.error("OnlineUsersPanel.fetchUsers", message);
                }
            }
        }.execute();
    }
}
