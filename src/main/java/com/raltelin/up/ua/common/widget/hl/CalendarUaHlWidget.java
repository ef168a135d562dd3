/*
 * Keeps a date or date-time value in a calendar whose time zone has a fixed offset with no
 * daylight saving, and shows it as a button that opens a picker dialog when selected. The public
 * Toolkit.Calendar getters and setters read and write that one shared calendar. Setters call
 * fireValueChanged only on a real change, which fires an event and asks any on-screen component to
 * resize. The on-screen component exists only between setOnScreen and setOffScreenImpl; while it
 * is null, the label getters return "". The picker receives the shared calendar and reports its
 * edits through ChangeListener, and layout records the rectangle where the dialog is framed.
 */
package com.raltelin.up.ua.common.widget.hl;

import com.raltelin.up.ua.common.platform.Toolkit;
import com.raltelin.up.ua.common.platform.llui.UaGraphicsContext;
import com.raltelin.up.ua.common.platform.llui.UaLlUiPlatform;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.util.UaDateFormat;
import com.raltelin.up.ua.common.util.UaFieldFixedFormatter;
import com.raltelin.up.ua.common.widget.ml.CalendarUaMlWidget;
import com.raltelin.up.ua.common.widget.ml.ContainerUaMlWidget;
import com.raltelin.up.ua.common.widget.theme.UaTheme;
import com.raltelin.up.ua.common.widget.theme.UaThemeAttrs;
import com.raltelin.up.uit.api.UiFieldFormatSpec;
import com.raltelin.up.uit.api.UiFieldFormatter;
import com.raltelin.util.j2me.J2meCalendar;
import com.raltelin.util.j2me.J2meSimpleNonDstTimeZone;
import com.raltelin.util.time.TimeZoneUtils;
import com.raltelin.util.time.TimestampWithTimeZone;

/**
 * A clickable display of a date and optionally time, with an associated date picker widget.
 */
public final class CalendarUaHlWidget extends ButtonValueUaHlWidget implements Toolkit.Calendar {

	/**
	 * Read once at construction and handed to the picker when it is created.
	 */
	private final String label; // Our label.

	/** 
	 * Flag indicating whether we use the default device date format. Otherwise, we use the date format
	 * for the user's locale.
	 */
	private final boolean useDeviceDateFormat;

	/**
	 * Our current on-screen component.
	 */
	private CalendarOnScreenComponent onScreenComponentIfAny;

	/**
	 * Non-null only when the spec has a format spec and the widget is not editable; otherwise
	 * labels come from UaDateFormat.
	 */
	private final UiFieldFormatter formatterIfAny;

	private final Toolkit.DateWidgetSpec spec;
	/** Whether this represents date+time. Otherwise, it's date only. */
	private final boolean isDateTime;
	/** The current value of the calendar. */
	private final J2meCalendar calendar;

	/** Whether controls associated with this widget are enabled. */
	private boolean isEnabled;

