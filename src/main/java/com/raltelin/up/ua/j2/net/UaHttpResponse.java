/*
 * Response side of a UaHttpRequest; the dispatcher query reads getResponseCode, then
 * openInputStream, and calls closeConnection in a finally block.
 */
package com.raltelin.up.ua.j2.net;

import java.io.IOException;
import java.io.InputStream;

public interface UaHttpResponse {

  public void closeConnection() throws IOException;

  public long getContentLength();
  public String getContentType();
  public String getHeaderField(String name);
  public int getResponseCode() throws IOException;
  public String getResponseMessage() throws IOException;
  public InputStream openInputStream() throws IOException;
}
