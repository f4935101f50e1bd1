/*
 * Shows a modal, non-resizable about dialog over Main's parent window, holding an image named in
 * the resource bundle and a close button that disposes the dialog. When the image resource is not
 * found, a red 250 by 250 panel showing the frame title takes its place. setVisible is overridden
 * so that the packed dialog is centred on its parent before it appears.
 */
package com.mimelio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class displays the about box
 */
public class AboutBox extends JDialog {

	public AboutBox() {
		super(Main.getParentReference(), "", true);
		ResourceBundle res = Main.getBundle();
		this.setResizable(false);
		JPanel content = new JPanel(new BorderLayout());
		JPanel south = new JPanel(new FlowLayout());
		JComponent imageLabel;
		URL url = this.getClass().getResource(
				res.getString("about.image.filename"));
		// getResource returns null for a missing file, which selects the fallback panel.
		if (url != null) {
			ImageIcon icon = new ImageIcon(url);
			imageLabel = new JLabel(icon);
		}
		else {
			JPanel p = new JPanel(new BorderLayout());
			p.setBackground(Color.RED);
			JLabel titleLabel = new JLabel(res.getString("main.frame.title"));
			JLabel noLogo = new JLabel("About Image Unavailable");
			p.add(titleLabel, BorderLayout.CENTER);
			p.add(noLogo, BorderLayout.NORTH);
			p.setMinimumSize(new Dimension(250, 250));
			p.setMaximumSize(new Dimension(250, 250));
			p.setPreferredSize(new Dimension(250, 250));
			imageLabel = p;
		}
		JButton close = new JButton(res.getString("about.close.button"));
		south.add(close);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				AboutBox.this.dispose();
			}
		});
		content.add(imageLabel, BorderLayout.CENTER);
		content.add(south, BorderLayout.SOUTH);
		this.setContentPane(content);
		// pack fixes the size that setVisible uses for centring.
		this.pack();
	}

	/**
	 * Show or hide this Widget centered on parent screen.
	 * 
	 * @param visible
	 *            Should be visible.
	 */
	@Override
	public void setVisible(boolean visible) {
		// center of the parent container
		if (visible) {
			java.awt.Rectangle parentBounds = this.getParent().getBounds();
			// i should have my width and height now
			java.awt.Rectangle myBounds = this.getBounds();

			// target x and y
			int x = (int) (parentBounds.getCenterX() - myBounds.width / 2);
			// Example: a parent at x 100 and 800 wide has centre x 500, so a dialog 300 wide gets
			// x = 500 - 150 = 350; for an odd width, the integer division rounds the half-width
			// down.
			int y = (int) (parentBounds.getCenterY() - myBounds.height / 2);

			this.setLocation(x, y);
		}
		super.setVisible(visible);
	}

}
