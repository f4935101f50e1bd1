/*
 * Renames a routine and each item linked to it, then hands the reloaded table rows to finished.
 * Items refer to their routine by name through the pun field. construct therefore rewrites that
 * field on each matching item, inside the same transaction as the routine. On success finished
 * replaces the list in the panel's table model.
 */
package com.mimelio;

import com.mimelio.data.RoutineItemDB;
import com.mimelio.data.RoutineTypeDB;
import com.mimelio.util.SwingWorker;

import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

class RenameRoutineWorker extends SwingWorker{
    private final RoutinePanel panel;
    private final String newName;

    RenameRoutineWorker(RoutinePanel panel, Object routine, String newName){
        super(routine);
        this.panel = panel;
        this.newName = newName;
    }

    public Object construct() {
        final RoutineTypeDB rt = (RoutineTypeDB)getPassedIn();
        Session session = null;
        
        try {
            session = Main.getSessionFactory().openSession();
            Transaction t = session.beginTransaction();
            
            // The items are fetched by the old name before setName runs; a query made afterwards
            // would match nothing and leave the items pointing at a name that no routine has.
            Query q = session.createQuery("from RoutineItemDB where pun = :r");
            q.setString("r", rt.getName());
            
            List items = q.list();
            
            rt.setName(newName);
            session.update(rt);
            
            Iterator i = items.iterator();
            while (i.hasNext()){
                RoutineItemDB ri = (RoutineItemDB)i.next();
                ri.setPun(newName);
                session.update(ri);
            }
            
            t.commit();
            
            // The rows come from reloadData, which reads the combo's selected routine and the view
            // combo after the commit, so the table shows the state just written.
            return panel.reloadData();
        } catch (HibernateException e){
            RoutinePanel.log.error("Hibernate Error", e);
        } finally {
            try {
                if (session != null) 
                    session.close();
            } catch (Throwable e){
                RoutinePanel.log.error("Error closing session", e);
            }
        }
        
        // Reached only after an error, and finished() then keeps the table as it is and tells the
        // user.
        return null;
    }
        
    public void finished() {
        List l = (List)get();            
        if (l == null) {
            JOptionPane.showMessageDialog(Main.getParentReference(),
                    Main.getBundle().getString("database.error.message"),
                    Main.getBundle().getString("database.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        panel.model.setList(l);
    }
        
}
