/*
 * Plain public fields filled in before a client is created; nothing checks or copies them.
 */
package com.cisco.uc.impl;

/**
 * The settings a client is created with: credentials, database folder, device and app details and
 * the service addresses.
 */
public class SparkClientContext {
  public String clientId;
  public String clientSecret;
  public String dbPath;
  public String wdmDeviceType;
  public String appVersion;
  public String osVersion;
  public String osLang;
  public String platformInfo;
  public String appType;
  public String productName;
  public String wdmUrl;
  public String ciUrl;
  public String userAgent;
}
