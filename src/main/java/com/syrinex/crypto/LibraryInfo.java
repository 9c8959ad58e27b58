/*
 * Constants that name the library's vendor, product and version.
 */
package com.syrinex.crypto;

public class LibraryInfo {

  public final static String VENDOR = "Syrinex (Training and Digital Security)";
  public final static String NAME = "Syrinex Crypto API";
  public final static String VERSION = "3.4";

}
