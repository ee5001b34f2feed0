package com.fennovio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders the Action column: an open-link mark on every row, in StatusCellRenderer's stripes, with
 * a lighter background on the row under the mouse.
 */
public class OrderActionCellRenderer extends DefaultTableCellRenderer {

    private static final String LINK_MARK = "\u2197";
    private static final Color FG_LINK = new Color(0x3498DB);
    private static final Color BG_HOVER = new Color(0x2E3B5E);

    private final OrderTableModel model;
    /**
     * View row index under the mouse, or -1 for none.
     */
    private int hoveredRow = -1;

    public OrderActionCellRenderer(OrderTableModel model) {
        this.model = model;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public int getHoveredRow() {
        return hoveredRow;
    }

    /**
     * -1 for no row.
     */
    public void setHoveredRow(int row) {
        this.hoveredRow = row;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell's value is ignored, so every row shows the same mark. super sets colours that
        // are overridden below.
        super.getTableCellRendererComponent(table, LINK_MARK, isSelected, hasFocus, row, column);

        // Hover wins over selection and striping.
        if (row == hoveredRow) {
            setBackground(BG_HOVER);
            setForeground(Color.WHITE);
        } else if (isSelected) {
            // A selected row takes its status colour, as in the other columns.
            setBackground(StatusCellRenderer.selectedBackground(table,
                    StatusCellRenderer.statusColor(model.getOrderAt(row))));
            // row is used directly as a model index. This holds only while the table is neither
            // sorted nor filtered.
            setForeground(Color.WHITE);
        } else {
            // Stripes follow the same row parity and colours as StatusCellRenderer, so the column
            // matches its row.
            setBackground(row % 2 == 0 ? StatusCellRenderer.DEFAULT_BG : StatusCellRenderer.ALT_BG);
            setForeground(FG_LINK);
        }
        setFont(table.getFont().deriveFont(Font.BOLD, 16f));
        return this;
    }
}
