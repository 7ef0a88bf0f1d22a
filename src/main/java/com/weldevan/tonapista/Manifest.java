/*
 * Defines the C2D_MESSAGE permission name as a single string constant.
 */
package com.weldevan.tonapista;

public final class Manifest
{
  public static final class permission
    {
      public static final String C2D_MESSAGE = "com.weldevan.tonapista.permission.C2D_MESSAGE";

}
}
