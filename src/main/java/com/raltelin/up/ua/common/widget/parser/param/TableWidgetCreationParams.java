/*
 * Parses the table element's columns list into parallel arrays, where index i refers to the same
 * column in each: header, field path, format spec and column type. A column's type is first chosen
 * from its format attribute. A signature special I/O type can then override it, and a media
 * rule-sequence format spec can override it again, so later checks win. After the loop, the
 * selectable headers are derived by comparing the column count with the superclass's
 * displayable-column limit.
 */
package com.raltelin.up.ua.common.widget.parser.param;

import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.action.Action;
import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.util.ObjectUtil;
import com.raltelin.up.ua.common.util.XmlUtil;
import com.raltelin.up.ua.common.widget.parser.UaFormatSpecDeserializerImpl;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.up.uit.api.SpecialIoTypeModel;
import com.raltelin.up.uit.api.UiFieldFormatSpec;

import java.util.Vector;

public final class TableWidgetCreationParams extends TabularWidgetCreationParams
{
    private final int selectedRowsFieldPath;
    private final String[] columnHeaders;
    private final int[] columnFieldPaths;
    private final UiFieldFormatSpec[] columnFormatSpecs;
    private final ColumnType[] columnTypes;
    private final String[] selectableHeaders;

    /**
     * Instances carry no data and are meant to be compared by identity.
     */
    public static final class ColumnType
    {
        // regular columns
        public static final ColumnType STRING = new ColumnType();
        public static final ColumnType NUMBER = new ColumnType();
        public static final ColumnType IMAGE_DATA = new ColumnType();
        public static final ColumnType IMAGE_URL = new ColumnType();
        public static final ColumnType BOOLEAN = new ColumnType();
        public static final ColumnType DATE = new ColumnType();
        public static final ColumnType TIME = new ColumnType();

        // embedded columns
        public static final ColumnType WIDGET = new ColumnType();
    }

