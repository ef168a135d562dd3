/*
 * HTTP request abstraction from the platform connector factory; its constants name verbs for
 * setMethod, and createResponse yields the UaHttpResponse that the dispatcher query reads.
 */
package com.raltelin.up.ua.j2.net;

import java.io.IOException;
import java.io.OutputStream;

public interface UaHttpRequest {

  public static final String METHOD__GET = "GET";
  public static final String METHOD__HEAD = "HEAD";
  public static final String METHOD__POST = "POST";

  public void assertRequestWillHaveBody();
  public UaHttpResponse createResponse();
  public OutputStream getOutputStream() throws IOException;
  public void setHeader(String key, String value) throws IOException;
  public void setMethod(String httpMethod) throws IOException;
}
