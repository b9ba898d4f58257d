package com.renvonix.multitracker.undo;

import android.content.Context;

import com.renvonix.multitracker.R;
import com.renvonix.multitracker.file.AudioFileFilter;
import com.renvonix.multitracker.file.AudioFileNames;

import java.io.File;
import java.util.ArrayList;

/**
 * Utility class for name generation.  
 */
public final class FileNameUtils {
    
    /**
     * Build a file name for the given name, suffix and file type.  If the
     * name is already in the list, append a counter to it.
     * 
     * @param name The base name, e.g. my_audio
     * @param suffix appended after a dash if not empty
     * @param files The name of the existing files without extensions
     * @param fileType 0 for wav, otherwise mp3
     * 
     * @return file name with extension, e.g. my_audio-1.wav
     */
    public static String uniqueFileName(String name, String suffix,
            ArrayList<String> files, int fileType) 
    {
        // Only 0 selects wav. Every other value means mp3.
        String extension = fileType == 0 ? 
                ".wav" : ".mp3";
        
        // Strips an existing extension so it is not doubled, e.g. "a.wav" becomes "a".
        if (name.endsWith(extension)) 
            name = name.substring(0, name.indexOf(extension));
        
        if (suffix.length() > 0)
            name = name + "-" + suffix;
        
        // A null list skips the uniqueness check.
        if (files == null) {
            name = name + extension;
        } else {
            int counter = 0;
            String newNumber = "";
            String newName = "";
            
            newName = name;
            
            // check if the name already exists and add  -1, -2, -3,... if need be
            while (files.contains(newName)) {
                // Counters start at 1. If "take" and "take-1" exist, the result is "take-2". The
                // compare runs before the extension is added, because the list holds names without
                // extensions.
                counter++;
                newNumber = "-" + counter;
                newName = name + newNumber;
            }
            name = newName;
            name = name + extension;
        }
        
        return name;
    }
    
    /**
     * True when name names one folder inside its parent: no path separator, and neither "." nor
     * "..". A session name is refused otherwise.
     */
    public static boolean isFolderName(String name)
    {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && !name.equals(".") && !name.equals("..");
    }

    /**
     * Build a project name for the given name.  If the name is untitled or
     * already exists, append the postfix and a counter in brackets.
     * 
     * @param files The name of the existing files without extensions
     * @param name The base name, e.g. my_audio
     */
    public static String uniqueProjectName(ArrayList<String> files, String name, 
    		Context context) 
    {
        // Names that are neither untitled nor already taken are returned unchanged.
        if (name.equals(
                context.getResources().getString(R.string.untitled)) ||
                files.contains(name)) 
        {
            int counter = 0;
            String newNumber = "";
            String newName = "";
            name = new String(name);
            String prefix;
            // check if a name starting with this one exists
            boolean exists = false;
            // The save postfix is used only if some existing file starts with this name. Otherwise
            // an empty postfix follows the dash.
            for (String f : files) {
                if (f.startsWith(name)) {
                    exists = true;
                    break;
                }
            }
            if (exists)
                prefix = context.getResources().getString(R.string.save_postfix);
            else
                prefix = "";
            
            // remove any existing number appended to the filename
            if (name.indexOf("(") != -1)
                name = name.substring(0, name.indexOf("("));
            // add the postfix to the name (if its not already there)
            if (!name.endsWith(context.getResources().getString(R.string.save_postfix)))
                name += "-" + prefix;
            // add a number to the name if the name is the same as a file that exists
            int number = 0;
            // The new number is the highest "(n)" among files sharing the prefix, plus 1, e.g. (1)
            // and (3) give (4). Contents that do not parse are skipped.
            for (String f : files) {
                if (f.startsWith(name)) {
                    if (f.indexOf("(") != -1) {
                        try {
                            int parsed = Integer.parseInt(
                                    f.substring(f.indexOf("(") + 1, f.indexOf(")")));
                            if (parsed > number)
                                number = parsed;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            counter = number + 1;
            newNumber = "(" + counter + ")";
            newName = name + newNumber;
            name = newName;
        }
        return name;
    }
    
    /**
     * Append a suffix to a name and, if the result already exists, a counter
     * in brackets.
     * 
     * @param name e.g. Overwrite(2)
     * @param suffix appended after a dash if not null
     */
    public static String uniqueSuffixName(String name, String suffix,
                                                    ArrayList<String> files) 
    {
        // A null suffix appends nothing, unlike uniqueFileName, which expects an empty string.
        if (suffix != null) {
            name += "-" + suffix;
        }
        
        // With no list, or a name not yet taken, the name is returned with only the suffix added.
        if (files != null && files.contains(name)) {
                    
            int counter = 0;
            String newNumber = "";
            String newName = "";
            
            // remove any existing number appended to the filename
            try {
                // Only a "(" within the last 3 characters is found, so "take(5)" becomes "take"
                // but "take(12)" is kept.
                if (name.indexOf("(", name.length() - 3) != -1)
                    name = name.substring(0, 
                            name.indexOf("(", name.length() - 3));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // add a number to the name if the name is the same as a file that exists
            int number = 0;
            for (String f : files) {
                if (f.startsWith(name)) {
                    // The last "(" after the base name is used. Among x(2) and x(12), the 12 is
                    // counted, which gives (13).
                    int i = f.lastIndexOf("(");
                    if (i != -1 && i >= name.length()) {
                        try {
                            int closeIndex = f.indexOf(")", i);
                            int parsed = Integer.parseInt(f.substring(i + 1, closeIndex));
                            if (parsed > number)
                                number = parsed;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            counter = number + 1;
            newNumber = "(" + counter + ")";
            newName = name + newNumber;
            name = newName;
        }
        return name;
    }
    
    /**
     * List all existing filenames of audio projects
     * 
     * @return list of filenames
     */
    public static ArrayList<String> listFileNames(String directory) {
        File f;
        File[] files;
        ArrayList<String> results = new ArrayList<String>();
        
        f = new File(directory);
        
        // find all files with one of the supported extensions
        if (f.listFiles(new AudioFileFilter()) != null) {
            files = f.listFiles(new AudioFileFilter());                   
            for (File file : files)
                results.add(AudioFileNames.stripAudioExtension(file.getName()));
        }
        return results;
    }
}
