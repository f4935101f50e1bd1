package com.mimelio.charts;

import com.standbysoft.datepicker.event.DateSelectionAdapter;
import com.standbysoft.datepicker.event.DateSelectionEvent;

/** Resets the start date value in the underlying DrawingPanel whenever a
 *  start date is selected.
 */

final class StartDateListener extends DateSelectionAdapter {
  final ChartPanel panel;
  StartDateListener(ChartPanel panel) { this.panel = panel; }
  /** This method gets called whenever a date is selected.
   */
  public void dateSelectionChanged(DateSelectionEvent event) {
    // The date comes from the picker itself, not from the event, and goes to the drawing panel as
    // the chart's start date.
    panel.drawingPanel.setStartDate(panel.dpStart.getSelectedDate());
  }
}
