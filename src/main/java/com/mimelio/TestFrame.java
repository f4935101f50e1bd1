/*
 * Opens a small demo window with a 5 by 5 table in the center, two buttons above it, and a
 * labelled text field below, shown under the Kunststoff look and feel.
 */
package com.mimelio;

import com.incors.plaf.kunststoff.KunststoffLookAndFeel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class TestFrame extends JFrame {

    public TestFrame() {
        super();

        JTable t = new JTable(5, 5);
        JScrollPane jsp = new JScrollPane(t);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(jsp, BorderLayout.CENTER);

        JPanel north = new JPanel(new FlowLayout());
        north.add(new JButton("Test1"));
        north.add(new JButton("Test2"));
        getContentPane().add(north, BorderLayout.NORTH);

        JPanel south = new JPanel(new FlowLayout());
        south.add(new JLabel("Test:"));
        south.add(new JTextField(20));
        getContentPane().add(south, BorderLayout.SOUTH);
    }

    public static void main(String[] args) {
        try {
            // If the look and feel cannot be set, the stack trace is printed and the window opens
            // with the default look and feel.
            UIManager.setLookAndFeel(new KunststoffLookAndFeel());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        TestFrame t = new TestFrame();
        // pack sizes the frame to its components' preferred sizes before it is shown.
        t.pack();
        t.addWindowListener(new WindowAdapter() {

            public void windowClosing(WindowEvent evt) {
                // Closing the window ends the whole JVM with exit status 1.
                System.exit(1);
            }
        });

        t.setVisible(true);
    }
}
