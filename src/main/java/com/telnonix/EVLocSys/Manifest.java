/*
 * Names the permission a sender needs to reach the push-message receiver.
 */
package com.telnonix.EVLocSys;

public final class Manifest
{
  public static final class permission
  {
    public static final String JPUSH_MESSAGE = "com.telnonix.EVLocSys.permission.JPUSH_MESSAGE";
  }
}
