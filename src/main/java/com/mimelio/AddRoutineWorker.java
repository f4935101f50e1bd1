/*
 * Creates a new routine in the background. construct saves a RoutineTypeDB, named by the
 * constructor argument, for the current HotSync user in its own transaction. finished then adds
 * the saved routine to the panel's routine combo and selects it. RoutinePanel starts this worker
 * after it reads the name and cuts it to 35 characters.
 */
package com.mimelio;

import com.mimelio.data.RoutineTypeDB;
import com.mimelio.util.SwingWorker;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

class AddRoutineWorker extends SwingWorker{
    private final RoutinePanel panel;
    
    AddRoutineWorker(RoutinePanel panel, Object name) {
        super(name);
        this.panel = panel;
    }
    
    public Object construct() {
        RoutineTypeDB rt = new RoutineTypeDB();
        rt.setName((String)getPassedIn());
        rt.setHotSyncUser(Main.getHotSyncUser());
        
        Session session = null;
        try {
            // The session is opened for this call alone and closed in finally on both paths; a
            // HibernateException is logged and gives null instead of the saved routine.
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            session.save(rt);
            t.commit();
            
            return rt;
        } catch (HibernateException e){
            RoutinePanel.log.error("Hibernate Error", e);
            return null;
        } finally {
            try {
                if (session != null) 
                    session.close();
            } catch (Throwable e){
                RoutinePanel.log.error("Error closing session", e);
            }
        }
    }
    
    public void finished() {
        panel.cmbRoutine.addItem(get());
        panel.cmbRoutine.setSelectedItem(get());
    }
}
