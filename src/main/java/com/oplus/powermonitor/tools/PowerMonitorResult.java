/*
 * Holds an integer code and a text content as a serializable value; code starts at 0 and content
 * at null until set.
 */
package com.oplus.powermonitor.tools;

import java.io.Serializable;

public class PowerMonitorResult implements Serializable {

  private int code;
  private String content;

  public void setContent(String content) {
    this.content = content;
  }

  public int getCode() {
    return code;
  }

  public String getContent() {
    return content;
  }

  public void setCode(int code) {
    this.code = code;
  }

}
