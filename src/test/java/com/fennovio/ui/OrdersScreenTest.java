/*
 * Checks the orders screen that OrdersPanel builds, using orders that ApiClient fetches from an
 * ApiStub shop shared by the whole class. Each test gets a new panel loaded through loadOrders,
 * and the panel's polling is stopped afterwards. The shop's state carries over between tests:
 * orders posted by the poll test and the printed, sent and completed marks on 1005 and 1006 stay
 * for later tests. The last test drives OrderTableModel alone to pin down the merge counts and how
 * the selection is kept.
 */
package com.fennovio.ui;

import static com.fennovio.TestSupport.KEY;
import static com.fennovio.TestSupport.all;
import static com.fennovio.TestSupport.find;
import static com.fennovio.TestSupport.onEdt;
import static com.fennovio.TestSupport.startShop;
import static com.fennovio.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennovio.api.ApiClient;
import com.fennovio.db.DatabaseManager;
import com.fennovio.model.Order;
import com.fennovio.model.OrderDetails;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Window;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.ApiStub;

/** The orders screen as MainFrame builds it, against the shop stand-in, and the merge rules. */
class OrdersScreenTest {

    private static final DatabaseManager DB = DatabaseManager.getInstance();
    private static ApiStub shop;
    private OrdersPanel panel;

    @BeforeAll
    static void startTheShop() throws Exception {
        shop = startShop();
    }

    @AfterAll
    static void stopTheShop() {
        shop.stop();
    }

    @BeforeEach
    void loadTheOrders() throws Exception {
        // Fetched on the test thread, so loadOrders gets a finished list and the event thread
        // never waits on the network.
        List<Order> orders = ApiClient.fetchOrders().getOrders();
        panel = onEdt(OrdersPanel::new);
        onEdt(() -> panel.loadOrders(orders, ApiClient.API_URL));
    }

    @AfterEach
    void stopPolling() throws Exception {
        // Every test builds a new panel, so the previous panel's polling is ended here.
        onEdt(() -> panel.stopPolling());
    }

    @Test
    void firstOrderIsSelectedAndItsProductsShown() throws Exception {
        // The panel holds more than one JTable (the online users panel has one too), so the orders
        // table is picked by its model.
        JTable table = onEdt(() -> find(panel, JTable.class, t -> t.getModel() instanceof OrderTableModel));
        assertEquals(0, (int) onEdt(table::getSelectedRow));
        JList<?> products = onEdt(() -> find(panel, JList.class, l -> true));
        // The product list fills in after the selection, so the test waits for it.
        waitFor("the first order's product", 10_000, () -> products.getModel().getSize() == 1);
        // find throws an AssertionError when nothing matches, so these two lines are the
        // assertions for the shown texts.
        onEdt(() -> find(panel, JLabel.class, l -> l.getText().equals("Camisetas equipo")));
        onEdt(() -> find(panel, JLabel.class, l -> l.getText().equals("FOGRA39")));
    }

    @Test
    void pollMergesANewOrderAndSoundsTheAlarmOnlyWhenOn() throws Exception {
        // The alarm settings are written to the shared database before the order is posted.
        DB.setSetting("alarm_enabled", "true");
        DB.setSetting("alarm_repeat_mode", "0");
        DB.setSetting("alarm_repeat_count", "1");
        assertTrue(newOrderArrives(2001), "the alarm sounded");
        // Merging in the new order leaves the first row selected.
        assertEquals(0, (int) onEdt(() -> find(panel, JTable.class, t -> true).getSelectedRow()));

        DB.setSetting("alarm_enabled", "false");
        assertFalse(newOrderArrives(2002), "the alarm stayed silent");
        // Switched back on because the setting outlives this test.
        DB.setSetting("alarm_enabled", "true");
    }

