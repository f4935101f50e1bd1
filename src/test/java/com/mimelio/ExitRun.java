package com.mimelio;

/**
 * Test helper run in a child process: starts the program (on a fresh database with "fresh",
 * where it also picks metric units in File > Properties and hides the toolbar), prints what the
 * start shows, then leaves by File > Exit.
 */
public class ExitRun {
	public static void main(String[] args) throws Exception {
		boolean fresh = args.length > 0 && args[0].equals("fresh");
		Main m = fresh ? Driver.launch() : Driver.start();
		System.out.println("AMERICAN=" + Main.isUsingAmericanMeasure());
		System.out.println("TOOLBAR=" + Main.getAC().getToolBar().isVisible());
		if (fresh) {
			Driver.menu(m, "Properties...");
			javax.swing.JDialog d = Driver.waitDialog("Properties");
			Driver.press(d, "Metric");
			Driver.idle();
			Driver.press(d, "OK");
			Driver.menu(m, "Toolbar");
			Driver.idle();
		}
		System.out.println("TITLE=" + m.getTitle());
		System.out.println("PROMPTED=" + Driver.prompted);
		Driver.menu(m, "Exit");
		Thread.sleep(Driver.WAIT);
		System.exit(3);
	}
}
