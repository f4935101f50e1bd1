package com.mimelio.charts;

import com.standbysoft.datepicker.event.DateSelectionAdapter;
import com.standbysoft.datepicker.event.DateSelectionEvent;

/** Resets the end date value in the underlying DrawingPanel whenever an
 *  end date is selected.
 */
final class EndDateListener extends DateSelectionAdapter {
  final ChartPanel panel;
  EndDateListener(ChartPanel panel) { this.panel = panel; }
  public void dateSelectionChanged(DateSelectionEvent event) {
    // The date comes from the end picker's current selection, not from the event.
    panel.drawingPanel.setEndDate(panel.dpEnd.getSelectedDate());
  }
}
