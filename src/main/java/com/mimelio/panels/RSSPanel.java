/*
 * A read-only HTML pane that shows the RSS feeds named in the resource bundle. A thread started by
 * the constructor calls refresh every 15 minutes. Each refresh runs a SwingWorker that parses
 * every active feed with dom4j into one HTML page, then sets that page as the text and scrolls a
 * registered scroll pane back to the top. Activated links are passed to Main.openURL, and feed
 * titles, links and URIs are HTML-escaped before insertion.
 */
package com.mimelio.panels;

import com.mimelio.Main;
import com.mimelio.util.SwingWorker;

import java.awt.Point;
import java.net.URL;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class RSSPanel extends JEditorPane implements Runnable, HyperlinkListener {
	
	private static Log log = LogFactory.getLog(RSSPanel.class);
	private Thread runner;
	private JScrollPane scroller;
	/**
	 * A single reader is shared by all feeds, so the feature settings below apply to every parse.
	 */
	private SAXReader saxReader = new SAXReader();
	
	public RSSPanel() {
		super();
		setEditable(false);
		setContentType("text/html");
		addHyperlinkListener(this);
		// Feeds come from the network, so external entities and DTDs are not loaded.
		try {
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// If a feature is unsupported, parsing still goes ahead with the parser's defaults.
			log.warn("Could not restrict external entities in RSS parser", e);
		}
		// The refresh thread starts as soon as the pane exists, before setScroller can be called.
		runner = new Thread(this);
		runner.start();
	}

	public void hyperlinkUpdate(HyperlinkEvent event) {
		if (HyperlinkEvent.EventType.ACTIVATED == event.getEventType()){
			linkClicked(event.getURL());	
		}
	}
	
	/**
	 *	Note that public scrollers need to be set after the constructor
	 */
	public void setScroller(JScrollPane s) {
		scroller = s;
	}
	
	public void run() {
		// An interrupt only cuts the sleep short, so the loop goes straight on to the next
		// refresh.
		while (runner != null) {
			refresh();
			try {
				Thread.sleep(15 * 60 * 1000); // refresh every 15 minutes
			} catch (InterruptedException e) {
				log.warn("RSS Thread interrupted", e);
			}
		}
	}
	
	public void refresh() {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				try {
					// "rss.feeds" is a comma-separated list of tokens. Each token names the keys
					// "rss.<token>.active" (a preference, default true) and "rss.<token>.url". For
					// example, with "a,b" and b inactive, only a's body and one <br> are emitted.
					StringTokenizer st = new StringTokenizer(Main.getBundle().getString("rss.feeds"), ",");
					StringBuffer sb = new StringBuffer();
					sb.append("<html><body>");
					while (st.hasMoreTokens()) {
						String token = st.nextToken();
						if (!Main.getApplicationPreferences().getBoolean("rss." + token + ".active", true)) {
							continue;
						}
						String url = Main.getBundle().getString("rss." + token + ".url");
						sb.append(constructBodyFromFeed(url));
						sb.append("<br>");
					}
					sb.append("</body></html>");
					return sb.toString();
				} catch (Exception e) {
					log.error("Error loading RSS feeds", e);
					return "<html><body>Error loading RSS Feeds</body></html>";
				}
			}
			public void finished() {
				String s = (String)get();
				setText(s);
			}
		};
		worker.start();
	}
	
	/**
	 *	Sets the text and scrolls the view back to the top on the event
	 *	dispatch thread.
	 */
	public void setText(String s) {
		super.setText(s);
		if (scroller != null) {
			// The reset is queued so that it runs after the current event, once the new text is in
			// place. Until a scroller is set, no scrolling happens.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scroller.getViewport().setViewPosition(new Point(0,0));
				}
			});
		}
	}
	
	/** 
	 *	Builds simple HTML from the channels and items of an RSS feed.
	 */
	private String constructBodyFromFeed(String uri) {
		StringBuffer sb = new StringBuffer();
		String entryFontSize = Main.getBundle().getString("rss.entry.font.size");
		String descFontSize = Main.getBundle().getString("rss.description.font.size");
		String titleFontSize = Main.getBundle().getString("rss.title.font.size");
		try {
			
			// Channels are read from the root's direct children and items from each channel, the
			// usual rss/channel/item layout.
			Document document = saxReader.read(new URL(uri));
			Element root = document.getRootElement();
			Iterator channelIterator = root.elementIterator("channel");
			while (channelIterator.hasNext()) {
				Element channel = (Element) channelIterator.next();
				sb.append("<font size=");
				sb.append(titleFontSize);
				sb.append("><b>");
				sb.append(escapeHtml(channel.elementText("title")));
				sb.append("</b></font><br>");
				Iterator itemIterator = channel.elementIterator("item");
				while (itemIterator.hasNext()) {
					Element item = (Element) itemIterator.next();
					sb.append("<br><a href=\"");
					sb.append(escapeHtml(item.elementText("link")));
					sb.append("\"><font size=");
					sb.append(entryFontSize);
					sb.append(">");
					sb.append(escapeHtml(item.elementText("title")));
					sb.append("</font></a><br>");
					sb.append("<font size=");
					sb.append(descFontSize);
					sb.append(">");
					// The description is appended without escaping, so any HTML markup in it is
					// rendered.
					sb.append(item.elementText("description"));
					sb.append("</font><br>");	
				}
			}
		} catch (Exception e) {
			// Output built before the error is kept, and the error paragraph is added after it.
			log.error("Error parsing RSS Feed: " + e.getMessage());
			sb.append("<p><b><font size=2>Error in feed: ");
			sb.append(escapeHtml(uri));
			sb.append("</font></b></p>");	
		}
		return sb.toString();
	}
	
	private void linkClicked(URL url) {
		Main.openURL(url.toString());
	}

	private static String escapeHtml(String s) {
		// Null passes through. StringBuffer.append then writes the text "null".
		if (s == null) {
			return null;
		}
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
