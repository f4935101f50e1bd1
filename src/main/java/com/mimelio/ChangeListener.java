/*
 * Callback contract for reacting to preference changes and database updates.
 */
package com.mimelio;

public interface ChangeListener
{
  void preferencesChanged();

  void databaseUpdated();
}
