/*
 * Lets a user pick a local ZIP update archive and pushes selected entries from it to the host the
 * applet was loaded from, over plain HTTP POSTs, while two progress bars and status labels report
 * progress. start() reads page parameters, fetches localized texts from getlang.cgi, builds the
 * layout, then starts a blink thread and a chooser thread; the chooser thread starts a worker
 * thread that scans the archive, uploads the library archive and preinstall script to
 * updater-fup.cgi, and then drives XwebUpdateSup.php through the f=1, f=2, f=3 and f=4 requests.
 * The threads coordinate only through the shared running and doblink fields. callCleanFunction
 * (f=5) is sent at start-up and on the failure and cancel paths of the upload steps. The button,
 * enabled when the flow ends, sends the browser to closew.html.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Applet that is also the ActionListener for its own close button; all work is started from
 * start() and runs on threads it creates there.
 */
public class Updatercl extends Applet implements ActionListener {
    
    /**
     * Labels start with a single space rather than empty text, so each row keeps a text line's
     * height before real text is set.
     */
    public JLabel total_label = new JLabel(" ", JLabel.CENTER);
    public JLabel current_label = new JLabel(" ", JLabel.CENTER);
    /**
     * The two spacer labels never receive other text; they only add a blank row between sections
     * of the layout.
     */
    public JLabel spacer_label_1 = new JLabel(" ", JLabel.CENTER);
    public JLabel spacer_label_2 = new JLabel(" ", JLabel.CENTER);
    /**
     * Shows the current phase of the operation, such as uploading, finished or aborted, using
     * entries from langStrings.
     */
    public JLabel state_label = new JLabel(" ", JLabel.CENTER);
    /**
     * Given fonts and colors in start() and placed in the layout, but no text is set on it in this
     * class.
     */
    public JLabel progress_label = new JLabel(" ", JLabel.CENTER);
    
    /**
     * Created disabled in start(); each ending path of the worker enables it, and pressing it
     * leaves the page through actionPerformed.
     */
    public JButton button;
    /**
     * Reused for three different panels in start() (two progress-bar rows and the button row);
     * after start() it refers to the button panel.
     */
    public JPanel pan;
    
    public Color myBgColor = Color.white;
    /**
     * Also used by the blink thread to restore current_label when not blinking; it is replaced by
     * okColor or errColor after the install step, so that restore keeps the result color.
     */
    public Color myFgColor = Color.black;
    /**
     * Shared stop flag: cleared by stop(), by cancelling the file dialog and by the close button.
     * It ends the blink loop and makes the chooser thread return before the worker starts.
     */
    boolean running = true;
    
    /**
     * Created on the chooser thread, not in start(), so building it does not hold up the layout
     * code.
     */
    private JFileChooser fileChooser;
  
    /**
     * Only checked for null after a file is approved; the path actually used comes from selFile.
     */
    private String fileName = null;
    /**
     * Set by the chooser thread just before it starts the worker, which reads it to open the
     * archive.
     */
    String filePath = null;

    
    public Thread serverThread = null;
    
    public Color pbBgColor = Color.lightGray;
    public Color pbFgColor = Color.blue;
    public Color pbStColor = Color.black;
    
    /**
     * Applied to current_label and myFgColor when the f=3 install reply is exactly OK; errColor is
     * applied otherwise.
     */
    public Color okColor = Color.green;
    public Color errColor = Color.red;
    
    public final int pieceSize = 96256;
    
    /**
     * Set in start() from os.name: a backslash when the name contains Windows, otherwise a forward
     * slash.
     */
    public String dir_separator = "";
    
