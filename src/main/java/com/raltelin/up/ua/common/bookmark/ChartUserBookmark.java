/*
 * Bookmarks a chart by adding a chart set to the common name, frame title, task id and interaction
 * name held by UserBookmark. A record holds the common fields first and the chart set after them.
 * writeUserBookmarkSubtypePropsTo and readFrom both hand the chart set to ChartSetSerializer. They
 * pass the persistence writer or reader through small adapters that forward each primitive call
 * unchanged.
 */
package com.raltelin.up.ua.common.bookmark;

import com.raltelin.chart.ChartSetSerializer;
import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartType;
import com.raltelin.up.ua.common.frame.Frame;
import com.raltelin.up.ua.common.invocation.InvocationManager;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordReader;
import com.raltelin.up.ua.common.platform.persistence.PersistenceRecordWriter;

public final class ChartUserBookmark extends UserBookmark
{
  private final UaChartSet chartSet;


  /**
   * Copies the common fields out of superclassProps through the UserBookmark copy constructor,
   * then rejects a null chart set with IllegalArgumentException, so getChartSet never returns
   * null.
   */
  private ChartUserBookmark(final UserBookmark.Initializer superclassProps, final UaChartSet chartSet)
  {
    super(superclassProps);
    if (chartSet == null)
    {
      throw new IllegalArgumentException();
    }
    this.chartSet = chartSet;
  }


  /**
   * Package-private factory: takes the common fields from the frame's current interaction and its
   * invocation, then attaches the given chart set.
   */
  static ChartUserBookmark createFor(final Frame frame,
                                     final String name,
                                     final InvocationManager invMgr,
                                     final UaChartSet chartSet)
  {
    return new ChartUserBookmark(UserBookmark.Initializer.createFor(frame, name, invMgr), chartSet);
  }


  public UaChartSet getChartSet()
  {
    return chartSet;
  }


  public void writeUserBookmarkSubtypePropsTo(final PersistenceRecordWriter writer) throws Exception
  {
    // The anonymous adapter forwards each ChartSetSerializer.Writer call straight to the record
    // writer, so the chart set lands in the same record right after the four common strings
    // written by UserBookmark.writeTo.
    ChartSetSerializer.writeChartSet(new ChartSetSerializer.Writer() {
        public void writeString(final String value) throws Exception { writer.writeString(value); }
        public void writeBoolean(final boolean value) throws Exception { writer.writeBoolean(value); }
        public void writeLong(final long value) throws Exception { writer.writeLong(value); }
        public void writeInt(final int value) throws Exception { writer.writeInt(value); }
    }, chartSet);
  }


  /**
   * Reads in the order writeTo wrote: the four common strings first, then the chart set. Nothing
   * in the record marks it as a chart bookmark, so this reader must only be used on records
   * written by this class.
   */
  public static ChartUserBookmark readFrom(final PersistenceRecordReader reader,
                                           final UaChartType[] supportedChartTypes)
      throws Exception
  {
    final UserBookmark.Initializer superclassProps = UserBookmark.Initializer.readFrom(reader);
    final UaChartSet chartSet = ChartSetSerializer.readChartSet(new PersistenceReaderAdapter(reader));
    return new ChartUserBookmark(superclassProps, chartSet);
  }

  //--------------------------------------------------------------------------
  //
  // Internal helpers
  //
  //--------------------------------------------------------------------------
  private static final class PersistenceReaderAdapter implements ChartSetSerializer.Reader
  {
    private final PersistenceRecordReader reader;

    /**
     * Mirror of the anonymous writer adapter for reading, with each method forwarding one
     * primitive read. A null reader is rejected up front.
     */
    public PersistenceReaderAdapter(final PersistenceRecordReader reader)
    {
      if (reader == null)
      {
        throw new IllegalArgumentException();
      }
      this.reader = reader;
    }

    public String readString() throws Exception { return reader.readString(); }
    public boolean readBoolean() throws Exception { return reader.readBoolean(); }
    public long readLong() throws Exception { return reader.readLong(); }
    public int readInt() throws Exception { return reader.readInt(); }
  }
}
