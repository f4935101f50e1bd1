/*
 * Tabbed container that holds seven log panels and passes app-level actions on to them. The fields
 * build every panel when LogPanel is constructed. The constructor then adds them as tabs titled
 * from the resource bundle, in an order that differs from the field order. showTab selects a tab
 * by title. dateChanged passes a calendar change to the panels. The item actions treat the
 * selected tab as an AbstractLogPanel and call the matching method on it.
 */
package com.mimelio;

import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

/**
 * Contains all the panels used to track exercise and other misc info
 */
public class LogPanel extends JTabbedPane {
  private AbstractLogPanel srWorkout = new SRWorkoutPanel();
  private AbstractLogPanel measure = new MeasurePanel();
  private AbstractLogPanel arWorkout = new ARWorkoutPanel();
  private AbstractLogPanel healthPanel = new HealthPanel();
  private AbstractLogPanel routinePanel = new RoutinePanel();
  private AbstractLogPanel paymentsPanel = new PaymentsPanel();
  private AbstractLogPanel notesPanel = new NotesPanel();
  static private final Logger _log = Logger.getLogger( LogPanel.class );

  /**
   * Creates a new instance of LogPanel
   */
  public LogPanel() {
    addTab( Main.getBundle().getString( "main.srworkout.title" ), srWorkout );
    addTab( Main.getBundle().getString( "main.arworkout.title" ), arWorkout );
    addTab( Main.getBundle().getString( "main.measure.title" ), measure );
    addTab( Main.getBundle().getString( "main.health.title" ), healthPanel );
    addTab( Main.getBundle().getString( "main.routine.title" ), routinePanel );
    addTab( Main.getBundle().getString( "main.payment.title" ), paymentsPanel );
    addTab( Main.getBundle().getString( "main.notes.title" ), notesPanel );
  }

  public void showTab( String title ) {
    int tabCount = this.getTabCount();
    for (int i = 0; i < tabCount; i++) {
      // Titles must match exactly, as localized by the bundle. With no match the selection stays
      // unchanged.
      if (this.getTitleAt( i ).equals( title )) {
        this.setSelectedIndex( i );
        return;
      }
    }
  }

  /**
   * The calendar date has changed, update all of the panels so they change
   * the date too!
   */
  public void dateChanged() {
    srWorkout.dateChanged();
    measure.dateChanged();
    healthPanel.dateChanged();
    arWorkout.dateChanged();
    paymentsPanel.dateChanged();
    notesPanel.dateChanged();
  }

  public void completeItem() {
    // The cast holds because every tab added in the constructor is an AbstractLogPanel.
    AbstractLogPanel selected = (AbstractLogPanel) getSelectedComponent();
    selected.completeItem();
  }

  public void archiveItem() {
    AbstractLogPanel selected = (AbstractLogPanel) getSelectedComponent();
    selected.archiveItem();
  }

  public void newItem() {
    AbstractLogPanel selected = (AbstractLogPanel) getSelectedComponent();
    // The new-item action maps to the panel's addItem, and deleteAction below maps to deleteItem.
    selected.addItem();
  }

  public void deleteAction() {
    AbstractLogPanel selected = (AbstractLogPanel) getSelectedComponent();
    selected.deleteItem();
  }
}