    /**
     * Sends f=5 with the USR parameter and a millisecond timestamp to XwebUpdateSup.php and
     * discards the reply. Any exception is only printed to stderr, so callers carry on with their
     * own error handling regardless of whether this request got through.
     */
    void callCleanFunction() {
        try {
            // A new calendar holds the current time, sent as the t field so this request carries
            // its own timestamp.
            GregorianCalendar milliQuery = new GregorianCalendar();
            // Host and port come from the applet's code base; strPort is empty or ":port", as
            // worked out in start(), which must run before this for a non-default port.
            URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                 "/Information/XwebUpdateSup.php");
            
            URLConnection xCon = cgiUrl.openConnection();
            
            // Enabling output turns the request into a POST whose body is the line written below.
            xCon.setDoOutput(true);
            PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
            
            // Form-style body; the USR page parameter is concatenated exactly as given, with no
            // URL encoding.
            xOut.println("f=5&u=" + getParameter("USR") + "&t=" + milliQuery.getTimeInMillis());
            xOut.close();
            
            // Opening the input stream is what completes the HTTP exchange; the reply lines are
            // read and dropped.
            BufferedReader xIn = new BufferedReader(new InputStreamReader(xCon.
                    getInputStream()));
            
            String           inputLine;
            
            while ((inputLine = xIn.readLine()) != null) {
            }
        } catch (Exception ex3) {
            System.err.println("Preinstall post: " + ex3);
        }
    
    }
    
    /**
     * Holds the applet itself so code inside the anonymous Thread subclasses, where this is the
     * thread, can use it as dialog parent and cursor target.
     */
    public Applet mySelf = this;
    /**
     * Both bars use the range 0 to 400; pbar1 tracks overall steps and pbar2 the bytes of the
     * current file.
     */
    public JProgressBar pbar1, pbar2;
    /**
     * The archive chosen in the file dialog; the worker opens it again by path for every pass it
     * makes.
     */
    public File selFile;

    /**
     * Clearing running ends the blink loop after its current half-cycle; it does not interrupt an
     * upload already in progress on the worker thread.
     */
    public void stop() {
        running = false;
    }

    public void destroy() {
        stop();
    }
    
    /**
     * Language code sent to getlang.cgi: the LANGSTR parameter, or en when absent; jp and Japanese
     * also change the font choice.
     */
    public String myLang = ""; 
    
    public static final int MAX_LANG_STRINGS = 40;
    
    /**
     * Filled by start() with the getlang.cgi reply lines in order, so index i is reply line i;
     * entries past the last reply line stay null.
     */
    public String langStrings[] = new String[MAX_LANG_STRINGS];
    
    /**
     * ":port" when the code base URL names an explicit port, otherwise empty; for a code base on
     * port 8080 every request goes to host + ":8080".
     */
    public String strPort = "";
    public int fromPort = 0;
    
    /**
     * Default entry suffix of the preinstall script; replaced by preinstallf9.sh when the XWEB
     * parameter is f9, and reassigned again inside the per-file upload loop.
     */
    public String preinstallName = "preinstall.sh";
    /**
     * Suffix of the library archive entry that is uploaded before the preinstall script.
     */
    public String libzipName = "fammodlibs.zip";
    
    /**
     * True while the worker is busy; the blink thread then alternates current_label between red
     * and blue and keeps the button disabled.
     */
    public boolean doblink = false;
    
    /**
     * Runs the whole set-up in order: port and separator, language texts, colors, a clean request,
     * the layout, then the blink and chooser threads. Labels read langStrings, so the language
     * request has to finish before them.
     */
    public void start() {
        
            // URL.getPort returns -1 when no port is written in the code base, which falls to the
            // else branch and keeps strPort empty.
            fromPort = getCodeBase().getPort();
            if( fromPort > 0 ) strPort = ":" + fromPort;
            else fromPort = 80;
            
            // OS detect
            
            try {
                String osName = System.getProperty("os.name");
                // Picks the path separator from the OS name; any name containing Windows uses a
                // backslash.
                if( osName.indexOf("Windows") != -1 ) {
                    dir_separator = "\\";
                } else {
                    dir_separator = "/";
                }
            }
            catch(Exception e4) {
                System.err.println("LSEP: " + e4);
            }
            
            // Language operations...
            
            if(getParameter("LANGSTR") != null) myLang = getParameter("LANGSTR");
            else myLang = "en";
            
            try {
                // Requests the localized texts for this applet from getlang.cgi on the same host
                // and port.
                URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                     "/cgi-bin/getlang.cgi");
                
                URLConnection xCon = cgiUrl.openConnection();
                
                xCon.setDoOutput(true);
                PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
                
                // The body is LANGTEXT= followed by the language code and a pipe-separated list of
                // text keys; the reply is read one line per entry into langStrings.
                xOut.println("LANGTEXT=" + myLang +
                             "|applet-updater|CONN_ERR|CONN_WAIT|TOTAL_PRG|CURR_PRG|CLOSE_BUT|CHOOSE_FILE|INVALID_FILE|UPGRADE_ABORT|SENDSCRIPT|PLEASEWAIT|WAITLIST|NOUPDATE|OPERFINISH|FILESMISSING|UPLOADING|INSTALLING|INSTALLOK|INSTALLERR|ERRORUPLOAD|ERRORFILE|ERRORZIPFILE|CONFIRMINSTALL|CONFIRMTITLE|");
                xOut.close();  
                
                // The reply is decoded as UTF-8 so non-Latin texts, such as Japanese ones, come
                // through intact.
                Charset utf8 = Charset.forName("UTF-8");
                InputStreamReader ird = new InputStreamReader(xCon.getInputStream(), utf8);
                
                BufferedReader xIn = new BufferedReader(ird);   
                String inputLine;
                int i = 0;
                
                // Lines go into langStrings from index 0 upward; a reply longer than
                // MAX_LANG_STRINGS lines raises ArrayIndexOutOfBoundsException, which the catch
                // below prints.
                while ((inputLine = xIn.readLine()) != null) {
                    langStrings[i++] = inputLine;
                }
                xIn.close();
                
            } catch (Exception e) {
                // On any failure only the lines already read are kept; the remaining langStrings
                // entries stay null.
                System.err.println(e);
            }
            
            // Initialize some parameters...
            
            if (getParameter("BGCOLOR") != null) {
                // Drops the first character of the parameter, expected to be a leading #, and
                // parses the rest as hexadecimal RGB: #FF8000 gives 0xFF8000, so red 255, green
                // 128, blue 0. A value that isn't hex throws NumberFormatException, which start()
                // does not catch.
                myBgColor = new Color(Integer.valueOf(getParameter("BGCOLOR").
                        substring(1), 16).intValue());
            }
            
            if (getParameter("FGCOLOR") != null) {
                myFgColor = new Color(Integer.valueOf(getParameter("FGCOLOR").
                        substring(1), 16).intValue());
            }    
            
            if (getParameter("PBFGCOLOR") != null) {
                pbFgColor = new Color(Integer.valueOf(getParameter("PBFGCOLOR").
                        substring(1), 16).intValue());
            }  
            
            if (getParameter("PBBGCOLOR") != null) {
                pbBgColor = new Color(Integer.valueOf(getParameter("PBBGCOLOR").
                        substring(1), 16).intValue());
            } 
            
            if (getParameter("PBSTCOLOR") != null) {
                pbStColor = new Color(Integer.valueOf(getParameter("PBSTCOLOR").
                        substring(1), 16).intValue());
            }           
            
            if (getParameter("COLOR-OK") != null) {
                okColor = new Color(Integer.valueOf(getParameter("COLOR-OK").
                        substring(1), 16).intValue());
            }               

            if (getParameter("COLOR-ERR") != null) {
                errColor = new Color(Integer.valueOf(getParameter("COLOR-ERR").
                        substring(1), 16).intValue());
            }      
            
            // Label texts come from fixed reply positions, 2 and 3, of the language reply, so the
            // order of keys in the request above must not change.
            total_label.setText(langStrings[2]);
            current_label.setText(langStrings[3]);
            
            total_label.setForeground(myFgColor);
            current_label.setForeground(myFgColor);
            
            total_label.setBackground(myBgColor);
            current_label.setBackground(myBgColor); 
            
            // Do clean
            
            callCleanFunction();
            
            // Both bars get the range 0 to 400 with the percentage drawn on them; progress is
            // always scaled to 400.
            pbar1 = new JProgressBar(0, 400);
            pbar1.setStringPainted(true);
            pbar2 = new JProgressBar(0, 400);
            pbar2.setStringPainted(true);
            button = new JButton(langStrings[4]);
            button.setEnabled(false);
            
            setBackground(myBgColor);
            setForeground(myFgColor);
            
            // For any language other than jp or Japanese, arial is used; those two use a font
            // named Default instead.
            if(!(myLang.equals("jp") || myLang.equals("Japanese"))) {
                setFont(new Font("arial", Font.BOLD, 12));
                progress_label.setFont( new Font("arial", Font.BOLD, 10)); 
            } else {
                setFont(new Font("Default", Font.BOLD, 12));
                progress_label.setFont( new Font("Default", Font.BOLD, 10));
            }
            
            state_label.setBackground(myBgColor);
            state_label.setForeground(myFgColor);
            state_label.setText( langStrings[1] );
            
            progress_label.setBackground(myBgColor);
            progress_label.setForeground(myFgColor);        
            
            // Display!
            
            setLayout(new GridBagLayout());
            // The applet is one column of nine rows; gridy is advanced before each add: total
            // label, pbar1 row, spacer, current label, pbar2 row, spacer, state label, progress
            // label, button row. weightx 1 stretches every row to the full width.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridwidth = 1;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 0.0;
            
            add(total_label, gridBagConstraints);
            gridBagConstraints.gridy++;
            
            // Inner row for pbar1: a padding label, the bar, and another padding label; only the
            // bar column has weightx 1, so it takes all the extra width.
            pan = new JPanel();
            
            pan.setLayout(new GridBagLayout());
            pan.setBackground(myBgColor);
            pan.setForeground(myFgColor);  
            
            GridBagConstraints gridBagConstraintsPan = new GridBagConstraints();
            
            gridBagConstraintsPan.gridx = 0;
            gridBagConstraintsPan.gridy = 0;
            gridBagConstraintsPan.gridwidth = 1;
            gridBagConstraintsPan.gridheight = 1;
            gridBagConstraintsPan.fill = GridBagConstraints.BOTH;
            gridBagConstraintsPan.anchor = GridBagConstraints.CENTER;
            gridBagConstraintsPan.weightx = 0.0;
            gridBagConstraintsPan.weighty = 0.0;      
            
            pan.add(new JLabel("   "), gridBagConstraintsPan);
            
            gridBagConstraintsPan.gridx++;
            gridBagConstraintsPan.weightx = 1.0;
            
            pan.add(pbar1, gridBagConstraintsPan);
            
            gridBagConstraintsPan.gridx++;
            gridBagConstraintsPan.weightx = 0.0;
            
            pan.add(new JLabel("   "), gridBagConstraintsPan);
            // The same constraints object is reused and then changed; that works because
            // GridBagLayout copies the constraints when a component is added.
            add(pan, gridBagConstraints);
            
            gridBagConstraints.gridy++;
            add(spacer_label_1, gridBagConstraints);
            
            gridBagConstraints.gridy++;
            add(current_label, gridBagConstraints);
            gridBagConstraints.anchor = GridBagConstraints.CENTER;
            gridBagConstraints.gridy++;
            
            // Second inner row, built the same way, holding pbar2 with padding labels on either
            // side.
            pan = new JPanel();
              
            pan.setLayout(new GridBagLayout());
            pan.setBackground(myBgColor);
            pan.setForeground(myFgColor);
            
            GridBagConstraints gridBagConstraintsPan_1 = new GridBagConstraints();
            
            gridBagConstraintsPan_1.gridx = 0;
            gridBagConstraintsPan_1.gridy = 0;
            gridBagConstraintsPan_1.gridwidth = 1;
            gridBagConstraintsPan_1.gridheight = 1;
            gridBagConstraintsPan_1.fill = GridBagConstraints.BOTH;
            gridBagConstraintsPan_1.anchor = GridBagConstraints.CENTER;
            gridBagConstraintsPan_1.weightx = 0.0;
            gridBagConstraintsPan_1.weighty = 0.0;      
            
            pan.add(new JLabel("   "), gridBagConstraintsPan_1);
            
            gridBagConstraintsPan_1.gridx++;
            gridBagConstraintsPan_1.weightx = 1.0;
            
            pan.add(pbar2, gridBagConstraintsPan_1);
            
            gridBagConstraintsPan_1.gridx++;
            gridBagConstraintsPan_1.weightx = 0.0;
            
            pan.add(new JLabel("   "), gridBagConstraintsPan_1);
            
            add(pan, gridBagConstraints);        
            
            gridBagConstraints.gridy++;
            add(spacer_label_2, gridBagConstraints);
            
            gridBagConstraints.gridy++;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            add(state_label, gridBagConstraints);
            
            gridBagConstraints.gridy++;
            add(progress_label, gridBagConstraints);
            
            gridBagConstraints.gridy++;
            
            // The button row keeps JPanel's default FlowLayout, so the button stays at its
            // preferred size, centered.
            pan = new JPanel();
            pan.setBackground(myBgColor);
            pan.setForeground(myFgColor);  
            // The action command set here is the one actionPerformed compares against.
            button.setActionCommand("butpres");
            button.addActionListener(this);
            
            pan.add(button);
            add(pan, gridBagConstraints);
            
            repaint();
            
            // blink!!
            
            Thread blinkThread = new Thread() {
                // Each pass has two 1 second halves: red then blue while doblink is true, the
                // current myFgColor otherwise. The loop ends only when running becomes false.
                public void run() {
                    
                    while (running) {
                        repaint();
                        try {
                            if(doblink) {
                                current_label.setForeground(Color.red);
                                // While doblink is true the button is disabled again every
                                // half-cycle, so a setEnabled(true) made during work lasts at most
                                // about a second.
                                button.setEnabled(false);
                            } else {
                                current_label.setForeground(myFgColor);
                            }
                            current_label.repaint();
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                        repaint();
                        try {
                            if(doblink) {
                                current_label.setForeground(Color.blue);
                                button.setEnabled(false);
                            } else {
                                current_label.setForeground(myFgColor);
                            }
                            current_label.repaint();
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            
                        }
                    }
                }
            };
            blinkThread.start();
            
            // Chooser thread: shows the open dialog, and only if a file is approved and running is
            // still true does it start the worker thread.
            new Thread() {
                public void run() {
                    
                    fileChooser = new JFileChooser();
                    fileChooser.setDialogTitle(langStrings[5]);
                    
                    // The filter gets the lowercase and uppercase zip extensions and a description
                    // for the dialog.
                    ExampleFileFilter filter = new ExampleFileFilter();
                    filter.addExtension("zip");
                    filter.addExtension("ZIP");
                    filter.setDescription("XWEB Update ZIP archive");
                    fileChooser.setFileFilter(filter);
                    
                    boolean gotFile = true;
                    
                    // With XWEB set to f9 the archive is searched for preinstallf9.sh instead of
                    // preinstall.sh.
                    if(getParameter("XWEB").equals("f9")) preinstallName = "preinstallf9.sh";           
                    
                    while(gotFile == true) {
                        
                        // gotFile is cleared at the top of the loop and not set true again, so the
                        // dialog is shown a single time.
                        gotFile = false;
                        if (fileChooser.showOpenDialog(mySelf)  ==
                                JFileChooser.APPROVE_OPTION) {
                            // The approved file is kept in selFile; its path is read after the
                            // loop.
                            selFile = fileChooser.getSelectedFile();
                            
                            // get the file name...
                            
                            fileName = selFile.getName();
                            if(fileName == null) {
                                running = false;
                                button.setEnabled(true);
                                state_label.setText( langStrings[7] );
                               
                            }
                            
                        } else { 
                            // Cancelling the dialog sets running false, which also ends the blink
                            // thread, then enables the button so the user can leave the page.
                            running = false;
                            button.setEnabled(true);
                            state_label.setText( langStrings[7] );
                         
                        }
                    }
                    
                    // Ends the chooser thread without starting the worker when the dialog was
                    // cancelled or stop() ran meanwhile.
                    if(!running) return;
                    
                    // The path is captured before the worker starts, since the worker reads it
                    // from the shared field.
                    filePath = selFile.getPath();
                    
                    new Thread() {
                        // Worker: every exit path ends with the cursor back to default and the
                        // button enabled, except the confirm-cancel path, which still resets the
                        // cursor and button itself.
                        public void run() {
                            
                            // Get the current date in milliseconds:
                            
                            GregorianCalendar milliQuery = new GregorianCalendar();
                            
                            // replyLines collects the f=1 reply lines, and replyCount is how
                            // many were stored.
                            String replyLines[] = new String[256];
                            int    replyCount              = 0;
                            
                            try {
                                File myFi = new File(filePath);
                                
                                // A missing file skips all uploads and goes to the else branch
                                // near the end, which shows message 13 with the path.
                                if(myFi.exists()) {
                                    
                                    boolean hasLib = false;
                                    boolean hasPre = false;
                                    
                                    // First pass over every entry only records whether the
                                    // preinstall script and the library archive are present.
                                    // Matching uses endsWith, so an entry in any folder, such as
                                    // update/preinstall.sh, counts.
                                    ZipInputStream zipIn = new ZipInputStream(new FileInputStream(myFi));
                                    
                                    ZipEntry entry = zipIn.getNextEntry();
                                    
                                    while(entry != null) { 
                                        if(entry.getName().endsWith(preinstallName)) {
                                            hasPre = true;
                                        }
                                        if(entry.getName().endsWith(libzipName)) {
                                            hasLib = true;
                                        }
                                        entry = zipIn.getNextEntry();   
                                    }
                                    
                                    // Busy state starts here: current_label blinks and the applet
                                    // shows a wait cursor until one of the exits below clears
                                    // them.
                                    doblink = true;
                                    mySelf.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                    
                                    // With neither entry present nothing is uploaded; the
                                    // server-side state is cleaned, message 13 names the missing
                                    // script, and the worker ends.
                                    if((hasPre == false) && (hasLib == false)) {
                                        callCleanFunction();
                                        state_label.setText(langStrings[12]);
                                        current_label.setText("");
                                        doblink = false;
                                        mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                        JOptionPane.showMessageDialog(mySelf, langStrings[13] + "\n" + preinstallName + "\n" + langStrings[7]);
                                        button.setEnabled(true);
                                        zipIn.close();
                                        return;
                                    }
                                    
                                    zipIn.close();

                                    if(hasLib == true) {
                                        // A ZipInputStream can't rewind, so the archive is opened
                                        // again for the library pass.
                                        zipIn = new ZipInputStream(new FileInputStream(myFi));
                                       
                                        entry = zipIn.getNextEntry();
                                        
                                        // The seek leaves the stream at the start of the library
                                        // entry's data; read() then returns only that entry's
                                        // bytes and gives -1 at its end.
                                        while(entry != null) {
                                            // seek to the library archive
                                            if(entry.getName().endsWith(libzipName)) {
                                                break;
                                            }
                                            entry = zipIn.getNextEntry();
                                        }
                                        
                                        current_label.setText(langStrings[14] + " " + libzipName);
                                        state_label.setText(langStrings[9]);        
                                        
                               
                                        /////////////////////// UPLOAD DATA
                                        
                                        try {
                                            // Upload format used for every file: one POST to
                                            // updater-fup.cgi whose body is the file name, CR and
                                            // LF, and then the raw entry bytes.
                                            URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                         "/cgi-bin/updater-fup.cgi");

                                            URLConnection xCon = cgiUrl.openConnection();

                                            xCon.setDoOutput(true);      
                                            OutputStream xOut = xCon.getOutputStream();

                                            byte[]   buffer = new byte[8192];
                                            int      count;      

                                            xOut.write(libzipName.getBytes());
                                            // 13 and 10 are the ASCII codes for CR and LF, ending
                                            // the name line before the data.
                                            xOut.write(13);
                                            xOut.write(10);  
                                                                                 

                                            while ((count = zipIn.read(buffer)) != -1) {
                                                xOut.write(buffer, 0, count);
                                            }    
                                   

                                            xOut.close();

                                            BufferedReader xIn = new BufferedReader(new InputStreamReader(xCon.
                                                    getInputStream()));

                                            String           inputLine;

                                            // Only reply lines longer than 8 characters are
                                            // compared; TOTLEN=-1 is 9 characters, so it passes
                                            // the check and signals that the upload failed.
                                            while ((inputLine = xIn.readLine()) != null) {
                                                if(inputLine.length() > 8) {
                                                    if(inputLine.equals("TOTLEN=-1")) {
                                                        // On a failed upload: state text 18, clean request,
                                                        // blinking and wait cursor stopped, dialog with
                                                        // message 19 and the file name, then the worker
                                                        // ends.
                                                        state_label.setText(langStrings[18]);
                                                        current_label.setText("");
                                                        callCleanFunction();
                                                        doblink = false;
                                                        mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                        JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + libzipName + "\n" + langStrings[7]);
                                                        button.setEnabled(true);
                                                        zipIn.close();
                                                        return;
                              
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // Any exception during the library upload, including a
                                            // refused connection, takes the same exit as a
                                            // TOTLEN=-1 reply.
                                            System.err.println("Preinstall libs: " + ex);
                                            state_label.setText(langStrings[18]);
                                            current_label.setText("");
                                            callCleanFunction();
                                            doblink = false;
                                            mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                            JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + libzipName + "\n" + langStrings[7]);
                                            button.setEnabled(true);
                                            zipIn.close();
                                            return;
                                        }                                       
                                        
                                        zipIn.close();
                                        
                                        // After the library upload both bars are shown full and
                                        // the button enabled; if a preinstall script is also
                                        // present, the next block resets all of this.
                                        state_label.setText( langStrings[12] );
                                        mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                        pbar1.setValue( 400 );
                                        pbar2.setValue( 400 );
                                        button.setEnabled(true);
                                    }
                                    
                                    if(hasPre == true) {
                                        
                                        // The script phase starts with both bars at 0, the button
                                        // disabled and the wait cursor shown again.
                                        pbar1.setValue( 0 );
                                        pbar2.setValue( 0 );
                                        
                                        button.setEnabled(false);
                                        
                                        mySelf.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                                        
                                        // A third pass over the archive, seeking the preinstall
                                        // script entry in the same way as the library seek.
                                        zipIn = new ZipInputStream(new FileInputStream(myFi));
                                       
                                        entry = zipIn.getNextEntry();
                                        
                                        while(entry != null) {
                                            // seek to the preinstall script
                                            if(entry.getName().endsWith(preinstallName)) {
                                                break;
                                            }
                                            entry = zipIn.getNextEntry();
                                        }
                                        
                                        current_label.setText(langStrings[8]);
                                        state_label.setText(langStrings[9]);        
                                        
                               
                                        /////////////////////// UPLOAD DATA
                                        
                                        try {
                                            URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                         "/cgi-bin/updater-fup.cgi");

                                            URLConnection xCon = cgiUrl.openConnection();

                                            xCon.setDoOutput(true);      
                                            OutputStream xOut = xCon.getOutputStream();

                                            byte[]   buffer = new byte[8192];
                                            int      count;      

                                            // Same body layout as the library upload, with the
                                            // script's name as the header line.
                                            xOut.write(preinstallName.getBytes());
                                            xOut.write(13);
                                            xOut.write(10);  
                                                                                 

                                            while ((count = zipIn.read(buffer)) != -1) {
                                                xOut.write(buffer, 0, count);
                                            }    
                                   

                                            xOut.close();

                                            BufferedReader xIn = new BufferedReader(new InputStreamReader(xCon.
                                                    getInputStream()));

                                            String           inputLine;

                                            // The reply is checked the same way as for the
                                            // library: only an exact TOTLEN=-1 line ends the
                                            // worker with the upload error.
                                            while ((inputLine = xIn.readLine()) != null) {
                                                if(inputLine.length() > 8) {
                                                    if(inputLine.equals("TOTLEN=-1")) {
                                                        state_label.setText(langStrings[18]);
                                                        current_label.setText("");
                                                        callCleanFunction();
                                                        doblink = false;
                                                        mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                        JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + preinstallName + "\n" + langStrings[7]);
                                                        button.setEnabled(true);
                                                        zipIn.close();
                                                        return;
                              
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            System.err.println("Preinstall: " + ex);
                                            state_label.setText(langStrings[18]);
                                            current_label.setText("");
                                            callCleanFunction();
                                            doblink = false;
                                            mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                            JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + preinstallName + "\n" + langStrings[7]);
                                            button.setEnabled(true);
                                            zipIn.close();
                                            return;
                                        }

                                        // Script uploaded; the label now shows text 10 while the
                                        // server is asked what the update needs.
                                        current_label.setText(langStrings[10]);
                                        
                                        zipIn.close();
                                        
                                        try {
                                            URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                                 "/Information/XwebUpdateSup.php");
                                            URLConnection xCon = cgiUrl.openConnection();
                                            xCon.setDoOutput(true);
                                            PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
                                            
                                            // f=1 asks the server what the uploaded preinstall
                                            // script requires. Each reply line is stored in
                                            // replyLines, which holds at most 256 lines.
                                            xOut.println("f=1&u=" + getParameter("USR") + "&t=" + milliQuery.getTimeInMillis());
                                            xOut.close();          
                                            
                                            BufferedReader xIn = new BufferedReader(new InputStreamReader(xCon.
                                                    getInputStream()));
                                            
                                            String           inputLine;
                                            
                                            while ((inputLine = xIn.readLine()) != null) {
                                                // replyLines stays indexed by reply order; if the
                                                // request fails, replyCount keeps the number stored
                                                // before the failure.
                                                replyLines[replyCount++] = inputLine;
                                            }
                                        } catch (Exception ex3) {
                                            System.err.println("Preinstall post: " + ex3);
                                        }
                                        
                                        // Analyse buffer
                                        
                                        if(replyLines[0].equals("NOUPDATEREQ")) {
                                            // nothing to update
                                            callCleanFunction();
                                            // A first reply line of exactly NOUPDATEREQ means
                                            // nothing more is needed: clean request, message 11,
                                            // state 12, pbar1 full and the button enabled.
                                            JOptionPane.showMessageDialog(mySelf, langStrings[11]);
                                            state_label.setText( langStrings[12] );
                                            mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                            doblink = false;
                                            current_label.setText("");
                                            pbar1.setValue(400);
                                            button.setEnabled(true);
                                        } else {
                                            
                                            // secondary scripts...
                                            
                                            int fileCount = 0;
                                            // Names of required files not found in the archive,
                                            // one per line, for the dialog below.
                                            String missingFiles = "";
                                            boolean anyMissing = false;
                                            
                                            // Each reply line longer than 2 characters that starts
                                            // with D describes one required file; after splitting
                                            // on |, field 1 is the entry name and field 4, read
                                            // later, its size.
                                            for(int line = 0; line < replyCount; line++) {
                                                if(replyLines[line].length() > 2) {
                                                    if(replyLines[line].charAt(0) == 'D') {
                                                        // The | is escaped because split takes a regular
                                                        // expression, and a bare | would split between every
                                                        // character.
                                                        String[] fileDataS = replyLines[line].split("\\|");
                                                        // fileCount counts D lines and later sets both the
                                                        // number of uploads and the pbar1 step size.
                                                        fileCount++;
                                                        
                                                        // Check if the file is in the fammod...

                                                        ZipInputStream fileZipIn = new ZipInputStream(new FileInputStream(myFi));
                                                        // For each D line the archive is opened again and
                                                        // scanned until an entry name ends with field 1.
                                                        ZipEntry fileEntry = fileZipIn.getNextEntry();
                                                        
                                                        while(fileEntry != null) {
                                                            if(fileEntry.getName().endsWith(fileDataS[1])) {
                                                                break;
                                                            }
                                                            fileEntry = fileZipIn.getNextEntry();
                                                        }
                                                        
                                                        if(fileEntry!= null) {
                                                            if(!fileEntry.getName().endsWith(fileDataS[1])) {
                                                                anyMissing = true;
                                                                missingFiles += fileDataS[1] + "\n";
                                                            }
                                                        } else {
                                                            anyMissing = true;
                                                            missingFiles += fileDataS[1] + "\n";
                                                        }
                                                        
                                                        fileZipIn.close();
                                                    }
                                                }
                                            }
                                            
                                            // If any required file is absent, nothing further is
                                            // sent: clean request, dialog with message 13 and the
                                            // list of missing names, and the worker ends.
                                            if(anyMissing == true) {
                                                callCleanFunction();
                                                state_label.setText( langStrings[7] );
                                                current_label.setText( "" );
                                                doblink = false;
                                                mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                JOptionPane.showMessageDialog(mySelf, langStrings[13] + "\n" + missingFiles + "\n" + langStrings[7]);
                                                button.setEnabled(true);
                                                return;
                                            }
                                            
                                            // Confirm transfer
                                            
                                            String conRet = "";
                                            
                                            // f=2 fetches a text to show before confirmation;
                                            // reply lines are joined with no separator between
                                            // them.
                                            try {
                                                GregorianCalendar milliQuery2 = new GregorianCalendar();
                                                URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                                     "/Information/XwebUpdateSup.php");
                                                URLConnection xCon = cgiUrl.openConnection();
                                                xCon.setDoOutput(true);
                                                PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
                                                
                                                xOut.println("f=2&u=" + getParameter("USR") + "&t=" + milliQuery2.getTimeInMillis());
                                                xOut.close();
                                                
                                                Charset utf8 = Charset.forName("UTF-8");
                                                InputStreamReader ird = new InputStreamReader(xCon.getInputStream(), utf8);
                                                
                                                BufferedReader xIn = new BufferedReader(ird); 
                                                
                                                String           inputLine;
                                                
                                                while ((inputLine = xIn.readLine()) != null) {
                                                    conRet += inputLine;
                                                }
                                            } catch (Exception ex3) {
                                                System.err.println("Preinstall post: " + ex3);
                                            }
                                            
                                            // Shown only when the joined reply is longer than 2
                                            // characters. The replaceAll pattern matches a literal
                                            // backslash followed by n, so a reply text Step
                                            // 1\nStep 2 is displayed as two lines.
                                            if(conRet.length() > 2) {
                                                JOptionPane.showMessageDialog(mySelf, conRet.replaceAll("\\\\n","\n"));
                                            }
                                            
                                            // Only an explicit No aborts: clean request, state 7,
                                            // worker ends. Closing the dialog returns
                                            // CLOSED_OPTION, not NO_OPTION, so it continues the
                                            // upload.
                                            if(JOptionPane.showConfirmDialog(mySelf, langStrings[21], langStrings[22], 
                                                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                                            {
                                                callCleanFunction();
                                                state_label.setText( langStrings[7] );
                                                current_label.setText( "" );
                                                doblink = false;
                                                mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                button.setEnabled(true);
                                                return;
                                            }
                                            
                                            // pbar1 is split into fileCount + 2 equal steps: one
                                            // for the preinstall script, one per listed file, and
                                            // one for the install call. With fileCount = 3 it
                                            // shows 1/5 of 400 = 80 here, then 160, 240 and 320
                                            // after each file, and 400 after the install.
                                            pbar1.setValue( (int)((float)1 / (fileCount + 2) * 400));
                                            
                                            // This loop reads replyLines from index 0, not from the
                                            // positions where D lines were found above. It
                                            // therefore expects the first fileCount reply lines
                                            // to be the D lines, in upload order.
                                            for(int line = 0; line < fileCount; line++) {
                                                String[] fileDataS = replyLines[line].split("\\|");
                                                
                                                // The label shows text 14 and the name of the file
                                                // now being uploaded.
                                                current_label.setText(langStrings[14] + " " + fileDataS[1]);
                                                
                                                preinstallName = dir_separator + fileDataS[1];
                                                
                                                // Presence was checked in the missing-file pass; if
                                                // the entry is absent anyway, getNextEntry returns
                                                // null and the NullPointerException from getName
                                                // reaches the outermost catch.
                                                ZipInputStream fileZipIn = new ZipInputStream(new FileInputStream(myFi));
                                                ZipEntry fileEntry = fileZipIn.getNextEntry();
                                                
                                                while(!fileEntry.getName().endsWith(fileDataS[1])) {
                                                    fileEntry = fileZipIn.getNextEntry();
                                                }
                                            
                                                // pbar2 is reset for each file and then tracks that
                                                // file's bytes alone.
                                                pbar2.setValue( 0 );
                                                
                                                byte[]   buffer = new byte[8 * 1024];
                                                int      count;
                                                
                                                try {
                                                    // fails here if the archive can no longer be opened
                                                    new FileInputStream(myFi).close();
                                                    
                                                    URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                                         "/cgi-bin/updater-fup.cgi");

                                                    URLConnection xCon = cgiUrl.openConnection();

                                                    xCon.setDoOutput(true);
                                                    OutputStream xOut = xCon.getOutputStream();

                                                    int uploaded = 0;

                                                    // Field 4 of the D line is the expected size in
                                                    // bytes; a non-numeric value throws
                                                    // NumberFormatException, which the catch below turns
                                                    // into the upload-error exit.
                                                    int totSize = Integer.parseInt(fileDataS[4]);


                                                    xOut.write(fileDataS[1].getBytes());
                                                    xOut.write(13);
                                                    xOut.write(10);  


                                                    // Each chunk is written, counted and flushed; pbar2
                                                    // becomes uploaded / totSize × 400, so 4096 of 16384
                                                    // bytes shows 100. setValue clamps anything above
                                                    // 400.
                                                    while ((count = fileZipIn.read(buffer)) != -1) {
                                                        xOut.write(buffer, 0, count);
                                                        uploaded += count;
                                                        pbar2.setValue((int) ((float)uploaded / totSize * 400));

                                                        xOut.flush();
                                                    }    


                                                    xOut.close();

                                                    BufferedReader xIn = new BufferedReader(new InputStreamReader(xCon.
                                                            getInputStream()));

                                                    String           inputLine;

                                                    // As for the earlier uploads, only an exact
                                                    // TOTLEN=-1 line in the reply aborts with message 19
                                                    // naming this file.
                                                    while ((inputLine = xIn.readLine()) != null) {
                                                        if(inputLine.length() > 8) {
                                                            if(inputLine.equals("TOTLEN=-1")) {
                                                                callCleanFunction();
                                                                state_label.setText(langStrings[18]);
                                                                current_label.setText("");
                                                                doblink = false;
                                                                mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                                JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + fileDataS[1] + "\n" + langStrings[7]);
                                                                button.setEnabled(true);
                                                                fileZipIn.close();
                                                                return;
                                                            }
                                                        }
                                                    }
                                                    
                                                    fileZipIn.close();
                                                } catch (Exception ex) {
                                                    // Any exception during this file's upload, such as a
                                                    // refused connection or bad size field, ends the
                                                    // worker after a clean request.
                                                    System.err.println("Preinstall: " + ex);
                                                    callCleanFunction();
                                                    state_label.setText(langStrings[18]);
                                                    current_label.setText("");
                                                    doblink = false;
                                                    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                                    JOptionPane.showMessageDialog(mySelf, langStrings[19] + "\n" + fileDataS[1] + "\n" + langStrings[7]);
                                                    button.setEnabled(true);
                                                    fileZipIn.close();
                                                    return;
                                                }
                                                
                                                // Step line + 2 of fileCount + 2, scaled to 400.
                                                // With 3 files, after the first (line = 0) this is
                                                // 2/5 × 400 = 160.
                                                pbar1.setValue((int)((float)(line + 2) / (fileCount + 2) * 400));
                                            }
                                            
                                            // The UpgradeFun!!!!
                                            String installResult = "";
                                            
                                            // f=3 asks the server to run the install; the joined
                                            // reply must be exactly OK to count as success, so a
                                            // failed request, which leaves the text empty, is
                                            // treated as an error.
                                            try {
                                                milliQuery = new GregorianCalendar();
                                                current_label.setText(langStrings[15]);
                                                URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                                     "/Information/XwebUpdateSup.php");
                                                URLConnection xCon = cgiUrl.openConnection();
                                                xCon.setDoOutput(true);
                                                PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
                                                
                                                xOut.println("f=3&u=" + getParameter("USR") + "&t=" + milliQuery.getTimeInMillis());
                                                xOut.close();
                                                
                                                Charset utf8 = Charset.forName("UTF-8");
                                                InputStreamReader ird = new InputStreamReader(xCon.getInputStream(), utf8);
                                                
                                                BufferedReader xIn = new BufferedReader(ird); 
                                                
                                                String           inputLine;

                                                while ((inputLine = xIn.readLine()) != null) {
                                                    installResult += inputLine;
                                                }
                                            } catch (Exception ex3) {
                                                System.err.println("f3 post: " + ex3);
                                            }
                                            
                                            // pbar1 is set full here whether the install succeeded
                                            // or not.
                                            pbar1.setValue( 400 );
                                            
                                            if(installResult.equals("OK")) {
                                                current_label.setText(langStrings[16]);
                                                // myFgColor is replaced as well, so once doblink is
                                                // cleared the blink thread keeps painting
                                                // current_label in the result color.
                                                myFgColor = okColor;
                                                current_label.setForeground(okColor);
                                            } else {
                                                current_label.setText(langStrings[17]);
                                                myFgColor = errColor;
                                                current_label.setForeground(errColor);
                                                // Only the failure branch sends the clean request; a
                                                // successful install is not cleaned.
                                                callCleanFunction();
                                            }
                                            
                                            state_label.setText( langStrings[12] );
                                            
                                            // Informe user about result
                                            
                                            String closingMessage = "";
                                            
                                            // f=4 fetches a closing message, joined like the f=2
                                            // reply and shown only if longer than 2 characters,
                                            // with literal backslash-n turned into line breaks.
                                            try {
                                                milliQuery = new GregorianCalendar();
                                                URL cgiUrl = new URL("http://" + getCodeBase().getHost() + strPort +
                                                                     "/Information/XwebUpdateSup.php");
                                                URLConnection xCon = cgiUrl.openConnection();
                                                xCon.setDoOutput(true);
                                                PrintWriter xOut = new PrintWriter(xCon.getOutputStream());
                                                
                                                xOut.println("f=4&u=" + getParameter("USR") + "&t=" + milliQuery.getTimeInMillis());
                                                xOut.close();
                                                
                                                Charset utf8 = Charset.forName("UTF-8");
                                                InputStreamReader ird = new InputStreamReader(xCon.getInputStream(), utf8);
                                                
                                                BufferedReader xIn = new BufferedReader(ird); 
                                                
                                                String           inputLine;

                                                while ((inputLine = xIn.readLine()) != null) {
                                                    closingMessage += inputLine;
                                                }
                                            } catch (Exception ex3) {
                                                System.err.println("f4: " + ex3);
                                            }
                                            
                                            mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                            doblink = false;
                                            if(closingMessage.length() > 2) {
                                                JOptionPane.showMessageDialog(mySelf, closingMessage.replaceAll("\\\\n","\n"));
                                            }
                                            
                                            button.setEnabled(true);
                                            
                                        }
                                    }
                                    
                                    // Reached after the library-only case, the NOUPDATEREQ case or
                                    // a finished install; it stops the blinking.
                                    doblink = false;
                                } else {
                                    // The chosen path no longer exists: message 13 with the path,
                                    // default cursor and button enabled; no clean request is sent
                                    // on this path.
                                    System.err.println("zip file does not exist!");
                                    mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                    JOptionPane.showMessageDialog(mySelf, langStrings[13] + "\n" + filePath + "\n" + langStrings[7]);
                                    button.setEnabled(true);
                                    return;
                                }      
                                    
                            } catch (Exception ex) {
                                // Any exception not caught in the steps above, such as failing to
                                // open or read the archive, shows message 20 and ends the worker.
                                System.err.println(ex);
                                doblink = false;
                                mySelf.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                                JOptionPane.showMessageDialog(mySelf, langStrings[20]);
                                button.setEnabled(true);
                                return;
                            }
                            
                        }
                    }.start();
                }
            }.start();
    }

    /**
     * Handles the close button: clearing running ends the blink loop, then the browser is asked to
     * show closew.html from the same host and port; any failure there is ignored.
     */
    public void actionPerformed(ActionEvent ev) {
        if(ev.getActionCommand() == "butpres") {
            running = false;
            
            try {
                getAppletContext().showDocument(new URL("http://" + getCodeBase().getHost() + strPort + "/closew.html"));
            } catch(Exception ignored) {}
            
        }
    }
}
