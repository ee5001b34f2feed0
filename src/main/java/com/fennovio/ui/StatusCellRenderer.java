package com.fennovio.ui;

import com.fennovio.model.Order;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer that colors text based on the order status of the row.
 * Zebra-striped rows, padded cells, plain status text.
 */
public class StatusCellRenderer extends DefaultTableCellRenderer {

    // Theme-compatible status colors
    static final Map<String, Color> STATUS_COLORS = new HashMap<>();

    static {
        // Keys must be lower case, because the renderer lower-cases the row status before the
        // lookup.
        STATUS_COLORS.put("pending", new Color(0xE8A838));      // warm amber
        STATUS_COLORS.put("processing", new Color(0x2980B9));    // accent blue
        STATUS_COLORS.put("on-hold", new Color(0x8E44AD));       // accent purple
        STATUS_COLORS.put("completed", new Color(0x27AE60));     // success green
        STATUS_COLORS.put("cancelled", new Color(0xC0392B));     // error red
        STATUS_COLORS.put("refunded", new Color(0xD35400));      // deep orange
        STATUS_COLORS.put("failed", new Color(0xE74C3C));        // warning red
        STATUS_COLORS.put("draft", new Color(0x636E72));         // subtle gray
    }

    private static final Color DEFAULT_FG = new Color(0xDFE6E9);
    static final Color DEFAULT_BG = new Color(0x1E2230);
    static final Color ALT_BG = new Color(0x242940);

    private final OrderTableModel model;

    public StatusCellRenderer(OrderTableModel model) {
        this.model = model;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // Assumes the view row equals the model row. If the table is sorted or filtered without
        // converting the index, a row would be colored by another order's status.
        Color statusColor = statusColor(model.getOrderAt(row));

        if (isSelected) {
            // When a row is selected, the status color moves to the background and the text turns
            // white.
            setBackground(selectedBackground(table, statusColor));
            setForeground(Color.WHITE);
        } else {
            // Stripes follow the view row index, so they stay alternating after sorting.
            setBackground(row % 2 == 0 ? DEFAULT_BG : ALT_BG);
            setForeground(statusColor);
        }

        // Padding
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        // Derived from the table's font on every call, so a font change on the table is picked up.
        // The size is fixed at 13.
        setFont(table.getFont().deriveFont(Font.PLAIN, 13f));

        return this;
    }

    /**
     * The colour of the order's status, also used by the Action column's selected row.
     */
    static Color statusColor(Order order) {
        // A null status becomes an empty string, which has no entry in the map, so it renders in
        // DEFAULT_FG.
        String status = order.getStatus() == null ? "" : order.getStatus().toLowerCase();

        return STATUS_COLORS.getOrDefault(status, DEFAULT_FG);
    }

    /**
     * The background of a selected row: its status colour, or the table's selection colour for a
     * status without one, so the white text stays readable.
     */
    static Color selectedBackground(JTable table, Color statusColor) {
        return statusColor == DEFAULT_FG ? table.getSelectionBackground() : statusColor;
    }
}
