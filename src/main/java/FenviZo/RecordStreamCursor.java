/*
 * Presents tabular results by column index, either from a vector of JsonRecord rows held in memory
 * or from a live RowCursor. Constructors given a reader leave rows null, which is what
 * isStreamMode tests. In stream mode rows are moved with advance and read with row -1, while
 * buffered rows are read by index. Cell text is converted by column type. close releases the
 * reader and drops the column and row references.
 */
package FenviZo;

import java.util.Date;
import java.util.Vector;
import FenviZo.FormatUtil.ValueFormatter;

class RecordStreamCursor extends BaseHandler {

    private ColumnMeta[] columns;

    private Vector rows;

    /**
     * Starts false in every constructor and is only read and written through isReady and setReady.
     */
    private boolean ready;

    private String name;

    /**
     * Only the constructor that takes a boolean first sets this; every other constructor leaves it
     * false.
     */
    private boolean streamed = false;

    private RowCursor reader;

    public RecordStreamCursor(String name, ColumnMeta[] columns) {

        this.name = name;
        this.columns = columns;
        this.rows = new Vector();
        this.ready = false;
    }

    public RecordStreamCursor(String name, ColumnMeta[] columns, JsonRecord row) {

        this.name = name;
        this.columns = columns;
        this.rows = new Vector();
        this.rows.add(row);
        this.ready = false;
    }

    public RecordStreamCursor(String name, ColumnMeta[] columns, Vector rows) {

        this.name = name;
        this.columns = columns;
        this.rows = rows;
        this.ready = false;
    }

    /**
     * Stream constructor without a name; rows stays null, so isStreamMode is true while reader is
     * non-null.
     */
    public RecordStreamCursor(boolean streamed, ColumnMeta[] columns, RowCursor reader) {

        this.name = null;
        this.streamed = streamed;
        this.columns = columns;
        this.rows = null;
        this.reader = reader;
        this.ready = false;
    }

    public RecordStreamCursor(String name, ColumnMeta[] columns, RowCursor reader) {

        this.name = name;
        this.columns = columns;
        this.rows = null;
        this.reader = reader;
        this.ready = false;
    }

    public RowCursor getReader() {

        return reader;
    }

    public void close() {

        if (reader != null) {
            try {
                // Errors while closing the reader are swallowed, so the fields below are still
                // cleared.
                reader.close();
            } catch (Exception ex) {
                // Nothing to do
            }
        }

        columns = null;
        rows = null;
        reader = null;
    }

    public boolean isStreamMode() {

        // A cursor built with rows, or one that has been closed, is not in stream mode.
        return rows == null && reader != null;
    }

    public boolean advance() throws Exception {

        if (isStreamMode()) {
            // Buffered cursors never advance and always return false; their rows are read by index
            // instead.
            return reader.next();
        }
        return false;
    }

    public String getName() {

        return name;
    }

    public boolean isStreamed() {

        return streamed;
    }

    public boolean isReady() {

        return ready;
    }

    public void setReady(boolean ready) {

        this.ready = ready;
    }

    public int getColumnCount() {

        return columns.length;
    }

    public int getRowCount() {

        // Stream cursors report zero rows because they hold no row vector.
        return (rows == null ? 0 : rows.size());
    }

    public Object getValue(int column) throws Exception {

        return reader.getObject(column);
    }

    public ColumnMeta getColumn(int index) {

        return columns[index];
    }

    public String getString(int row, int column) throws CursorException {

        // Row -1 selects the reader's current row; any other index reads a buffered row with type
        // conversion.
        if (row == -1) {
            return getStreamString(column);
        } else {
            return readCell(row, column, true);
        }
    }

    private String getStreamString(int column) throws CursorException {

        if (!isStreamMode()) {
            throw new CursorException(3, Messages.format("The stream mode is expected."));
        }

        if (column < -1 || column >= getColumnCount()) {
            throw new CursorException(3,
                    Messages.format("The index '{0}' is out of range.", Integer.valueOf(column)));
        }

        try {
            ColumnMeta cm = columns[column];

            // For types 7, 10, 11 and 12 the raw object goes to formatValue, which yields text
            // only for date values; e.g. type 10 holding a Date gives "yyyy-MM-dd" text. Other
            // types are read as strings and converted.
            switch (cm.getType()) {
                case 7:
                case 10:
                case 11:
                case 12:
                    return formatValue(cm.getType(), readObject(reader, column));
                default:
                    // read the value as a string and convert it by the column type
                    return TypeConverter.convert(cm.getType(), readString(reader, column));
            }
        } catch (Exception ex) {
            // Any read or conversion failure becomes a CursorException with code 3.
            throw new CursorException(3, PropertyHelper.describe(ex));
        }
    }

    private String readCell(int row, int column, boolean format) throws CursorException {

        if (row < -1 || row >= getRowCount()) {
            throw new CursorException(3,
                    Messages.format("The index '{0}' is out of range.", Integer.valueOf(row)));
        }

        if (column < -1 || column >= getColumnCount()) {
            throw new CursorException(3,
                    Messages.format("The index '{0}' is out of range.", Integer.valueOf(column)));
        }

        JsonRecord rec = (JsonRecord) rows.get(row);
        ColumnMeta cm = columns[column];

        // A null row record or a null column entry yields null rather than an error.
        if (rec == null || cm == null) {
            return null;
        }

        try {
            String val = rec.getValue(cm.getName());

            // With format false the stored text is returned without conversion.
            if (!format) {
                return val;
            }

            return TypeConverter.convert(cm.getType(), val);
        } catch (ApiException ex) {
            // A conversion failure yields null for this cell instead of an exception.
            return null;
        }
    }

    private static Object readObject(RowCursor reader, int column) throws Exception {
        return reader.getObject(column);
    }

    private static String readString(RowCursor reader, int column) throws Exception {
        return (String) reader.getObject(column, 12);
    }

    private static String formatValue(int type, Object obj) {
        if (obj == null) {
            return null;
        } else {
            DateUtil date = null;

            // DateUtil is used as is and java.util.Date is wrapped; any other object yields null.
            if (obj instanceof DateUtil) {
                date = (DateUtil) obj;
            } else if (obj instanceof Date) {
                date = new DateUtil((Date) obj);
            } else {
                return null;
            }

            // Type 10 keeps the date part and 11 the time part, and every other type, such as 7 or
            // 12, gets the full timestamp; e.g. type 11 gives "HH:mm:ss".
            switch (type) {
                case 10:
                    return ValueFormatter.format(date, "yyyy-MM-dd");
                case 11:
                    return ValueFormatter.format(date, "HH:mm:ss");
                default:
                    return ValueFormatter.format(date, "yyyy-MM-dd HH:mm:ss");
            }
        }
    }

}
