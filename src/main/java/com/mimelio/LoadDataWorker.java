/*
 * Runs RoutinePanel.loadData as the construct step of a SwingWorker; the panel starts it when Main
 * reports a database update.
 */
package com.mimelio;

import com.mimelio.util.SwingWorker;

class LoadDataWorker extends SwingWorker{
    private final RoutinePanel panel;
    
    LoadDataWorker(RoutinePanel panel) {
        super();
        this.panel = panel;
    }
    
    public Object construct() {
        panel.loadData();
        return null;
    }
}
