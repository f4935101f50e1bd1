/*
 * Modal dialog for listing, adding, renaming and deleting course records stored through Hibernate.
 * Courses load on a background thread into the inner list model. Selecting one copies its name
 * into the text field, and Update or Enter renames it after a case-insensitive duplicate check.
 * Add and delete change the list model only after their database work succeeds, while a rename
 * changes the course object first and then saves it on a new thread. Each database operation opens
 * its own session and closes it afterwards.
 */
package com.mimelio;

import com.mimelio.data.CourseDBAC20;
import com.mimelio.util.BoundDocument;
import com.mimelio.util.SwingWorker;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.sf.hibernate.HibernateException;
import net.sf.hibernate.Query;
import net.sf.hibernate.Session;
import net.sf.hibernate.Transaction;

import org.apache.log4j.Logger;

public class CoursePanel extends JDialog
{
  private static final Logger _log = Logger.getLogger(CoursePanel.class);
  private JTextField txtCourseName;

  private JList lstCourses;

  private JButton btnAdd,
      btnRemove,
      btnOk,
      btnUpdate;

  private Model model;
  /**
   * Course being edited, set by the list selection listener; null means nothing is selected, and
   * update and remove then return at once.
   */
  private CourseDBAC20 selected;

  public CoursePanel(Main p)
  {
    // pack must run before center so the centring arithmetic uses the dialog's real size.
    super(p, "Edit Courses", true);
    initComponents();
    initLayout();
    initListeners();
    pack();
    center();
  }

  private void center()
  {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
    int x = (screen.width - getWidth()) / 2;
    int y = (screen.height - getHeight()) / 2;
    setLocation(x, y);

    // Loading starts from center, so the constructor returns with an empty list that fills in when
    // the query finishes.
    Thread t = new Thread() {

      public void run()
      {
        loadCourses();
      }
    };
    t.start();
  }

