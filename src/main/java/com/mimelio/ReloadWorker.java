package com.mimelio;

import com.mimelio.util.SwingWorker;

import java.util.List;

/**
 * Refreshes a panel after a database change. For the routine panel it refetches the table rows
 * off the event thread and hands them to the model; null gives an empty table.
 */
class ReloadWorker extends SwingWorker {
    private final ARWorkoutPanel panel;
    private final RoutinePanel routinePanel;

    ReloadWorker(ARWorkoutPanel panel) {
        this.panel = panel;
        this.routinePanel = null;
    }

    ReloadWorker(RoutinePanel panel) {
        super();
        this.panel = null;
        this.routinePanel = panel;
    }

    public Object construct() {
        if (routinePanel != null) {
            return routinePanel.reloadData();
        }
        // The combo is rebuilt first, so the list query uses the new categories.
        panel.loadData();
        return panel.reloadData();
    }

    public void finished() {
        List l = (List) get();

        if (routinePanel != null) {
            routinePanel.model.setList(l);
            return;
        }
        panel.model.setList(l);
        if (l.size() > 0)
            panel.tblListing.changeSelection(0, 1, false, false);
    }
}
