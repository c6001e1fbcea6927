package com.talrelio.archiveApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * File helpers.
 */
public class Utils {

    /**
     * Copies the files of the jar folder that the connection points at into destination, keeping
     * their paths below that folder; entries whose name matches excludePattern are skipped.
     */
    public static void copyJarResourceToFolder(JarURLConnection jarConnection, File destination, String excludePattern) throws IOException {
        JarFile jarFile = jarConnection.getJarFile();
        // Appending a slash when there is none makes "web" and "web/" both "web/", so a sibling
        // such as "webapp/x" never matches the prefix.
        String folder = jarConnection.getEntryName().replaceAll("/?$", "/");
        for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements(); ) {
            JarEntry entry = entries.nextElement();
            String name = entry.getName();
            // Directory entries are skipped because parent folders are made from file paths;
            // excludePattern must match the whole entry name, folder prefix included.
            if (!name.startsWith(folder) || entry.isDirectory() || name.matches(excludePattern)) {
                continue;
            }
            File target = new File(destination, name.substring(folder.length()));
            target.getParentFile().mkdirs();
            try (InputStream in = jarFile.getInputStream(entry)) {
                // A file already at the target is overwritten.
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
