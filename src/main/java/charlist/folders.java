/*
 * Collects the absolute paths of files ending in .dat under a folder and all its subfolders. The
 * set is a field kept across calls, so a repeat call adds to earlier results.
 */
package charlist;

import java.io.File;
import java.util.HashSet;

public class folders {

    private HashSet<String> outList = new HashSet<>();
    private String dir;
    
    folders(String inDir) {
        dir = inDir;
    }

    public HashSet<String> files(String dir) {

        // collect .dat files, descending into subdirectories
        File[] files = new File(dir).listFiles();
        // null when dir is no folder or can't be read: nothing to collect there
        if (files == null) return outList;

        for (File file : files) {

                if (file.isDirectory()) {
                    // The recursive call adds to the same outList, so its return value is not
                    // needed.
                    files(file.toString());
                    
                } else {

                    String filePath = file.getAbsolutePath();
                    String ext = "";
                    int i = file.getName().lastIndexOf('.');
                    // Requiring i > 0 means a name like ".dat" has no extension; the match below
                    // is case-sensitive, so "A.DAT" is skipped.
                    if (i > 0) {
                        ext = file.getName().substring(i+1);
                    }

                    if (ext.equals("dat")) {
                        outList.add(filePath);
                    }
                    
                }
        }
        
    return outList;
    }
}