  private void loadCourses()
  {
    Session session = null;

    try {
      session = Main.getSessionFactory().openSession();
      Query q = session
          .createQuery("from com.mimelio.data.CourseDBAC20");
      // An HQL query naming the entity class returns every course row; on a HibernateException the
      // error is logged and the list keeps its current contents.
      final List courses = q.list();
      // The list model is filled on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          model.setItems(courses);
        }
      });
    } catch (HibernateException e) {
      _log.error("Hibernate Error", e);
    } finally {
      // Errors from close are swallowed so they do not propagate.
      try {
        if (session != null)
          session.close();
      } catch (Throwable t) {
      }
    }
  }

  private void initComponents()
  {
    txtCourseName = new JTextField(new BoundDocument(35), "", 20);
    model = new Model();
    lstCourses = new JList(model);
    btnAdd = new JButton(getStr("button.add"));
    btnRemove = new JButton(getStr("button.remove"));
    btnUpdate = new JButton(getStr("button.update"));
    btnOk = new JButton(getStr("ok.button.label"));

    // The name field stays disabled until the selection listener sees a course.
    txtCourseName.setEnabled(false);
  }

  public String getStr(String s)
  {
    return Main.getBundle().getString(s);
  }

  private void initLayout()
  {
    JPanel content = new JPanel(new GridBagLayout());

    GridBagConstraints gbc = new GridBagConstraints();
    // RELATIVE gridx places the label and the field side by side on row 0.
    gbc.gridx = GridBagConstraints.RELATIVE;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(2, 2, 2, 2);
    content.add(new JLabel("Course Name:"), gbc);
    content.add(txtCourseName, gbc);

    // On row 1 the list spans both columns and takes all extra width and height when the dialog is
    // resized.
    gbc.gridy++;
    gbc.gridwidth = 2;
    gbc.weightx = 1;
    gbc.weighty = 1;
    content.add(new JScrollPane(lstCourses), gbc);

    gbc.weighty = 0;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.WEST;
    
    // Two equal halves: Add and Remove sit flush left, Update and OK flush right.
    JPanel buttons = new JPanel(new GridLayout(1,2));
    
    JPanel westButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    westButtons.add(btnAdd);
    westButtons.add(btnRemove);
    
    buttons.add(westButtons);
    
    JPanel eastButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    eastButtons.add(btnUpdate);
    eastButtons.add(btnOk);
    
    buttons.add(eastButtons);
    
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    content.add(buttons, gbc);

    setContentPane(content);
  }

  private void update()
  {
    if (selected == null) {
      return;
    }

    String s = txtCourseName.getText();

    // Reject a name that another course already uses.
    for (int i=0; i<lstCourses.getModel().getSize(); i++) {
      CourseDBAC20 temp = (CourseDBAC20)lstCourses.getModel().getElementAt(i);
      
      // Ensure that we're not comparing the selected element.
      if (temp == selected) {
        _log.debug("Equals verified");
        continue;
      }
      else if (temp.getExType().equalsIgnoreCase(s)) {
        JOptionPane.showMessageDialog(this, Main.getBundle().getString("error.duplicate.name.msg"),
            Main.getBundle().getString("error.duplicate.name.title"), JOptionPane.ERROR_MESSAGE);
        txtCourseName.setText(selected.getExType());
        txtCourseName.selectAll();
        txtCourseName.requestFocus();
        return;
      }
    }
    
    // The name is set on the object held by the list model, and the database write runs on a new
    // thread.
    selected.setExType(txtCourseName.getText());

    Thread t = new Thread() {

      public void run()
      {
        save();
      }
    };
    t.start();
  }

  public void initListeners()
  {
    btnUpdate.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt)
      {
        update();
      }
    });

    btnOk.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent evt)
      {
        // OK only hides the dialog; each edit was already saved when it was made.
        setVisible(false);
      }
    });

    lstCourses.addListSelectionListener(new ListSelectionListener() {

      public void valueChanged(ListSelectionEvent event)
      {
        // Clearing the selection, as after a removal, gives null here and disables the field.
        selected = (CourseDBAC20) lstCourses.getSelectedValue();

        if (selected == null) {
          txtCourseName.setEnabled(false);
          lstCourses.requestFocus();
          return;
        } else {
          txtCourseName.setEnabled(true);
          txtCourseName.setText(selected.getExType());
          txtCourseName.requestFocus();
          txtCourseName.selectAll();
        }
      }
    });

    // Enter in the name field renames, the same as Update.
    txtCourseName.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event)
      {
        update();
      }
    });

    btnRemove.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event)
      {
        // Delete while the selection is still set; clearing it resets selected. Nothing changes
        // unless the removal was confirmed and done.
        if (!remove()) return;
        model.removeCourse(lstCourses.getSelectedValue());
        lstCourses.setSelectedValue(null, false);
        selected = null;
        txtCourseName.setText(null);
      }
    });

    btnAdd.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event)
      {
        add();
      }
    });
  }

  private void add()
  {
    // construct creates and saves the course; finished adds it to the model only when construct
    // returned a course, not null.
    new SwingWorker() {

      public Object construct()
      {
        CourseDBAC20 newCourse = new CourseDBAC20();
        // New courses are marked dirty and tagged with the current hot-sync user before the save.
        newCourse.setIsDirty(true);
        newCourse.setHotSyncUser(Main.getHotSyncUser());

        // Come up with a suffix if a 'name' conflict occurs
        int counter = 1;
        // Suffixes count up from 1 only while the current name already exists, ignoring case.
        // Example: if the starting name exists and the default name with -1 is taken, the loop
        // ends on the default name with -2.
        while (model.exists(newCourse.getExType())) {
          String temp = Main.getBundle().getString("main.default.untitled");
          temp = temp + "-" + counter;
          newCourse.setExType(temp);
          counter++;
        }

        Session session = null;
        try {
          session = Main.getSessionFactory().openSession();
          Transaction transaction = session.beginTransaction();
          session.save(newCourse);
          transaction.commit();
        } catch (HibernateException e) {
          _log.error("Hibernate Error", e);
          return null;
        } finally {
          try {
            if (session != null)
              session.close();
          } catch (Throwable t) {
          }
        }
        return newCourse;
      }

      public void finished()
      {
        if (get() == null)
          return;

        CourseDBAC20 newCourse = (CourseDBAC20) get();

        model.addCourse(newCourse);
        // Selecting the new course scrolls to it and fires the selection listener, which enables
        // the field for naming it.
        lstCourses.setSelectedValue(newCourse, true);
      }

    }.start();
  }

  /**
   * Deletes from the database only after a YES answer, and tells whether it was deleted. Errors
   * are logged, not shown.
   */
  private boolean remove()
  {
    if (selected == null)
      return false;

    // Any answer other than YES, including closing the prompt, leaves the record untouched.
    int answer = JOptionPane.showConfirmDialog(this, Main.getBundle()
        .getString("confirm.delete.msg"),
        Main.getBundle().getString("confirm.delete.title"),
        JOptionPane.YES_NO_OPTION);
    if (answer != JOptionPane.YES_OPTION) {
      return false;
    }

    Session session = null;

    try {
      session = Main.getSessionFactory().openSession();
      Transaction t = session.beginTransaction();
      session.delete(selected);
      t.commit();
    } catch (HibernateException e) {
      _log.error("Hibernate Error", e);
      return false;
    } finally {
      try {
        if (session != null)
          session.close();
      } catch (Throwable t) {
      }
    }
    return true;
  }

  private void save()
  {
    Session session = null;
    try {
      // Marked dirty before saveOrUpdate, as add does for new courses.
      selected.setIsDirty(true);
      session = Main.getSessionFactory().openSession();
      Transaction t = session.beginTransaction();
      session.saveOrUpdate(selected);
      t.commit();
      // The list is told to repaint only after the commit succeeds.
      model.refresh();
    } catch (HibernateException e) {
      _log.error("Hibernate Error", e);
    } finally {
      try {
        if (session != null)
          session.close();
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Backing list for the course JList; each change fires contentsChanged over index 0 to size, so
   * the whole list repaints.
   */
  class Model extends AbstractListModel
  {
    private ArrayList list = new ArrayList();

    public Model()
    {
    }

    /**
     * Matching ignores case, so Run and RUN count as the same name.
     */
    public boolean exists(String s)
    {
      Iterator i = list.iterator();
      while (i.hasNext()) {
        CourseDBAC20 course = (CourseDBAC20) i.next();
        if (course.getExType().equalsIgnoreCase(s)) {
          return true;
        }
      }
      return false;
    }

    public void removeCourse(Object o)
    {
      // Removes the first element equal to o.
      list.remove(o);
      fireContentsChanged(this, 0, list.size());
    }

    public void addCourse(Object o)
    {
      list.add(o);
      fireContentsChanged(this, 0, list.size());
    }

    public void setItems(List l)
    {
      // Copies the query result into a new ArrayList that the model then owns.
      list = new ArrayList(l);
      fireContentsChanged(this, 0, list.size());
    }

    public void refresh()
    {
      fireContentsChanged(this, 0, list.size());
    }

    public int getSize()
    {
      return list.size();
    }

    public Object getElementAt(int i)
    {
      return list.get(i);
    }
  }
}
