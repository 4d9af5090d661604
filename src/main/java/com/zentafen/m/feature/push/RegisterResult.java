/*
 * Holds the counters of the device-report response that MixPushManager parses and only logs. The n
 * field is exposed through getMatched and setMatched, while toString prints the raw field names.
 */
package com.zentafen.m.feature.push;

import java.io.Serializable;

public class RegisterResult implements Serializable {
  private int n;
  private int nModified;
  private int ok;

  public int getMatched() {
    return n;
  }

  public int getNModified() {
    return nModified;
  }

  public int getOk() {
    return ok;
  }

  public void setMatched(int n) {
    this.n = n;
  }

  public void setNModified(int nModified) {
    this.nModified = nModified;
  }

  public void setOk(int ok) {
    this.ok = ok;
  }

  @Override
  public String toString() {
    return "RegisterResult{" +
        "n=" + n +
        ", nModified=" + nModified +
        ", ok=" + ok +
        '}';
  }
}
