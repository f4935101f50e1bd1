package com.mimelio;

import java.awt.Frame;

import javax.swing.UIManager;

/** Test helper run in a child process: starts TestFrame and tells its look and feel. */
public class SideRun {
	public static void main(String[] args) throws Exception {
		TestFrame.main(args);
		Thread.sleep(1000);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof TestFrame && f.isShowing()) {
				System.out.println(UIManager.getLookAndFeel().getName() + " shown");
			}
		}
		System.exit(0);
	}
}
