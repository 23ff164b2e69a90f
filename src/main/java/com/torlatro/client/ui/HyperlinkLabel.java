/*
 * A label that looks like a link (hand cursor, blue text) and reacts to clicks. If a URL to open
 * is given and the desktop API is available, a click opens that URL in the system browser; failing
 * that, a caller-supplied mouse listener handles clicks; with neither, it stays a plain label.
 */
package com.torlatro.client.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

public class HyperlinkLabel extends JLabel
{
    /**
     * Opens its URL in the default browser on each click.
     */
    private static class BrowserOpenerMouseAdapter extends MouseAdapter
    {
        private final String url;

        public BrowserOpenerMouseAdapter(final String url)
        {
            this.url = url;
        }

        @Override
        public void mouseClicked(final MouseEvent e)
        {
            try
            {
                URI uri = new URI(url);
                // A malformed URL or a failed browser launch is only printed; the click then does
                // nothing.
                Desktop.getDesktop().browse(uri);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            catch (URISyntaxException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    public HyperlinkLabel(String url)
    {
        this(url, url, null);
    }

    public HyperlinkLabel(String url, MouseListener mouseListener)
    {
        this(url, null, mouseListener);
    }

    public HyperlinkLabel(String url, String tooltipUrl)
    {
        this(url, tooltipUrl, null);
    }

    /**
     * The first argument is the shown text; the second is the URL opened on click, and it takes
     * priority over mouseListener.
     */
    public HyperlinkLabel(String url, String tooltipUrl, MouseListener mouseListener)
    {
        super(url);

        if (tooltipUrl != null && Desktop.isDesktopSupported())
        {
            applyClickableLAF();
            addMouseListener(new BrowserOpenerMouseAdapter(tooltipUrl));
        }
        else if (mouseListener != null)
        {
            applyClickableLAF();
            addMouseListener(mouseListener);
        }
    }

    private void applyClickableLAF()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setForeground(Color.BLUE);
    }
}
