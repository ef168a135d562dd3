/*
 * Contract for server messages: an Undomer builds one from an XML document, and dispatch applies
 * it through a DispatchingContext.
 */
package com.raltelin.up.ua.common.incoming;

import com.raltelin.up.ua.common.xml.parser.Document;

public interface IncomingMessage {
    public interface Undomer {
        IncomingMessage fromXml(Document doc, long connectionSeqNum) throws Exception;
    }

    void dispatch(DispatchingContext context) throws Exception;

    long getConnectionSeqNum();

    String getDebugString();

    String getTypeString();


}
