package com.talrelio.archiveApp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

    @TempDir
    Path temp;

    @Test
    void copiesTheJarFolderButNeverItsDataJson() throws Exception {
        File jar = temp.resolve("app.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (String name : new String[]{"archiver-volume-list/", "archiver-volume-list/index.html",
                    "archiver-volume-list/data.json", "archiver-volume-list/js/table.js", "other/readme.txt"}) {
                out.putNextEntry(new JarEntry(name));
                if (!name.endsWith("/")) {
                    out.write(("content of " + name).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        File volume = temp.resolve("volume").toFile();
        volume.mkdirs();
        Files.writeString(new File(volume, "data.json").toPath(), "var dataSet=[\n]");

        URL url = new URL("jar:" + jar.toURI() + "!/archiver-volume-list");
        Utils.copyJarResourceToFolder((JarURLConnection) url.openConnection(), volume, ".*data\\.json.*");

        assertEquals("content of archiver-volume-list/index.html", Files.readString(new File(volume, "index.html").toPath()));
        assertEquals("content of archiver-volume-list/js/table.js", Files.readString(new File(volume, "js/table.js").toPath()));
        assertEquals("var dataSet=[\n]", Files.readString(new File(volume, "data.json").toPath()));
        assertFalse(new File(volume, "readme.txt").exists());
    }
}