	/**
	 * @param useDeviceDateFormat is true if this date field will show time and date in the device-default
	 *            format. Otherwise, it will show time and date in the user's locale.
	 */
	public CalendarUaHlWidget(Toolkit.DateWidgetSpec spec, UaTheme uaTheme, boolean useDeviceDateFormat) {
		super(spec, uaTheme, true);
		this.label = this.getLabelIfNonEmpty();

		this.useDeviceDateFormat = useDeviceDateFormat;

		this.spec = spec;
		this.isDateTime = spec.getIsDateTime();
		// The offset is the spec default if given, else the local offset read once at
		// construction, e.g. a default of 120 gives a fixed +120-minute zone.
		final Integer defaultOffsetInMinutesIfAny = spec.getDefaultOffsetInMinutesIfAny();
		final int timeZoneOffsetInMinutes;
		if (defaultOffsetInMinutesIfAny != null) {
			timeZoneOffsetInMinutes = defaultOffsetInMinutesIfAny.intValue();
		} else {
			timeZoneOffsetInMinutes = TimeZoneUtils.getLocalTimezoneOffset().getOffsetInMinutes();
		}
		this.calendar = J2meCalendar.getInstance(new J2meSimpleNonDstTimeZone(timeZoneOffsetInMinutes));
		// A new widget starts at the current instant until a setter replaces it.
		calendar.setTimeInMillis(System.currentTimeMillis());

		this.isEnabled = true;

		if (spec.getFormatSpecIfAny() != null && !spec.getIsEditable()) {
			final UiFieldFormatter.FixedFormatter fixedFormatter = new UaFieldFixedFormatter();
			// The formatter is given the calendar's zone as it is at construction.
			fixedFormatter.setTimeZone(calendar.getTimeZone());
			this.formatterIfAny = new UiFieldFormatter(this.spec.getFormatSpecIfAny(), fixedFormatter);
		} else {
			this.formatterIfAny = null;
		}
	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#getTimestampWithTimezone()
	 */
	public TimestampWithTimeZone getTimestampWithTimezone() {
		// The offset is derived from the calendar's zone by getCurrentOffsetInMinutes.
		return new TimestampWithTimeZone(calendar.getTimeInMillis(), getCurrentOffsetInMinutes());
	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#getTimestampWithImplicitTimeZoneIfAny()
	 */
	public long getTimestampWithImplicitTimeZoneIfAny() {
		final long timeInMillis;
		if (isDateTime) {
			timeInMillis = calendar.getTimeInMillis();
		} else {
			// Zero out the time to return just the date.
			// Fields: 11 = hour of day, 12 = minute, 13 = second, 14 = millisecond.
			final int originalHours = calendar.get(11);
			final int originalMinutes = calendar.get(12);
			final int originalSeconds = calendar.get(13);
			final int originalMillis = calendar.get(14);

			// For a date-only value this yields midnight in the calendar's zone, e.g. 14:30:15.250
			// becomes 00:00:00.000 of the same day.
			calendar.set(11, 0);
			calendar.set(12, 0);
			calendar.set(13, 0);
			calendar.set(14, 0);
			timeInMillis = calendar.getTimeInMillis();

			// Restoring the fields keeps this read from changing the stored value; no event is
			// fired.
			calendar.set(11, originalHours);
			calendar.set(12, originalMinutes);
			calendar.set(13, originalSeconds);
			calendar.set(14, originalMillis);
		}
		return timeInMillis;
	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#setTimeInMillisWithImplicitTimeZoneIfAny(long)
	 */
	public void setTimeInMillisWithImplicitTimeZoneIfAny(long timeInMillis) {
		// An equal millisecond value is a no-op: no event, and the zone is not refreshed even for
		// a date-only widget.
		if (calendar.getTimeInMillis() != timeInMillis) {
			calendar.setTimeInMillis(timeInMillis);
			if (!isDateTime) {
				try {
					// For date-only values the zone becomes the offset reported for that instant;
					// if that lookup throws, the new millis are kept with the previous zone and
					// only a warning is logged.
					int timeZoneOffset = TimeZoneUtils.getTimezoneOffset(timeInMillis).getOffsetInMinutes();
					calendar.setTimeZone(new J2meSimpleNonDstTimeZone(timeZoneOffset));
				} catch (Exception e) {
					Log
							.warn("A date was supposed to be set to this calendar widget, but the implicit time zone could not be determined from the provided millisecond value ("
									+ timeInMillis + ").");
				}
			}
			fireValueChanged();
		}

	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#setTimestampWithTimeZone(com.raltelin.util.time.TimestampWithTimeZone)
	 */
	public void setTimestampWithTimeZone(TimestampWithTimeZone timestampWithTimeZone) {
		final long newTimeInMillis = timestampWithTimeZone.getTimeInMsec();
		final int newOffset = timestampWithTimeZone.getTimeZoneOffsetInMinutes();
		// A change in either part counts, so the same instant with a different offset still fires
		// an event.
		if (calendar.getTimeInMillis() != newTimeInMillis || getCurrentOffsetInMinutes() != newOffset) {
			calendar.setTimeInMillis(newTimeInMillis);
			calendar.setTimeZone(new J2meSimpleNonDstTimeZone(newOffset));
			fireValueChanged();
		}
	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#getEnablement()
	 */
	public boolean getEnablement() {
		return isEnabled;
	}

	/**
	 * @see com.raltelin.up.ua.common.platform.Toolkit.Calendar#setEnablement(boolean)
	 */
	public void setEnablement(boolean isEnabled) {
		// Stored even while off screen; the on-screen component is only told when it exists.
		if (this.isEnabled != isEnabled) {
			this.isEnabled = isEnabled;
			if (onScreenComponentIfAny != null) {
				onScreenComponentIfAny.setEnablement(isEnabled);
			}
		}
	}

	/**
	 * Returns the formatted date if we are on screen, or "" otherwise.
	 */
	public String getFormattedText() {
		// Returns the formatter output without the "|||" trimming applied to the button label.
		return onScreenComponentIfAny != null ? onScreenComponentIfAny.getFormattedButtonLabel() : "";
	}

	/**
	 * This is used by the button value widgets in general. For the calendar widget, we have the
	 * calendar's own method.
	 */
	protected String getButtonLabel() {
		return onScreenComponentIfAny != null ? onScreenComponentIfAny.getFormattedStringButtonLabel() : "";
	}

	LabeledOnScreenComponent getLabeledOnScreenComponentIfAny() {
		return getOnScreenComponentIfAnyImpl();
	}

	protected WidgetOnScreenComponent setOnScreen(ContainerUaMlWidget parent) {
		// Each call builds a new component, which also adds a new picker to the parent container.
		onScreenComponentIfAny = new CalendarOnScreenComponent(parent);
		return onScreenComponentIfAny;
	}

	private int getCurrentOffsetInMinutes() {
		// Converts the zone's millisecond offset to minutes, e.g. 19800000 ms gives 330.
		return calendar.getTimeZone().getOffset(calendar.getTimeInMillis()) / (60 * 1000);
	}

	private UaThemeAttrs.ForButtonField getButtonAttrs() {
		// Button attributes depend on how deep this widget is nested in bordered containers.
		return getUaTheme().getAttrs().getForButton(getNestingLevelInBorderedContainers(this));
	}

	private CalendarOnScreenComponent getOnScreenComponentIfAnyImpl() {
		return onScreenComponentIfAny;
	}

	/** Fire a value-changed event and update size based on this changed value. */
	private void fireValueChanged() {
		// The event fires even off screen; only the resize request needs a component.
		fireLeafLabeledValueChangedEvent();
		if (onScreenComponentIfAny != null) {
			onScreenComponentIfAny.preferredSizeChanged();
		}
	}

	private final class ChangeListener implements CalendarUaMlWidget.ChangeListener {

		public void handleChange() {
			// Lets edits made in the picker flow through the same event and resize path as setter
			// calls.
			fireValueChanged();
		}

	}

	/**
	 * We paint the calendar value and show the date field in a pop-up.
	 */
	private final class CalendarOnScreenComponent extends ButtonValueOnScreenComponent {

		/**
		 * Recorded by layoutMlWidgetsIfAny and reused as the dialog frame on selection.
		 */
		private int valueX;
		private int valueY;
		private int valueWidth;
		private int valueHeight;

		private final CalendarUaMlWidget calendarMlWidget;

		CalendarOnScreenComponent(ContainerUaMlWidget parentContainer) {
			super(parentContainer, new CalendarRenderer());
			// Runs during construction, so the picker is built with the widget's label, calendar
			// and date-time flag.
			calendarMlWidget = getWidgetContainer().addCalendarWidget(calendar, label, isDateTime, new ChangeListener());
		}

		public void onPointerSelect() {
			// Selection is ignored while disabled.
			if (isEnabled) {
				calendarMlWidget.setFrame(valueX, valueY, valueWidth, valueHeight);
				calendarMlWidget.showDialog();
			}
		}

		public void onKeySelect() {
			// Key selection takes the same path as pointer selection.
			this.onPointerSelect();
		}

		protected int getPreferredWidthOfValueView(int availableWidth, int availableWidthOnFirstLine) {
			// Width is measured from the same trimmed label the renderer paints.
			return getButtonAttrs().computeWidth(getFormattedStringButtonLabel());
		}

		protected int getPreferredHeightOfValueView(int availableWidth, int availableWidthOnFirstLine, int availableHeight) {
			return getButtonAttrs().computeHeight();
		}

		protected void setOffScreenImpl() {
			// Clearing the outer reference makes the label getters return "" and stops later
			// resize and enablement calls.
			onScreenComponentIfAny = null;
		}

		protected void layoutMlWidgetsIfAny(int x, int y, int width, int height) {
			this.valueX = x;
			this.valueY = y;
			this.valueWidth = width;
			this.valueHeight = height;
		}

		private String getButtonLabel() {
			// Date format style: 1 for date and time, 0 for date only.
			final int dateFormat = isDateTime ? 1 : 0;
			// The device format is given only the millis, while the locale format receives the
			// timestamp together with its offset.
			return (useDeviceDateFormat) ?
					UaDateFormat.formatDateWithTimezone(calendar.getTimeInMillis(), dateFormat) :
					UaDateFormat.formatTimestampWithTimezone(getTimestampWithTimezone(), dateFormat);
		}

		private final String getFormattedButtonLabel() {
			return (formatterIfAny == null) ?
					getButtonLabel() : formatterIfAny.format(getTimestampWithTimezone().toString());

		}

		private final String getFormattedStringButtonLabel() {
			final UiFieldFormatSpec uiFormatSpecIfAny = spec.getFormatSpecIfAny();
			String formattedString = getFormattedButtonLabel();
			// In "extend" mode only the text before the first "|||" is shown, e.g. "abc|||def"
			// becomes "abc"; without a separator the text is unchanged.
			if (uiFormatSpecIfAny != null && (uiFormatSpecIfAny instanceof UiFieldFormatSpec.RuleSequence) &&
					((UiFieldFormatSpec.RuleSequence) uiFormatSpecIfAny).getMode().equals("extend")) {
				final int extensionModeSeparatorPos = formattedString.indexOf("|||");
				if (extensionModeSeparatorPos >= 0) {
					formattedString = formattedString.substring(0, extensionModeSeparatorPos);
				}
			}
			return formattedString;
		}
	}

	private final class CalendarRenderer implements UaLlUiPlatform.Painter {

		public void paint(UaGraphicsContext gc, int x, int y, int width, int height) {
			// Nothing is drawn while the widget is hidden.
			if (getIsVisible()) {
				// This resolves to the outer getButtonLabel, so the painted text is the trimmed
				// label.
				final String dateString = getButtonLabel();

				final UaThemeAttrs.ForButtonField attrs = getButtonAttrs();
				final CalendarOnScreenComponent onScreenComponentIfAny = getOnScreenComponentIfAnyImpl();
				// The button is drawn at the label's computed size, with the focus and pressed
				// state from the component and the disabled flag taken from isEnabled.
				getUaTheme().getRenderer().drawButton(
						gc, attrs, attrs.computeWidth(dateString), attrs.computeHeight(), dateString,
						onScreenComponentIfAny.getHasFocus(), onScreenComponentIfAny.getIsDown(), !isEnabled);
			}
		}

	}

}
