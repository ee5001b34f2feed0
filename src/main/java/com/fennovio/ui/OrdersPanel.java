/*
 * Shows the order queue as a six-column table beside a detail panel, with an online-users area
 * underneath and a status bar below the table. loadOrders fills the table, records the highest
 * known order id and starts a ten-second timer. Each timer tick, and each order update reported by
 * the detail panel, runs pollOrders. A poll fetches the list off the event thread and merges it
 * into the table model through applyMerge, which keeps the selected order selected and sounds the
 * alarm only when an id above the stored highest appears. Selecting a row feeds the detail panel,
 * and clicking the action column opens the order's web page.
 */
package com.fennovio.ui;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.log.Debugger;
import com.fennovio.model.Order;
import com.fennovio.util.SoundPlayer;
import com.fennovio.util.Translator;
import com.fennovio.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Экран очереди заказов.
 * Отображает таблицу заказов с возможностью просмотра деталей в правой панели.
 * Опрашивает сервер каждые 10 секунд и подаёт звуковое оповещение о новых заказах.
 */
public class OrdersPanel extends JPanel {

    // Цветовая палитра
    private static final Color BG_DARK     = new Color(0x12172A);
    private static final Color BG_TABLE    = new Color(0x1E2230);
    private static final Color FG_HEADER   = new Color(0x95A5A6);
    private static final Color FG_MAIN     = new Color(0xDFE6E9);
    private static final Color ACCENT      = new Color(0x0F3460);
    private static final Color BG_STATUS   = new Color(0x0D1117);
    private static final Color FG_STATUS   = new Color(0x7F8C8D);
    private static final Color FG_OK       = new Color(0x27AE60);
    private static final Color FG_NEW      = new Color(0x2980B9);
    private static final Color FG_ERR      = new Color(0xE74C3C);

    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Shared by the table, both renderers and the merge logic; view row indexes are passed to it
     * directly, which works because the table has no row sorter.
     */
    private final OrderTableModel tableModel;
    private final JTable          table;
    private final OrderDetailPanel detailPanel;
    private final OnlineUsersPanel onlineUsersPanel;

    // Status bar
    private final JLabel statusLabel;
    private final JLabel timeLabel;

    // Auto-refresh
    private Timer  pollingTimer;
    private String currentApiUrl;
    /**
     * Largest order id seen so far. It starts at -1 so any real id counts as higher, and it only
     * ever grows, both when loadOrders seeds it and when a poll finds a larger id. The alarm is
     * keyed to this value rather than to the added count from the merge.
     */
    private int    highestOrderId = -1;

    /**
     * Not final because buildTableStatusBar assigns it. It starts hidden, and the SoundPlayer
     * callbacks show it while the alarm plays.
     */
    private JButton btnStopAlarm;

    public OrdersPanel() {
        super(new BorderLayout());
        setBackground(BG_DARK);

        // Both labels are created before buildTableStatusBar runs, because that method places them
        // in the footer.
        statusLabel  = makeStatusLabel(Translator.get("Ready"), FG_STATUS);
        timeLabel    = makeStatusLabel("-", FG_STATUS);
        tableModel   = new OrderTableModel();
        detailPanel  = new OrderDetailPanel();
        onlineUsersPanel = new OnlineUsersPanel();
        // tableModel and detailPanel must exist first, since buildTable hands the model to the
        // renderers and wires selection to the detail panel.
        table        = buildTable();

        // Левая часть: таблица + строка состояния
        JScrollPane tableScroll = new JScrollPane(table);
        styleScrollPane(tableScroll);
        tableScroll.setMinimumSize(new Dimension(400, 0));

        JPanel centerLeft = new JPanel(new BorderLayout());
        centerLeft.setBackground(BG_DARK);
        centerLeft.add(tableScroll, BorderLayout.CENTER);
        centerLeft.add(buildTableStatusBar(), BorderLayout.SOUTH);

        // Правая часть: панель деталей
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, centerLeft, detailPanel);
        // The left side starts 480 pixels wide. On resize it receives 45 percent of any extra
        // width, and the detail panel gets the other 55.
        split.setDividerLocation(480);
        split.setDividerSize(5);
        split.setBackground(BG_DARK);
        split.setBorder(null);
        split.setResizeWeight(0.45);
        add(split, BorderLayout.CENTER);

