/*
 * Creates a frame widget parser using the given join-relation factory.
 */
package com.raltelin.up.ua.common.widget.parser;

import com.raltelin.up.ua.common.rd.dim.RdDimNamespace;

public interface WidgetParserFactory {
  public FrameWidgetParserImpl createParser(
    RdDimNamespace.WithJoinRelFactory joinRelFactory);
}
