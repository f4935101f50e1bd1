package com.mimelio;

import com.mimelio.util.SwingWorker;

import java.util.List;

/**
 * Refetches the table rows off the event thread and hands them to the model; null gives an empty
 * table.
 */
class ReloadWorker extends SwingWorker{
    private final RoutinePanel panel;
    
    ReloadWorker(RoutinePanel panel) {
        super();
        this.panel = panel;
    }
    
    public Object construct() {
        return panel.reloadData();
    }
    
    public void finished() {
        List l = (List)get();
        panel.model.setList(l);
    }
}
