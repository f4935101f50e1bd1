/*
 * Runs reloadData off the event thread. finished gives only a non-null result to the panel's
 * model, so a failed query keeps the current rows.
 */
package com.mimelio;

import com.mimelio.util.SwingWorker;

import java.util.List;

class NotesReloadWorker extends SwingWorker {
    private final NotesPanel panel;

    NotesReloadWorker(NotesPanel panel) {
        this.panel = panel;
    }

    public Object construct() {
        return panel.reloadData();
    }

    public void finished() {
        List l = (List) get();
        if (l != null) {
            panel.model.setList(l);
        }
    }
}