    /** Adds an order at the shop, waits for the next poll, and tells whether Stop Alarm showed. */
    private boolean newOrderArrives(int orderId) throws Exception {
        // Posts a new order straight to the shop's /orders with the API key header; the reply body
        // is not needed.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(shop.apiUrl() + "/orders"))
                .header("X-API-Key", KEY)
                .POST(HttpRequest.BodyPublishers.ofString(new ObjectMapper().writeValueAsString(java.util.Map.of(
                        "order_id", orderId, "customer_name", "Ana", "status", "processing",
                        "total", "12.00", "date_created", "2026-12-12 10:00:00"))))
                .build(), HttpResponse.BodyHandlers.discarding());
        OrderTableModel model = (OrderTableModel) onEdt(() -> find(panel, JTable.class, t -> true).getModel());
        // The Stop Alarm button already exists but is hidden; only whether it becomes visible is
        // checked.
        JButton stopAlarm = onEdt(() -> find(panel, JButton.class, b -> b.getText().equals("Stop Alarm")));
        // The wait is longer than elsewhere, because the order shows up only after the panel's
        // next poll.
        waitFor("the poll", 15_000, () -> model.findRowByOrderId(orderId) >= 0);
        assertTrue(onEdt(() -> find(panel, JLabel.class, l -> l.getText().equals("1 new order added")) != null));
        boolean shown = false;
        // The alarm may be short, so one check could miss it; instead visibility is sampled up to
        // 120 times at 25 ms, about 3 seconds plus the event-thread round trips.
        for (int i = 0; i < 120 && !shown; i++) {
            shown = onEdt(stopAlarm::isVisible);
            Thread.sleep(25);
        }
        // The button must be hidden again before returning, so the next call starts from a silent
        // alarm.
        waitFor("the alarm to end", 10_000, () -> !stopAlarm.isVisible());
        return shown;
    }

    @Test
    void markPrintedReachesTheShop() throws Exception {
        JTable table = onEdt(() -> find(panel, JTable.class, t -> t.getModel() instanceof OrderTableModel));
        OrderTableModel model = (OrderTableModel) table.getModel();
        // The row is looked up by order ID, because orders added by polls shift the row indexes.
        onEdt(() -> table.setRowSelectionInterval(model.findRowByOrderId(1005), model.findRowByOrderId(1005)));
        waitFor("order 1005's actions", 10_000, () -> !com.fennovio.TestSupport.all(panel, JCheckBox.class,
                c -> c.getText().equals("Printed")).isEmpty());
        JCheckBox printed = onEdt(() -> find(panel, JCheckBox.class, c -> c.getText().equals("Printed")));
        onEdt(() -> printed.doClick());
        // The checkbox leaves its parent once the shop confirms the mark and a done label takes
        // its place.
        waitFor("the done label", 10_000, () -> printed.getParent() == null);
        String when = ApiClient.fetchOrderDetails(1005).getPrinted();
        // The shop records the printed time as "yyyy-MM-dd HH:mm:ss".
        assertTrue(when.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), when);
    }

    @Test
    void eachActionStaysWithTheOrderItWasTakenOn() throws Exception {
        JTable table = onEdt(() -> find(panel, JTable.class, t -> t.getModel() instanceof OrderTableModel));
        ProductDetailPanel products = onEdt(() -> find(panel, ProductDetailPanel.class, p -> true));
        OrderDetails acted = ApiClient.fetchOrderDetails(1006);
        OrderDetails other = ApiClient.fetchOrderDetails(1002);
        onEdt(() -> {
            // The table selection is cleared, so only showProduct decides which order is shown.
            table.clearSelection();
            products.showProduct(acted.getProducts().get(0), acted);
        });
        JCheckBox printed = onEdt(() -> find(products, JCheckBox.class, c -> c.getText().equals("Printed")));
        JCheckBox sent = onEdt(() -> find(products, JCheckBox.class, c -> c.getText().equals("Sent")));

        // Another order is shown before the request goes out and before its reply comes back.
        for (var box : Map.<JCheckBox, Supplier<String>>of(printed, acted::getPrinted, sent, acted::getSent).entrySet()) {
            onEdt(() -> {
                products.showProduct(acted.getProducts().get(0), acted);
                // Order 1002 is shown within the same event-thread task as the click, so the
                // switch happens before the request goes out.
                box.getKey().doClick(0);
                products.showProduct(other.getProducts().get(0), other);
            });
            // The reply must update the OrderDetails object the action was taken on, not the one
            // now shown.
            waitFor("the reply", 10_000, () -> "1".equals(box.getValue().get()));
            // Order 1002 has no marks yet, so the checkbox must still be shown for it.
            assertTrue(onEdt(() -> box.getKey().getParent() != null), "order 1002 still offers it");
        }
        OrderDetails atShop = ApiClient.fetchOrderDetails(1006);
        assertFalse(atShop.getPrinted().isEmpty() || atShop.getSent().isEmpty());
        OrderDetails otherAtShop = ApiClient.fetchOrderDetails(1002);
        // Both marks of 1002 are empty at the shop, so the concatenation is "".
        assertEquals("", otherAtShop.getPrinted() + otherAtShop.getSent());

        onEdt(() -> products.showProduct(acted.getProducts().get(0), acted));
        JButton complete = onEdt(() -> find(products, JButton.class, b -> b.getText().equals("Complete Order")));
        // Queued for the same reason as any click that opens a modal confirmation box.
        SwingUtilities.invokeLater(complete::doClick);
        waitFor("the confirmation", 10_000, () -> Arrays.stream(Window.getWindows())
                .anyMatch(w -> w.isShowing() && !all(w, JOptionPane.class, p -> true).isEmpty()));
        onEdt(() -> {
            for (Window w : Window.getWindows()) {
                // Setting YES_OPTION on each visible option pane answers the confirmation; 1002 is
                // then shown before the completion finishes.
                if (w.isShowing()) all(w, JOptionPane.class, p -> true).forEach(p -> p.setValue(JOptionPane.YES_OPTION));
            }
            products.showProduct(other.getProducts().get(0), other);
        });
        waitFor("the completion", 10_000, () -> "completed".equals(acted.getStatus()));
        assertEquals("completed", ApiClient.fetchOrderDetails(1006).getStatus());
        // Order 1002 keeps its own status at the shop.
        assertEquals("cancelled", ApiClient.fetchOrderDetails(1002).getStatus());
    }

    @Test
    void onlineUsersAreListed() throws Exception {
        OnlineUsersPanel users = onEdt(() -> find(panel, OnlineUsersPanel.class, p -> true));
        JTable table = onEdt(() -> find(users, JTable.class, t -> true));
        waitFor("the online users", 10_000, () -> table.getRowCount() == 3);
        // The test data holds three online users, with "Guest" in the second row.
        assertEquals("Guest", onEdt(() -> table.getValueAt(1, 0)));
    }

    @Test
    void mergeCountsAddedAndUpdatedAndKeepsTheSelectionWhenNothingChanged() throws Exception {
        OrderTableModel model = new OrderTableModel();
        JTable table = onEdt(() -> new JTable(model));
        // The model is filled before any merge, giving rows 1 and 2.
        model.setOrders(List.of(order(1, "processing"), order(2, "pending")));

        // Trace: order 3 is new (added 1), order 1 changes from processing to completed (updated
        // 1), order 2 is unchanged; the result is {added, updated} = {1, 1}.
        assertArrayEquals(new int[] {1, 1}, model.mergeOrders(
                List.of(order(3, "pending"), order(1, "completed"), order(2, "pending"))));
        // Rows follow the order of the merged list, so the new order 3 lands on row 0.
        assertEquals(3, model.getOrderAt(0).getOrderId());
        assertEquals("completed", model.getOrderAt(1).getStatus());

        onEdt(() -> table.setRowSelectionInterval(2, 2));
        // Merged on the event thread because a JTable now listens to the model; an identical list
        // counts {0, 0} and must keep row 2 selected.
        assertArrayEquals(new int[] {0, 0}, onEdt(() -> model.mergeOrders(
                List.of(order(3, "pending"), order(1, "completed"), order(2, "pending")))));
        assertEquals(2, (int) onEdt(table::getSelectedRow));

        assertArrayEquals(new int[] {0, 0}, model.mergeOrders(List.of(order(3, "pending"), order(2, "pending"))));
        // An order missing from the list is dropped without being counted as added or updated.
        assertEquals(-1, model.findRowByOrderId(1));

        // A null list empties the model and counts nothing.
        assertArrayEquals(new int[] {0, 0}, model.mergeOrders(null));
        assertEquals(0, model.getRowCount());
    }

    private static Order order(int id, String status) throws Exception {
        // Builds an Order from JSON with only the ID and status, using the shop's "order_id" key.
        return new ObjectMapper().readValue("{\"order_id\":" + id + ",\"status\":\"" + status + "\"}", Order.class);
    }
}
