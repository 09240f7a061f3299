/*
 * Stand-in for the browser's Java plug-in that hosts the applet on the controller's page; no
 * registry serves one that runs on Java 17. It puts an Updatercl in a window and gives it an
 * AppletStub and an AppletContext, as the page would.
 *
 * Usage: java -cp target/classes stubs/AppletHost.java CODEBASE NAME=VALUE...
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {
    
    public final Updatercl applet = new Updatercl();
    public final JFrame frame = new JFrame("Updatercl");
    private final URL codeBase;
    private final HashMap<String, String> params = new HashMap<String, String>();
    
    private AppletHost(String codeBase, String[] params) throws MalformedURLException {
        this.codeBase = new URL(codeBase);
        for(String param : params) {
            this.params.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
        }
    }
    
    /**
     * Starts an applet as the page does: init() and start(), then the window is shown. Closing the
     * window leaves the page.
     */
    public static AppletHost open(String codeBase, String... params) throws MalformedURLException {
        final AppletHost host = new AppletHost(codeBase, params);
        host.applet.setStub(host);
        host.frame.add(host.applet);
        host.frame.setSize(420, 280);
        host.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                host.leave();
            }
        });
        host.applet.init();
        host.applet.start();
        host.frame.setVisible(true);
        return host;
    }
    
    public static void main(String[] args) throws MalformedURLException {
        open(args[0], Arrays.copyOfRange(args, 1, args.length));
    }
    
    /** What a browser does when it leaves the page. */
    void leave() {
        applet.stop();
        applet.destroy();
        frame.dispose();
    }
    
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return params.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}
    
    public void showDocument(URL url) {
        System.out.println(url);
        leave();
    }
    
    public void showDocument(URL url, String target) {}
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showStatus(String status) {}
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
}