        // Нижняя панель: Online Users + пустая правая секция
        add(buildBottomPanel(), BorderLayout.SOUTH);

        // Installing a callback to refresh the list when an order is updated
        detailPanel.setOnOrderUpdatedCallback(this::pollOrders);

        // Setup SoundPlayer callbacks to show/hide Stop button
        SoundPlayer.setCallbacks(
                () -> SwingUtilities.invokeLater(() -> btnStopAlarm.setVisible(true)),
                () -> SwingUtilities.invokeLater(() -> btnStopAlarm.setVisible(false))
        );
    }

    // Загружает начальный список заказов и запускает опрос
    public void loadOrders(List<Order> orders, String apiUrl) {
        // A null list is passed to the model as it is; the seeding loop and the first-row
        // selection are then skipped, but polling still starts.
        this.currentApiUrl = apiUrl;
        tableModel.setOrders(orders);
        detailPanel.showEmpty();

        // Инициализируем счётчик — первый polling не должен вызвать ложный звук
        if (orders != null) {
            for (Order o : orders) {
                // Math.max keeps a higher value from an earlier load, so reloading with lower ids
                // does not lower the alarm threshold.
                highestOrderId = Math.max(highestOrderId, o.getOrderId());
            }
            if (!orders.isEmpty()) {
                // Selecting row 0 fires the selection listener, which shows the first order right
                // after showEmpty cleared the detail panel.
                table.setRowSelectionInterval(0, 0);
            }
        }
        // startPolling begins by calling stopPolling, which also stops the online-users poll. That
        // panel must therefore be restarted after this call, not before it.
        startPolling();
        onlineUsersPanel.startPolling(apiUrl);
    }

    // Останавливает опрос заказов и онлайн-пользователей
    public void stopPolling() {
        if (pollingTimer != null) {
            pollingTimer.stop();
            // Setting the field to null lets later calls see that no order timer is running.
            pollingTimer = null;
        }
        onlineUsersPanel.stopPolling();
    }

    private void startPolling() {
        stopPolling();

        pollingTimer = new Timer(10_000, e -> pollOrders());

        // The first tick comes a full ten seconds after loading, because loadOrders has just
        // supplied a fresh list. Later ticks repeat every ten seconds on the event thread.
        pollingTimer.setInitialDelay(10_000);
        pollingTimer.start();
    }

    private void pollOrders() {
        // Does nothing until loadOrders has set an API URL, which covers update callbacks from the
        // detail panel that arrive before the first load. The URL itself is not passed on, since
        // fetchOrders takes no arguments.
        if (currentApiUrl == null) return;

        setStatus(Translator.get("Fetching new orders…"), FG_STATUS);

        new SwingWorker<ApiClient.ApiResponse, Void>() {
            @Override
            protected ApiClient.ApiResponse doInBackground() throws Exception {
                return ApiClient.fetchOrders();
            }

            @Override
            protected void done() {
                // done runs on the event thread. The time is stamped on success and failure alike,
                // so "Last update" shows the last attempt.
                updateTime();
                try {
                    // get rethrows any exception from fetchOrders wrapped in an
                    // ExecutionException, and the catch below turns it into the error status.
                    ApiClient.ApiResponse resp = get();
                    if (resp.isSuccess() && resp.getOrders() != null) {
                        int[] result     = applyMerge(resp.getOrders());
                        int   added      = result[0];
                        int   statusUpd  = result[1];

                        if (added == 0 && statusUpd == 0) {
                            setStatus(Translator.get("No new orders"), FG_OK);
                        } else {
                            // Example: 2 added and 1 updated gives the plural added message, then
                            // a comma and two spaces, then the singular updated message, all shown
                            // in the new-order colour.
                            StringBuilder statusMsg = new StringBuilder();
                            if (added > 0) {
                                statusMsg.append(Translator.get(added == 1
                                        ? "{0} new order added"
                                        : "{0} new orders added", added));
                            }
                            if (statusUpd > 0) {
                                if (statusMsg.length() > 0) statusMsg.append(",  ");
                                statusMsg.append(Translator.get(statusUpd == 1
                                        ? "{0} order updated"
                                        : "{0} orders updated", statusUpd));
                            }
                            setStatus(statusMsg.toString(), FG_NEW);
                        }
                    } else {
                        // A response that is not successful or has no order list is reported the
                        // same way as a poll with no changes.
                        setStatus(Translator.get("No new orders"), FG_OK);
                    }
                } catch (Exception ex) {
                    setStatus(Translator.get("Error while receiving the order list"), FG_ERR);
                }
            }
        }.execute();
    }

    /**
     * Мержит свежий список заказов, сохраняя выбор по orderId.
     * Возвращает количество добавленных и обновлённых заказов.
     */
    private int[] applyMerge(List<Order> serverOrders) {
        // The selected order id is captured before merging, because the merge can move orders to
        // other rows; -1 means nothing was selected.
        int selectedOrderId = -1;
        int selectedRow = table.getSelectedRow();
        if (selectedRow >= 0 && selectedRow < tableModel.getRowCount()) {
            selectedOrderId = tableModel.getOrderAt(selectedRow).getOrderId();
        }

        // Alarm works only for NEW orders (ID > highestOrderId)
        int maxId = -1;
        // Example: with highestOrderId at 120 and server ids 118 to 123, maxId becomes 123,
        // checkAndPlayAlarm runs once and 123 becomes the new threshold. The next poll with the
        // same ids stays silent. However many new ids arrive, one poll triggers at most one alarm
        // call.
        for (Order o : serverOrders) maxId = Math.max(maxId, o.getOrderId());
        if (maxId > highestOrderId) {
            highestOrderId = maxId;
            // The threshold is raised before the alarm settings are read. If reading them fails,
            // for example when a non-numeric setting makes parseInt throw, these orders still
            // count as seen, this poll's merge is skipped, and done shows the error status.
            checkAndPlayAlarm();
        }

        // mergeOrders reports the number of added orders at index 0 and updated orders at index 1,
        // and this pair is returned to pollOrders.
        int[] result = tableModel.mergeOrders(serverOrders);
        int added      = result[0];
        int statusUpd  = result[1];

        // После изменений перевыбираем ранее выбранный заказ по его новой строке
        if ((added > 0 || statusUpd > 0) && selectedOrderId >= 0) {
            int newRow = tableModel.findRowByOrderId(selectedOrderId);
            if (newRow >= 0) {
                // Marking the change as adjusting makes the selection listener skip the
                // intermediate events, so it acts on at most one final event. If the order is no
                // longer found, the selection is left as the merge left it.
                table.getSelectionModel().setValueIsAdjusting(true);
                table.setRowSelectionInterval(newRow, newRow);
                table.getSelectionModel().setValueIsAdjusting(false);
            }
        }

        return result;
    }

    private void checkAndPlayAlarm() {
        DatabaseManager db = DatabaseManager.getInstance();
        String enabledStr = db.getSetting("alarm_enabled");
        // A missing alarm_enabled setting means enabled. Any stored value other than "true",
        // ignoring case, turns the alarm off.
        boolean enabled = (enabledStr == null || Boolean.parseBoolean(enabledStr));
        if (!enabled) return;

        String modeStr = db.getSetting("alarm_repeat_mode");
        // Mode 1 passes -1 to playAlarm instead of a count. Any other mode uses
        // alarm_repeat_count, or 3 when it is unset. A non-numeric stored value makes parseInt
        // throw out of this method.
        int mode = (modeStr == null) ? 0 : Integer.parseInt(modeStr);
        if (mode == 1) {
            SoundPlayer.playAlarm(-1);
        } else {
            String timesStr = db.getSetting("alarm_repeat_count");
            int times = (timesStr == null) ? 3 : Integer.parseInt(timesStr);
            SoundPlayer.playAlarm(times);
        }
    }

    private JTable buildTable() {
        // Tracking the viewport width makes the columns fill exactly the visible width, so the
        // table never scrolls horizontally.
        JTable t = new JTable(tableModel) {
            @Override
            public boolean getScrollableTracksViewportWidth() { return true; }
        };

        t.setBackground(BG_TABLE);
        t.setForeground(FG_MAIN);
        t.setGridColor(new Color(0x2C3E50));
        t.setRowHeight(36);
        t.setShowHorizontalLines(true);
        t.setShowVerticalLines(false);
        t.setFillsViewportHeight(true);
        t.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        t.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        t.setIntercellSpacing(new Dimension(0, 1));

        // Стиль заголовка
        t.getTableHeader().setBackground(BG_DARK);
        t.getTableHeader().setForeground(FG_HEADER);
        t.getTableHeader().setFont(new Font("Segoe UI", Font.BOLD, 12));
        t.getTableHeader().setBorder(BorderFactory.createMatteBorder(0, 0, 2, 0, ACCENT));
        t.getTableHeader().setReorderingAllowed(false);

        // Цветовое выделение статуса
        StatusCellRenderer statusRenderer = new StatusCellRenderer(tableModel);
        // Every column except the last gets the status renderer. The action column is assumed to
        // be last and at index 5, matching the fixed index used for its renderer, widths and mouse
        // handling.
        for (int i = 0; i < t.getColumnCount() - 1; i++) { // exclude Action column
            t.getColumnModel().getColumn(i).setCellRenderer(statusRenderer);
        }

        // Action column renderer
        OrderActionCellRenderer actionRenderer = new OrderActionCellRenderer(tableModel);
        t.getColumnModel().getColumn(5).setCellRenderer(actionRenderer);
        
        // Header styling for the action column
        DefaultTableCellRenderer headerRenderer = new DefaultTableCellRenderer();
        headerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        headerRenderer.setBackground(BG_DARK);
        headerRenderer.setForeground(FG_HEADER);
        headerRenderer.setFont(new Font("Segoe UI", Font.BOLD, 12));
        t.getColumnModel().getColumn(5).setHeaderRenderer(headerRenderer);

        // Ширины колонок
        t.getColumnModel().getColumn(0).setPreferredWidth(75);
        t.getColumnModel().getColumn(1).setPreferredWidth(150);
        t.getColumnModel().getColumn(2).setPreferredWidth(140);
        t.getColumnModel().getColumn(3).setPreferredWidth(95);
        t.getColumnModel().getColumn(4).setPreferredWidth(75);
        t.getColumnModel().getColumn(5).setPreferredWidth(60);  // Action
        // The minimum and maximum widths hold the action column between 50 and 75 pixels while the
        // other columns stretch with the viewport.
        t.getColumnModel().getColumn(5).setMinWidth(50);
        t.getColumnModel().getColumn(5).setMaxWidth(75);

        // Change the cursor and the highlight when hovering over the action column
        t.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                int col = t.columnAtPoint(e.getPoint());
                int row = t.rowAtPoint(e.getPoint());
                // Hover state lives in the action renderer as a row index, with -1 meaning none.
                // Only the previously and newly hovered cells are repainted, and only when the row
                // changes.
                if (col == 5 && row >= 0 && row < tableModel.getRowCount()) {
                    t.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    if (actionRenderer.getHoveredRow() != row) {
                        int oldRow = actionRenderer.getHoveredRow();
                        actionRenderer.setHoveredRow(row);
                        if (oldRow >= 0) {
                            t.repaint(t.getCellRect(oldRow, 5, false));
                        }
                        t.repaint(t.getCellRect(row, 5, false));
                    }
                } else {
                    t.setCursor(Cursor.getDefaultCursor());
                    if (actionRenderer.getHoveredRow() != -1) {
                        int oldRow = actionRenderer.getHoveredRow();
                        actionRenderer.setHoveredRow(-1);
                        if (oldRow >= 0) {
                            t.repaint(t.getCellRect(oldRow, 5, false));
                        }
                    }
                }
            }
        });
        
        t.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Leaving the table clears the hover, since mouseMoved stops firing once the
                // pointer is outside.
                t.setCursor(Cursor.getDefaultCursor());
                if (actionRenderer.getHoveredRow() != -1) {
                    int oldRow = actionRenderer.getHoveredRow();
                    actionRenderer.setHoveredRow(-1);
                    if (oldRow >= 0) {
                        t.repaint(t.getCellRect(oldRow, 5, false));
                    }
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    int col = t.columnAtPoint(e.getPoint());
                    int row = t.rowAtPoint(e.getPoint());
                    if (col == 5 && row >= 0 && row < tableModel.getRowCount()) {
                        // Only left clicks on a real row of column 5 count. The row is selected
                        // first so the detail panel shows the same order that opens in the
                        // browser.
                        t.setRowSelectionInterval(row, row);
                        Order order = tableModel.getOrderAt(row);
                        openOrderInBrowser(order.getOrderId());
                    }
                }
            }
        });

        // Показываем детали при выборе строки
        t.getSelectionModel().addListSelectionListener(e -> {
            // Adjusting events are skipped, so drags and the reselection in applyMerge update the
            // detail panel only once.
            if (e.getValueIsAdjusting()) return;
            int row = t.getSelectedRow();
            if (row >= 0) {
                detailPanel.showOrder(tableModel.getOrderAt(row));
            } else {
                detailPanel.showEmpty();
            }
        });

        return t;
    }

    private void openOrderInBrowser(int orderId) {
        String webUrl = ApiClient.getOrderDetailsWebUrl(orderId);
        // A null or blank URL is logged and reported in a warning dialog instead of being opened.
        if (webUrl == null || webUrl.isBlank()) {
            Debugger.error("OrdersPanel.openOrderInBrowser", Translator.get("API URL is not configured"));
            JOptionPane.showMessageDialog(this, Translator.get("API URL is not configured. Please configure it in Options → API Setting."), Translator.get("Error"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        Debugger.log("OrdersPanel.openOrderInBrowser", Translator.get("Opening order details in browser for order #{0}: {1}", orderId, webUrl));
        Util.openInBrowser(webUrl);
    }



    // Нижняя панель: Online Users + пустая правая секция
    private JPanel buildBottomPanel() {
        // The one-row, two-column grid gives the online-users panel and the empty separator panel
        // equal widths, with a preferred height of 300 pixels.
        JPanel bottom = new JPanel(new GridLayout(1, 2));

        bottom.setPreferredSize(new Dimension(0, 300));
        bottom.setBackground(BG_DARK);
        bottom.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 0, ACCENT));

        bottom.add(onlineUsersPanel);
        JPanel vSep = new JPanel();
        vSep.setBackground(new Color(0x111627));
        vSep.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ACCENT));
        bottom.add(vSep);

        return bottom;
    }

    // Применяет единый стиль к JScrollPane с таблицей
    private void styleScrollPane(JScrollPane scroll) {
        scroll.getViewport().setBackground(BG_TABLE);
        scroll.setBorder(BorderFactory.createEmptyBorder());
    }

    // Строит строку состояния, расположенную под таблицей
    private JPanel buildTableStatusBar() {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(BG_STATUS);
        footer.setPreferredSize(new Dimension(0, 30));
        footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, ACCENT));

        JPanel leftInfo = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
        leftInfo.setBackground(BG_STATUS);
        leftInfo.add(statusLabel);
        footer.add(leftInfo, BorderLayout.CENTER);

        JPanel rightInfo = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 5));
        rightInfo.setBackground(BG_STATUS);
        rightInfo.setPreferredSize(new Dimension(380, 30));
        rightInfo.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, ACCENT));
        
        // The button is created here, and this method runs before the constructor registers the
        // SoundPlayer callbacks that read this field. It stays hidden until the alarm starts, and
        // clicking it stops the sound.
        btnStopAlarm = new JButton(Translator.get("Stop Alarm"));
        btnStopAlarm.setBackground(new Color(0xE74C3C));
        btnStopAlarm.setForeground(Color.WHITE);
        btnStopAlarm.setFocusPainted(false);
        btnStopAlarm.setVisible(false);
        btnStopAlarm.addActionListener(e -> SoundPlayer.stopAlarm());
        rightInfo.add(btnStopAlarm);

        rightInfo.add(makeStatusLabel(Translator.get("Last update:"), new Color(0x4A5568)));
        rightInfo.add(timeLabel);
        footer.add(rightInfo, BorderLayout.EAST);

        return footer;
    }

    private void setStatus(String text, Color color) {
        statusLabel.setText(text);
        statusLabel.setForeground(color);
    }

    private void updateTime() {
        // Local wall-clock time as hours, minutes and seconds, for example 14:05:09.
        timeLabel.setText(LocalTime.now().format(TIME_FMT));
        timeLabel.setForeground(FG_MAIN);
    }

    private static JLabel makeStatusLabel(String text, Color color) {
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        lbl.setForeground(color);
        return lbl;
    }
}
