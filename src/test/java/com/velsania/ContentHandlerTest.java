/*
 * Tests that ContentHandler builds a project, its type template and its container tree from
 * project.xml, system.xml and data.xml in one directory, and that it returns null when those files
 * are absent. Each test gets a fresh temporary folder. The write helper puts XML files into that
 * folder, a new handler loads the folder, and assertions walk the resulting tree.
 */
package com.velsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentHandlerTest {
    /**
     * TemporaryFolder gives each test its own empty directory, so the second test sees none of the
     * files the first one writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAProjectDirectory() throws Exception {
        File directory = folder.getRoot();
        write(directory, "project.xml", "<Container Type=\"Project\" Id=\"demo\" IdDB=\"7\" Version=\"2\" Title=\"Demo\"/>");
        // The template declares only Text and FileHash, and FileHash has type DropZone; the
        // assertions below expect the undeclared "Unknown" property to be dropped and FileHash to
        // come back as a ContentResource.
        write(directory, "system.xml", "<Template>"
                + "<Property Name=\"Text\" Type=\"Text\"/><Property Name=\"FileHash\" Type=\"DropZone\"/>"
                + "<Type Name=\"Root\" Title=\"Project\"><Type Name=\"Folder\"/></Type><Type Name=\"Folder\" Title=\"Folder\"/>"
                + "</Template>");
        // The IsHidden="1" folder is expected to be left out, because root must end up with
        // exactly one child.
        write(directory, "data.xml", "<Container Type=\"Root\" Id=\"root\">"
                + "<Container Type=\"Folder\" Id=\"program\" Title=\"Program\">"
                + "<Property Name=\"Text\" Value=\"Hello\"/><Property Name=\"Unknown\" Value=\"x\"/>"
                + "<Property Name=\"FileHash\" Value=\"C0FFEE01.PNG\" Size=\"226\" Width=\"160\" MediaType=\"image/png\"/>"
                + "<Container Type=\"Text\" Id=\"inner\"><Property Name=\"FileHash\" Value=\"C0FFEE02\"/></Container></Container>"
                + "<Container Type=\"Folder\" Id=\"hidden\" IsHidden=\"1\"/>"
                + "</Container>");

        ContentHandler handler = new ContentHandler();
        ContentContainer root = handler.loadProjectFromDirectory(directory);

        assertEquals("demo", handler.getProject().getIdentifier());
        // The nested Folder type has no Title attribute, so the expected "Folder" title must come
        // from the top-level Folder definition.
        assertEquals("Folder", handler.getTemplate().getTypes()[0].getSubTypes()[0].getTitle());

        assertEquals("root", root.getIdentifier());
        assertEquals(1, root.getChildren().size());
        ContentContainer program = root.getChildren().get(0);
        assertSame(root, program.getParent());
        assertEquals("Program", program.getTitle());
        assertEquals("Folder", program.getContentType().getTitle());
        assertEquals("Hello", program.getPropertyWithName("Text").getValue());
        assertNull(program.getPropertyWithName("Unknown"));
        ContentResource file = (ContentResource) program.getPropertyWithName("FileHash");
        // Value "C0FFEE01.PNG" is expected to be split at the dot and lowercased, giving hash
        // "c0ffee01" and extension "png".
        assertEquals("c0ffee01", file.getHash());
        assertEquals("png", file.getExtension());
        assertEquals(226, file.getSize());
        assertEquals("Text", program.getChildren().get(0).getContentType().getName());
        ContentResource plain = (ContentResource) program.getChildren().get(0).getPropertyWithName("FileHash");
        assertEquals("c0ffee02", plain.getHash());
        // A value without a dot is expected to give an empty extension, not null.
        assertEquals("", plain.getExtension());
        assertEquals(3, ContentHandler.getAllContainerFromParent(root, ContentContainer.class).size());
    }

    @Test
    public void aDirectoryWithoutItsFilesLoadsNothing() {
        ContentHandler handler = new ContentHandler();
        // Without the three files, loading gives null and leaves getProject null as well.
        assertNull(handler.loadProjectFromDirectory(folder.getRoot()));
        assertNull(handler.getProject());
        // A null parent is expected to give an empty list rather than throw.
        assertTrue(ContentHandler.getAllContainerFromParent(null, ContentContainer.class).isEmpty());
    }

    private static void write(File directory, String name, String xml) throws Exception {
        // The UTF-8 declaration is prepended and the text is encoded as UTF-8, so the declared and
        // actual encodings agree.
        Files.write(new File(directory, name).toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }
}
