/*
 * Wraps a low-level calendar widget that the toolkit creates in the constructor, inside the given
 * low-level container. The low-level change callback is adapted to this class's ChangeListener.
 * showDialog and getLlWidget both delegate to the wrapped widget.
 */
package com.raltelin.up.ua.common.widget.ml;

import com.raltelin.up.ua.common.widget.ll.CalendarUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.ContainerUaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidget;
import com.raltelin.up.ua.common.widget.ll.UaLlWidgetToolkit;
import com.raltelin.util.j2me.J2meCalendar;

public final class CalendarUaMlWidget extends HwUaMlWidget {

  private final CalendarUaLlWidget calendarUaLlWidget;

  /**
   * @param changeListener Notified when the calendar value changes.
   */
  CalendarUaMlWidget(ContainerUaMlWidget parentContainer, UaLlWidgetToolkit llWidgetToolkit,
      ContainerUaLlWidget containerUaLlWidget, J2meCalendar j2meCalendar, String prompt, boolean isDateTime,
      final ChangeListener changeListener) {
    super(parentContainer);
    // The anonymous adapter forwards each low-level change to changeListener. A null
    // changeListener is not checked here and only fails, with a NullPointerException, when the
    // first change is reported.
    calendarUaLlWidget =
        llWidgetToolkit.createCalendar(containerUaLlWidget, j2meCalendar, prompt, isDateTime,
                                       new CalendarUaLlWidget.ChangeListener() {
                                         public void handleChange() {
                                           changeListener.handleChange();
                                         }
                                       });
  }

  public void showDialog() {
    calendarUaLlWidget.showDialog();
  }

  /**
   * Returns the underlying calendar widget.
   */
  public UaLlWidget getLlWidget() {
    return calendarUaLlWidget;
  }

  public interface ChangeListener {
    /**
     * Called when the calendar value changes.
     */
    void handleChange();
  }
}