    public TableWidgetCreationParams(Document d, int el, Action.IxnContext ixn, Toolkit.Container parent)
    {
        super(d, el, ixn, parent);
        // A table must have a parent container; null is rejected, but only after the superclass
        // constructor has already run.
        if (parent == null)
        {
            throw new IllegalArgumentException();
        }
        String selectedRowFieldPathAttrValue =  d.getAttributeValue(el, UpsUaXmlNamespace.INDEX_ATTR_TABLE_SELECTED_ROWS_FIELD_PATH);
        // An absent attribute yields -1; a present but non-numeric value throws
        // NumberFormatException.
        this.selectedRowsFieldPath = (selectedRowFieldPathAttrValue != null) ? Integer.parseInt(selectedRowFieldPathAttrValue) : -1;
        int colsElementId = XmlUtil.getFirstChildElement(d, el, "columns");
        Vector columns = XmlUtil.getChildElements(d, colsElementId, "column");
        final int totalNumCols = columns.size();
        // All four arrays share the column count, so a column index is valid for every getter.
        this.columnHeaders = new String[totalNumCols];
        this.columnFieldPaths = new int[totalNumCols];
        this.columnFormatSpecs = new UiFieldFormatSpec[totalNumCols];
        this.columnTypes = new ColumnType[totalNumCols];
        for (int i = 0; i < this.columnHeaders.length; ++i)
        {
            // The vector holds element node ids boxed as Integer.
            Integer headerId = (Integer) columns.elementAt(i);
            int nodeId = headerId.intValue();
            this.columnHeaders[i] = ObjectUtil.emptyForNull(d.getAttributeValue(nodeId, UpsUaXmlNamespace.INDEX_ATTR_COLUMN_NAME));
            // The field path is required: Integer.parseInt throws NumberFormatException on a null
            // or non-numeric value.
            this.columnFieldPaths[i] = Integer.parseInt(d.getAttributeValue(nodeId, UpsUaXmlNamespace.IA__COLUMN_FIELD_PATH));
            String colFormat = d.getAttributeValue(nodeId, UpsUaXmlNamespace.IA_COLUMN_FORMAT);
            int fmtSpecEl = XmlUtil.getFirstChildElement(d, nodeId, "formatSpec");
            // The format spec is null when the column has no formatSpec child.
            this.columnFormatSpecs[i] = (fmtSpecEl != -1) ? (new UaFormatSpecDeserializerImpl(d,fmtSpecEl).deserialize()) : null;
            // An unrecognised or missing format falls through to STRING, for example "int" gives
            // NUMBER and "text" gives STRING. IMAGE_DATA and WIDGET are never chosen here; only
            // the overrides below set them.
            if("int".equals(colFormat)) {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.NUMBER;
            }
            else if("date".equals(colFormat)) {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.DATE;
            }
            else if("time".equals(colFormat)) {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.TIME;
            }
            else if("boolean".equals(colFormat)) {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.BOOLEAN;
            }
            else if("imageUrl".equals(colFormat)) {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.IMAGE_URL;
            }
            else {
                this.columnTypes[i] = TableWidgetCreationParams.ColumnType.STRING;
            }
            String specialInputTypeIfAny = d.getAttributeValue(nodeId,
                    UpsUaXmlNamespace.IA_COLUMN_SPECIAL_IO_TYPE);
            // A Signature type switches the column to IMAGE_DATA. Barcode leaves the type
            // unchanged, and an unrecognised string gives no model, so it also changes nothing.
            if (specialInputTypeIfAny != null) {
                SpecialIoTypeModel ioTypeModelIfAny = SpecialIoTypeModel.fromStringIfAny(specialInputTypeIfAny);
                if(ioTypeModelIfAny != null) {
                    // The anonymous visitor can only capture a final local, so the loop index is
                    // copied.
                    final int index = i;
                    ioTypeModelIfAny.accept(new SpecialIoTypeModel.Visitor() {
                        public void visitSignature(SpecialIoTypeModel.Signature v) {
                            columnTypes[index] = TableWidgetCreationParams.ColumnType.IMAGE_DATA;
                        }
                        public void visitBarcode(SpecialIoTypeModel.Barcode v) {
                        }
                    });
                }
            }
            // media widget?
            if(this.columnFormatSpecs[i] != null &&
                    (this.columnFormatSpecs[i] instanceof UiFieldFormatSpec.RuleSequence) &&
                    "media".equals(this.columnFormatSpecs[i].getDisplayType())) {
                // For media rule sequences, "replace" makes the column IMAGE_URL and "extend"
                // makes it WIDGET, even over an earlier IMAGE_DATA; any other mode keeps the prior
                // type.
                String ruleBasedFormatMode = ((UiFieldFormatSpec.RuleSequence) this.columnFormatSpecs[i]).getMode();
                if("replace".equals(ruleBasedFormatMode)) {
                    this.columnTypes[i] = TableWidgetCreationParams.ColumnType.IMAGE_URL;
                }
                else if("extend".equals(ruleBasedFormatMode)) {
                    this.columnTypes[i] = TableWidgetCreationParams.ColumnType.WIDGET;
                }
            }
        }
        // If every column fits, all headers are selectable; otherwise the first is dropped.
        // Example: 5 columns with a limit of 3 leaves headers 1 to 4.
        this.selectableHeaders = (totalNumCols == getMaxNumDisplayedColumns()) ? this.columnHeaders : filterFirstValue(this.columnHeaders);
    }
    
    /**
     * An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException.
     */
    public int getColumnFieldPathId(int columnIndex)
    {
        return this.columnFieldPaths[columnIndex];
    }

    /**
     * The internal array itself is returned, so writes by a caller change this object.
     */
    public int[] getColumnFieldPaths()
    {
        return this.columnFieldPaths;
    }

    public String[] getColumnHeaders()
    {
        return this.columnHeaders;
    }

    public UiFieldFormatSpec[] getColumnFormatSpecs()
    {
        return this.columnFormatSpecs;
    }

    public int getTotalNumColumns()
    {
        return this.columnHeaders.length;
    }

    public int getSelectedRowsFieldPath()
    {
        return this.selectedRowsFieldPath;
    }

    public String[] getSelectableHeaders()
    {
        return this.selectableHeaders;
    }

    public ColumnType getColumnType(int column)
    {
        return columnTypes[column];
    }

    /**
     * The input must be non-empty; an empty array would request length -1 and throw
     * NegativeArraySizeException.
     */
    private String[]  filterFirstValue(String[] original)
    {
        String[] result = new String[original.length - 1];
        System.arraycopy(original, 1, result, 0, result.length);
        return result;
    }
}
