/*
 * Stand-in for the NetBeans MIDP components' TableItem, which no package registry serves: an item
 * that draws its SimpleTableModel as a grid, the column names as a header row where the model has
 * them. A table wider than the screen is drawn in bands, one under the other, each with the first
 * column and as many of the others as the screen holds, so that scrolling the form with the keys
 * reaches every cell.
 */
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TableItem extends CustomItem {
    private static final int PADDING = 2;

    private final Font font = Font.getDefaultFont();
    private final Display display;
    private SimpleTableModel model;

    public TableItem(Display display, String label) {
        super(label);
        this.display = display;
    }

    public void setModel(SimpleTableModel model) {
        this.model = model;
        model.setTableItem(this);
        modelChanged();
    }

    void modelChanged() {
        invalidate();
        repaint();
    }

    private int getRows() {
        return model.getRowCount() + (model.isUsingHeaders() ? 1 : 0);
    }

    /** Row 0 is the header where the model has column names. */
    private String getText(int column, int row) {
        if (model.isUsingHeaders()) {
            if (row == 0) {
                return model.getColumnName(column);
            }
            row--;
        }
        return model.getValue(column, row);
    }

    /** The width of the widest text in the columns from first to before last. */
    private int getCellWidth(int first, int last) {
        int width = font.stringWidth("00:00");
        for (int row = 0; row < getRows(); row++) {
            for (int column = first; column < last; column++) {
                String text = getText(column, row);
                if (text != null) {
                    width = Math.max(width, font.stringWidth(text));
                }
            }
        }
        return width + 2 * PADDING;
    }

    private int getCellHeight() {
        return font.getHeight() + 2 * PADDING;
    }

    /** How many columns each band shows beside the first: as many as the screen holds. */
    private int getBandColumns() {
        int columns = Math.max(1, model.getColumnCount() - 1);
        Displayable screen = display.getCurrent();
        if (screen == null) {
            return columns;
        }
        int width = screen.getWidth() - getCellWidth(0, 1);
        return Math.max(1, Math.min(columns, width / getCellWidth(1, model.getColumnCount())));
    }

    private int getBands(int bandColumns) {
        return Math.max(1, (model.getColumnCount() - 1 + bandColumns - 1) / bandColumns);
    }

    private int getBandHeight() {
        return getRows() * getCellHeight() + 2 * PADDING;
    }

    protected int getMinContentWidth() {
        return getPrefContentWidth(-1);
    }

    protected int getMinContentHeight() {
        return getPrefContentHeight(-1);
    }

    protected int getPrefContentWidth(int height) {
        int columns = Math.min(model.getColumnCount() - 1, getBandColumns());
        return getCellWidth(0, 1) + Math.max(0, columns) * getCellWidth(1, model.getColumnCount()) + 1;
    }

    protected int getPrefContentHeight(int width) {
        return getBands(getBandColumns()) * getBandHeight();
    }

    protected void paint(Graphics g, int w, int h) {
        int firstWidth = getCellWidth(0, 1);
        int cellWidth = getCellWidth(1, model.getColumnCount());
        int cellHeight = getCellHeight();
        int bandColumns = getBandColumns();
        int bands = getBands(bandColumns);
        int bandHeight = getBandHeight();
        int rows = getRows();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setFont(font);
        for (int band = 0; band < bands; band++) {
            int first = 1 + band * bandColumns;
            for (int row = 0; row < rows; row++) {
                int y = band * bandHeight + row * cellHeight;
                int x = 0;
                for (int column = 0; column < model.getColumnCount() && column < first + bandColumns;
                        column = column == 0 ? first : column + 1) {
                    int width = column == 0 ? firstWidth : cellWidth;
                    g.setColor(0x000000);
                    g.drawRect(x, y, width, cellHeight);
                    String text = getText(column, row);
                    if (text != null) {
                        g.drawString(text, x + PADDING, y + PADDING, Graphics.TOP | Graphics.LEFT);
                    }
                    x += width;
                }
            }
        }
    }
}
