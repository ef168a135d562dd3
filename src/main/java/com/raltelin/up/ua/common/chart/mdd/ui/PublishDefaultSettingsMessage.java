/*
 * Builds the message that publishes default chart settings for one interaction settings key.
 * getPayload serializes the chart set, Base64-encodes it and puts it in a single uaSettings
 * element after the type=UpdateSettingsAo prefix. The key's kind decides which identifying
 * attributes come before the chart set. The key and chart set are fixed at construction and never
 * null afterwards.
 */
package com.raltelin.up.ua.common.chart.mdd.ui;

import com.raltelin.chart.ChartSetSerializer;
import com.raltelin.chart.UaChartSet;
import com.raltelin.chart.UaChartSpec;
import com.raltelin.up.ua.common.app.IxnSettingsKey;
import com.raltelin.up.ua.common.util.Log;
import com.raltelin.util.encode.Base64;

public final class PublishDefaultSettingsMessage
{
    private final IxnSettingsKey key;
    private final UaChartSet chartSet;

    public PublishDefaultSettingsMessage( IxnSettingsKey key, UaChartSet chartSet )
    {
        // A null key is rejected at once, so getPayload can always branch on the key's type.
        if ( key == null )
            throw new IllegalArgumentException();
        this.key = key;

        // A null chart set becomes an empty set with no specs, so a payload can still be built for
        // it.
        this.chartSet = chartSet != null ? chartSet : new UaChartSet( null, new UaChartSpec[0], false );
    }

    public IxnSettingsKey getIxnSettingsKey()
    {
        return key;
    }

    public UaChartSet getChartSet()
    {
        return chartSet;
    }

    public String getPayload()
    {
        ChartSetSerializer.StringWriter chartSetWriter = new ChartSetSerializer.StringWriter();
        // A serialization failure is logged and rethrown, so no payload is built from whatever the
        // writer holds at that point.
        try
        {
            ChartSetSerializer.writeChartSet( chartSetWriter, chartSet );
        }
        catch ( Exception e )
        {
            Log.error( "Failed to publish default settings.", e );
            throw new IllegalStateException( "Failed to publish default settings.", e );
        }
        String encodedChartSet = Base64.encodeString( chartSetWriter.getChartSetString(), false );
        String properties;

        // Report keys yield ixnId and isForReport="true". Any key that is not ForReport is cast to
        // ForTask below, so only those two key kinds are handled.
        if ( key instanceof IxnSettingsKey.ForReport )
        {
            final IxnSettingsKey.ForReport reportKey = (IxnSettingsKey.ForReport) key;
            properties = new StringBuffer()
                .append( "ixnId" ).append( "=\"" ).append( reportKey.getId() ).append( "\" " )
                .append( "isForReport" ).append( "=\"" ).append( true ).append( "\" " )
                .toString();
        }
        else
        {
            final IxnSettingsKey.ForTask taskKey = (IxnSettingsKey.ForTask) key;
            String interactionClassIfAny = taskKey.getInteractionClassIfAny();
            // Example: task id T1 with no interaction class gives ixnId="T1" isForReport="false"
            // followed by a space. ixnClassId is appended only when a class is present.
            properties = new StringBuffer()
                .append( "ixnId" ).append( "=\"" ).append( taskKey.getTaskId() ).append( "\" " )
                .append( "isForReport" ).append( "=\"" ).append( false ).append( "\" " )
                .append( interactionClassIfAny == null
                              ? ""
                              : new StringBuffer().append( "ixnClassId" ).append( "=\"" ).append( interactionClassIfAny )
                                    .append( "\" " ).toString() )
                .toString();
        }
        // Each attribute ends with a space, so pieces join without separators, e.g.
        // type=UpdateSettingsAo <uaSettings ixnId="T1" isForReport="false" chartSet="..." />.
        return new StringBuffer()
            .append( "type=UpdateSettingsAo" )
            .append( " " ).append( "<uaSettings" ).append( " " ).append( properties )
            .append( "chartSet" ).append( "=\"" ).append( encodedChartSet ).append( "\" " )
            .append( "/>" ).toString();
    }
}
