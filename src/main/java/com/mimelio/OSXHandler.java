/*
 * The constructor registers this adapter with the macOS Application, enables the About and
 * Preferences entries and adds the About item. About and Preferences then open a new AboutBox or
 * PrefPane and mark the event handled, and Quit calls shutdown on Main's parent reference.
 */
package com.mimelio;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/*
 * Hooks the About, Preferences and Quit entries of the macOS application menu.
 */
public class OSXHandler extends ApplicationAdapter {

    public OSXHandler() {
        Application app = new Application();
        app.setEnabledPreferencesMenu(true);
        app.setEnabledAboutMenu(true);
        app.addApplicationListener(this);
        app.addAboutMenuItem();
    }

    public void handleAbout(ApplicationEvent event) {
        AboutBox ab = new AboutBox();
        ab.setVisible(true);
        event.setHandled(true);
    }

    public void handlePreferences(ApplicationEvent event) {
        PrefPane pp = new PrefPane();
        pp.setVisible(true);
        event.setHandled(true);

    }

    public void handleQuit(ApplicationEvent event) {
        Main.getParentReference().shutdown();
    }
}
