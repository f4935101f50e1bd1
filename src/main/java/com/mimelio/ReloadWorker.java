package com.mimelio;

import com.mimelio.util.SwingWorker;

import java.util.List;

/**
 * Refreshes a panel after a database change.
 */
class ReloadWorker extends SwingWorker {
    private final ARWorkoutPanel panel;

    ReloadWorker(ARWorkoutPanel panel) {
        this.panel = panel;
    }

    public Object construct() {
        // The combo is rebuilt first, so the list query uses the new categories.
        panel.loadData();
        return panel.reloadData();
    }

    public void finished() {
        List l = (List) get();

        panel.model.setList(l);
        if (l.size() > 0)
            panel.tblListing.changeSelection(0, 1, false, false);
    }
}
