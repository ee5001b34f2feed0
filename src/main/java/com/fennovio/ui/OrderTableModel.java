package com.fennovio.ui;

import com.fennovio.model.Order;
import com.fennovio.util.Translator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

/**
 * The orders shown in OrdersPanel's table: order number, customer, date, status, total, and the
 * Action column (index 5) that opens the order in the browser.
 */
public class OrderTableModel extends AbstractTableModel {

    /**
     * Names are translated on each getColumnName call. Index 5, Action, has no value of its own;
     * it is drawn by its renderer.
     */
    private static final String[] COLUMNS = {"Order #", "Customer", "Date", "Status", "Total", "Action"};

    private List<Order> orders = new ArrayList<>();

    /**
     * Replaces all rows; null counts as an empty list.
     */
    public void setOrders(List<Order> orders) {
        // A copy, so later changes to the caller's list do not change the rows behind the table's
        // back.
        this.orders = orders != null ? new ArrayList<>(orders) : new ArrayList<>();
        fireTableDataChanged();
    }

    public Order getOrderAt(int row) {
        // row is a model index. Outside 0..size-1 this throws IndexOutOfBoundsException.
        return orders.get(row);
    }

    /**
     * The row of the order with that id, or -1 when the table does not hold it.
     */
    public int findRowByOrderId(int orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getOrderId() == orderId) return i;
        }
        return -1;
    }

    /**
     * Takes the server's list, in the server's order, and returns {added, updated}: orders whose id
     * the table did not hold, and held orders whose status changed. When the ids, their order and
     * the statuses are all the same, no change is fired, so the selection stays.
     */
    public int[] mergeOrders(List<Order> serverOrders) {
        List<Order> fresh = serverOrders != null ? serverOrders : List.of();
        Map<Integer, Order> held = new HashMap<>();
        // With duplicate ids, the last held order wins.
        for (Order o : orders) held.put(o.getOrderId(), o);

        int added = 0;
        int updated = 0;
        // Removed orders are not counted, but a size change still makes sameRows false and
        // replaces the rows.
        boolean sameRows = fresh.size() == orders.size();
        for (int i = 0; i < fresh.size(); i++) {
            Order o = fresh.get(i);
            Order old = held.get(o.getOrderId());
            if (old == null) {
                added++;
            } else if (!Objects.equals(old.getStatus(), o.getStatus())) {
                // Only status counts. A changed total or name with the same ids and statuses is
                // not taken.
                updated++;
            }
            // orders.get(i) is read only while sameRows is still true. Both lists then have the
            // same size, so i is in range.
            sameRows = sameRows && orders.get(i).getOrderId() == o.getOrderId();
        }
        if (!sameRows || added > 0 || updated > 0) {
            // Held [5, 4] and server [6, 5, 4] with 4's status changed return {1, 1}, and the rows
            // become [6, 5, 4].
            setOrders(fresh);
        }
        return new int[] {added, updated};
    }

    @Override
    public int getRowCount() {
        return orders.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return Translator.get(COLUMNS[column]);
    }

    @Override
    public Object getValueAt(int row, int column) {
        Order o = orders.get(row);
        switch (column) {
            case 0: return "#" + o.getOrderId();
            case 1: return o.getCustomerName();
            case 2: return o.getDateCreated();
            case 3: return o.getStatus();
            case 4: return o.getTotal();
            // The Action column has no data. The renderer ignores the value.
            default: return "";
        }
    }
}
