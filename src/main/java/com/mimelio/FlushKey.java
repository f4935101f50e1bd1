/*
 * Command-line tool that removes stored registration values from two user preference nodes, the
 * java.util.prefs package node and this package's node, then prints a confirmation.
 */
package com.mimelio;

import java.util.prefs.Preferences;

public class FlushKey {
  public FlushKey() {
  }

  public static void main( String[] args ) {
    Preferences pref = Preferences.userNodeForPackage( Preferences.class );
    pref.remove( "install.key" );
    pref = Preferences.userNodeForPackage( FlushKey.class );
    pref.remove( "dsd" );
    pref.remove( "username" );
    pref.remove( "key" );
    pref.remove( "keycode" );

    System.out.println( "Registration keys flushed" );
  }
}
