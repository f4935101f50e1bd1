/*
 * Shows a modal dialog with one check box for each distinct exercise name stored for the current
 * client, and keeps the names left unchecked in names. initComponents loads the names through
 * loadExerciseNames and ticks every box except those in the old filter. It also registers the
 * dialog as each box's listener, so actionPerformed keeps names in step with clicks. Since the
 * dialog is modal, a caller's setVisible(true) returns only once OK hides it; getNames then gives
 * the unchecked names.
 */
package com.mimelio.charts;

import com.mimelio.Main;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;

import org.apache.log4j.Logger;

public class FilterDialog extends JDialog implements ActionListener {

    private static final Logger _log = Logger.getLogger(FilterDialog.class);

    /**
     * Names whose boxes are unchecked. It is the same list object that getNames hands out.
     */
    private ArrayList names;

    public FilterDialog(JFrame parent, ArrayList oldFilter) {
        super(parent, Main.getBundle().getString("filter.dialog.title"), true);
        initComponents(oldFilter);
        pack();
    }

    public ArrayList getNames() {
        return names;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String name = e.getActionCommand();
        _log.debug("Name: " + name);
        // A box just selected is shown again, so its name leaves the list; a cleared box adds it.
        // A JCheckBox's action command defaults to its text, which here is the name.
        JCheckBox cb = (JCheckBox) e.getSource();
        if (cb.isSelected())
            names.remove(name);
        else
            names.add(name);
    }

    public void setVisible(boolean visible) {
        if (visible) {
            Rectangle r1 = this.getParent().getBounds();
            Rectangle r2 = this.getBounds();
            // Centres on the parent: with a parent centre x of 500 and a dialog width of 300, x =
            // 500 - 150 = 350. The size comes from the pack() in the constructor.
            int x = (int) (r1.getCenterX() - r2.width / 2);
            int y = (int) (r1.getCenterY() - r2.height / 2);
            this.setLocation(x, y);
        }
        super.setVisible(visible);
    }

    private String getStr(String k) {
        return Main.getBundle().getString(k);
    }

    private void initComponents(ArrayList oldFilter) {
        ArrayList exNames = loadExerciseNames();
        names = new ArrayList();

        JPanel listPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        // RELATIVE gridy with gridx 0 puts each added component on its own row of one column. The
        // same constraints are reused for the message labels.
        gbc.gridy = GridBagConstraints.RELATIVE;
        JCheckBox cb;
        for (Iterator i = exNames.iterator(); i.hasNext();) {
            String s = (String) i.next();
            cb = new JCheckBox(s);
            listPanel.add(cb, gbc);
            cb.addActionListener(this);
            // Old-filter names that still exist stay unchecked and excluded. With a null filter,
            // every box starts checked and names starts empty.
            if (oldFilter != null && oldFilter.contains(s)) {
                names.add(s);
            } else {
                cb.setSelected(true);
            }
        }

        JPanel mainPanel = new JPanel(new BorderLayout());
        JPanel north = new JPanel(new GridBagLayout());
        String message = getStr("filter.dialog.message");
        // JLabel does not break plain text at newlines, so each line of the message gets its own
        // label.
        String[] msgLines = message.split("\n");
        for (int i = 0; i < msgLines.length; i++) {
            JLabel jlbl = new JLabel(msgLines[i]);
            north.add(jlbl, gbc);
        }
        JPanel south = new JPanel(new FlowLayout());
        JButton btnOk = new JButton(getStr("ok.button.label"));
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Hiding ends the modal wait in the caller; names already reflects every click.
                setVisible(false);
            }
        });
        south.add(btnOk);

        JScrollPane jsp = new JScrollPane(listPanel);

        mainPanel.add(north, BorderLayout.NORTH);
        mainPanel.add(south, BorderLayout.SOUTH);
        mainPanel.add(jsp, BorderLayout.CENTER);
        this.setContentPane(mainPanel);

    }

    private ArrayList loadExerciseNames() {
        Session session = null;
        ArrayList results;
        try {
            session = Main.getSessionFactory().openSession();
            Query query = session.createQuery(
                    "select distinct sr.name from SRWorkDB sr where sr.pun = :pun order by sr.name");
            query.setString("pun", Main.getClient().getName());
            // Each name comes back once, sorted, and only from rows whose pun equals the current
            // client's name.
            results = new ArrayList(query.list());
        } catch (HibernateException he) {
            _log.error("Hibernate Error", he);
            // On a query failure no boxes are shown, so names also stays empty.
            results = new ArrayList();
        } finally {
            // The session is closed on both success and failure, and any error from close is
            // swallowed so it cannot replace the result.
            try { if (session != null) session.close(); } catch (Throwable t) {}
        }
        return results;
    }
}
