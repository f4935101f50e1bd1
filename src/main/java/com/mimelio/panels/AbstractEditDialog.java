/*
 * Provides a base Swing dialog for editing a record: when shown it centers on its parent, binds
 * Escape to cancel and Enter to save on its content components, and moves focus through a tab
 * order supplied by the subclass. Saving first runs the demo-mode date check, then the subclass's
 * populateObject, records OK as the close state and hides the dialog; cancelling records cancel
 * and hides it. Callers read getCloseState after the dialog closes to learn which path was taken.
 * Subclasses must call setTabOrder before focus traversal is used, because the focus policy reads
 * that list directly.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.standbysoft.datepicker.JDatePicker;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

public abstract class AbstractEditDialog extends JDialog {

    private static final Logger _log = Logger.getLogger(AbstractEditDialog.class);

    protected JDatePicker datePicker;
    /**
     * Only save sets OK here, so any other way of closing leaves this as cancel.
     */
    private int closeState = JOptionPane.CANCEL_OPTION;

    /**
     * The list holds components in traversal order, and def is what the focus policy reports as
     * its default component.
     */
    protected void setTabOrder(ArrayList al, JComponent def) {
        defaultComponent = def;
        tabOrder = al;
    }

    private InputMap inputMap;
    private ActionMap actionMap;

    private JComponent defaultComponent;
    private ArrayList tabOrder;

    KeyStroke esc = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    /**
     * One shared instance is put into every bound component's action map by setMapping.
     */
    final Action escAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            _log.debug("escape registered on root pane");
            cancel();
        }
    };

    /**
     * Goes through save, so a rejected demo date keeps the dialog open.
     */
    final Action enterAction = new AbstractAction() {
        public void actionPerformed(ActionEvent event) {
            _log.debug("enter registered on root pane");
            save();
        }
    };

    /**
     * Traversal is cyclic over tabOrder: moving forward from the last entry wraps to the first,
     * and moving back from the first wraps to the last.
     */
    class FocusController extends FocusTraversalPolicy {

        public Component getComponentAfter(Container container,
                                           Component component) {
            // With three entries, index 2 is the last, so focus wraps to entry 0. A component not
            // in the list gives -1, which also falls into the first branch and returns entry 1's
            // predecessor, entry 0.
            int index = tabOrder.indexOf(component);
            Object result;
            if (index < tabOrder.size() - 1) {
                result = tabOrder.get(index + 1);
            } else {
                result = tabOrder.get(0);
            }
            return (Component) result;
        }

        public Component getComponentBefore(Container container,
                                            Component component) {
            // A component not in the list gives -1 and moves focus to the last entry.
            int index = tabOrder.indexOf(component);
            Object result;
            if (index <= 0) {
                result = tabOrder.get(tabOrder.size() - 1);
            } else {
                result = tabOrder.get(index - 1);
            }
            return (Component) result;
        }

        public Component getFirstComponent(Container container) {
            return (Component) tabOrder.get(0);
        }

        public Component getLastComponent(Container container) {
            return (Component) tabOrder.get(tabOrder.size() - 1);
        }

        public Component getDefaultComponent(Container container) {
            return defaultComponent;
        }

    }

    public int getCloseState() {
        return closeState;
    }

    public void setVisible(boolean b) {
        if (b) {
            // Reset on every show, so closing the window reads as cancel rather than an earlier
            // Save.
            closeState = JOptionPane.CANCEL_OPTION;
            Rectangle d = getParent().getBounds();
            Rectangle m = getBounds();
            // If the parent is at x 100 with width 800, its center is 500; a dialog 300 wide is
            // then placed at x 350.
            int x = (int) (d.getCenterX() - (m.width / 2));
            int y = (int) (d.getCenterY() - (m.height / 2));
            setLocation(x, y);
            // Bindings are applied on each show, so components added after construction also get
            // them.
            setMaps();
        }
        super.setVisible(b);
    }

    public AbstractEditDialog(JFrame parent, String title, boolean modal) {
        super(parent, title, modal);
        inputMap = new InputMap();
        actionMap = new ActionMap();
        inputMap.put(esc, "dispose");
        inputMap.put(enter, "save");
        actionMap.put("dispose", escAction);
        actionMap.put("save", enterAction);

        setFocusTraversalPolicy(new FocusController());
    }

    /**
     * Binds escape and enter to cancelling and saving on the dialog's
     * components.
     */
    private void setMaps() {
        Component[] c = getContentPane().getComponents();
        setMapping(c);
    }

    /**
     * Labels are skipped, and panels both receive the bindings and are searched recursively so
     * nested fields get them too.
     */
    private void setMapping(Component[] c) {
        for (int i = 0; i < c.length; i++) {
            if ((c[i] instanceof JComponent && !(c[i] instanceof JLabel)) ||
                    c[i] instanceof JPanel) {

                JComponent jc = (JComponent) c[i];
                jc.getInputMap().put(esc, "dispose");
                jc.getInputMap().put(enter, "save");
                jc.getActionMap().put("dispose", escAction);
                jc.getActionMap().put("save", enterAction);

            }
            if (c[i] instanceof JPanel) {
                setMapping(((JPanel) c[i]).getComponents());

            }
        }
    }

    protected void cancel() {
        closeState = JOptionPane.CANCEL_OPTION;
        setVisible(false);
    }

    protected void save() {
        // An invalid date leaves the dialog visible and closeState unchanged.
        if (!dateValid()) {
            return;
        }
        // The object is filled before OK is recorded, so a caller that sees OK finds it already
        // updated.
        populateObject();
        closeState = JOptionPane.OK_OPTION;
        setVisible(false);
    }

    protected void prepopulate() {
    }

    /**
     * Text that does not parse, such as "12a" or an empty field, yields 0, so a result of 0 does
     * not tell blank input apart from an entered zero.
     */
    protected Integer parseInt(JTextField jtf) {
        String s = jtf.getText();
        try {
            return new Integer(s);
        } catch (NumberFormatException e) {
            return new Integer(0);
        }
    }

    /**
     * Same fallback as parseInt: text that does not parse gives 0.0.
     */
    protected Double parseDouble(JTextField jtf) {
        String s = jtf.getText();
        try {
            return new Double(s);
        } catch (NumberFormatException e) {
            return new Double(0);
        }
    }

    /** The text of a stored value, empty where none was recorded. */
    protected String text(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Called by save once the date check passes, to copy the displayed values into the edited
     * object.
     */
    protected abstract void populateObject();

    protected abstract void clearDisplay();

    protected abstract void populateDisplay();

    protected void initialFocus() {
    }

    protected boolean dateValid() {
        // Without a date picker or outside demo mode, no check is made.
        if (datePicker == null) return true;
        if (!Main.isDemoMode()) return true;
        if (!Main.isValidDemoDate(datePicker.getSelectedDate().getTime())) {
            // The bundle text is split on newlines so that JOptionPane shows each array element on
            // its own row.
            final String[] msg =
                    Main.getBundle().getString("date.demo.error.range").split("\n");

            JOptionPane.showMessageDialog(this, msg,
                    Main.getBundle().getString("date.demo.error.title"),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
}
