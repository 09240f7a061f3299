import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows folders and the files whose extension was added with
 * addExtension. The extensions are compared as written, so zip and ZIP are added separately.
 */
public class ExampleFileFilter extends FileFilter {
    
    private ArrayList<String> extensions = new ArrayList<String>();
    private String description = null;
    
    public void addExtension(String extension) {
        extensions.add(extension);
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean accept(File f) {
        if(f.isDirectory()) return true;
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot != -1 && extensions.contains(name.substring(dot + 1));
    }
    
    public String getDescription() {
        return description;
    }
}
