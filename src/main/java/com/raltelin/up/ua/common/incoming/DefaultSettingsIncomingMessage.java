/*
 * Carries the default chart settings the server sends for a task interaction or a report,
 * identified by an IxnSettingsKey. fromXml decodes a Base64 chart-set attribute and builds the key
 * from task, interaction and report attributes. If the decoded text cannot be read as a chart set,
 * it returns a message with no chart set. dispatch forwards to the context only when a chart set
 * is present.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.chart.ChartSetSerializer;
import com.raltelin.chart.UaChartSet;
import com.raltelin.up.ua.UpsUaXmlNamespace;
import com.raltelin.up.ua.common.app.IxnSettingsKey;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.up.ua.common.xml.parser.Document;
import com.raltelin.util.encode.Base64;

/**
 * Default settings received for a task. 
 */
public final class DefaultSettingsIncomingMessage extends AbstractIncomingMessage {
	/**
	 * This is null only through the public constructor. The private constructor rejects a null
	 * chart set.
	 */
	private final UaChartSet		chartSetIfAny;
	private final IxnSettingsKey	ixnSettingsKey;
	
	/**
	 * Default settings sent for ixn.
	 */
	private DefaultSettingsIncomingMessage(final long connectionSeqNum, final UaChartSet chartSet, final IxnSettingsKey key) {
		super(connectionSeqNum);
		if(chartSet==null || key==null) throw new IllegalArgumentException();
		this.chartSetIfAny			= chartSet;
		this.ixnSettingsKey			= key;
	}
	/**
	 * Default settings not sent for this ixn. 
	 */
	public DefaultSettingsIncomingMessage(final long connectionSeqNum, final IxnSettingsKey key) {
		super(connectionSeqNum);
		if(key==null) throw new IllegalArgumentException();
		this.chartSetIfAny			= null;
		this.ixnSettingsKey			= key;
	}
	public String getTypeString() {
		return "defaultSettings";
	}

	public String getDebugString() {
		return "DefaultSettingsIncomingMessage: key=("+ixnSettingsKey.toString()+")";
	}

	/**
	 * A message without a chart set is silently consumed; the context is not called.
	 */
	public void dispatch(final DispatchingContext context) throws Exception {
		if(chartSetIfAny!=null) {
			context.dispatchDefaultSettingsUpdated(this);
		}
	}
	public UaChartSet getChartSet() {
		return chartSetIfAny;
	}
	public IxnSettingsKey getInteractionKey() {
		return ixnSettingsKey;
	}
	public static IncomingMessage fromXml(final Document document, final int elementId, final long connectionSeqNum) {
		final String chartSetEncodedString	= document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__DEFAULT_SETTINGS_CHART_SET);
		// A missing attribute or undecodable Base64 throws IllegalArgumentException, unlike
		// unreadable chart content below, which still yields a message.
		if(chartSetEncodedString==null) throw new IllegalArgumentException("Default chart settings not set.");
		final String chartSetString;
		try {
			chartSetString	= Base64.decodeToString(chartSetEncodedString);
		} catch(Exception e) {
			throw new IllegalArgumentException("Failed to decode chart set.");
		}
		final String taskId					= document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__DEFAULT_SETTINGS_TASK_ID);
		String  interactionId				= document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__DEFAULT_SETTINGS_INTERACTION_CLASS_ID);
		final String isForReportString		= document.getAttributeValue(elementId, UpsUaXmlNamespace.IA__DEFAULT_SETTINGS_IS_FOR_REPORT);
		// Only a case-insensitive "true" selects the report key. A missing attribute or any other
		// value gives a task key.
		final boolean isForReport			= "true".equalsIgnoreCase(isForReportString);
		final IxnSettingsKey key;
		// A report key uses only the task id, so any interaction id attribute is not used.
		if(isForReport) {
			key	= new IxnSettingsKey.ForReport(taskId);
		} else {
			if(interactionId!=null) {
				// An empty interaction id is turned into null, so "" is treated like an absent
				// attribute when building ForTask.
				if(interactionId.length()<=0) interactionId	= null;
			}
			key	= new IxnSettingsKey.ForTask(taskId,interactionId);
		}
		final UaChartSet chartSet;
		try {
			final ChartSetSerializer.Reader reader = new ChartSetSerializer.StringReader(chartSetString);
			chartSet			= ChartSetSerializer.readChartSet(reader);
		} catch(Exception e) {
			Log.error("Failed to read published chart set.", e);
			return new DefaultSettingsIncomingMessage(connectionSeqNum, key);
		}
		return new DefaultSettingsIncomingMessage(connectionSeqNum, chartSet, key);
	}

}
