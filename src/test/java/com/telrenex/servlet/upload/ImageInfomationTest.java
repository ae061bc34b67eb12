/*
 * Checks ImageInfomation on 37x21 images written by ImageIO and on a text file. checkImage must
 * report whether the file is valid, getWidth and getHeight must return the size or -1, and
 * checkImage must leave no file descriptor open.
 */
package com.telrenex.servlet.upload;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageInfomationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File image(String format) throws Exception {
        File file = tmp.newFile("image." + format);
        assertTrue(ImageIO.write(new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB), format, file));
        return file;
    }

    private void assertImage(File file, boolean valid, int width, int height) throws Exception {
        // Counting /proc/self/fd entries before and after catches a stream that checkImage leaves
        // open; this works only where that directory exists, as on Linux.
        int openFiles = openFiles();
        ImageInfomation info = new ImageInfomation(file);
        assertEquals(file.getName(), valid, info.checkImage());
        assertEquals("checkImage の後はファイルを閉じる", openFiles, openFiles());
        assertEquals(width, info.getWidth());
        assertEquals(height, info.getHeight());
    }

    private static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void readsSizeOfGifPngAndJpeg() throws Exception {
        for (String format : new String[] { "gif", "png", "jpeg" }) {
            assertImage(image(format), true, 37, 21);
        }
    }

    @Test
    public void acceptsGif87a() throws Exception {
        File file = image("gif");
        byte[] data = Files.readAllBytes(file.toPath());
        // Index 4 is the middle version digit of the GIF signature, so the file now claims version
        // 87a.
        data[4] = '7';
        Files.write(file.toPath(), data);
        assertImage(file, true, 37, 21);
    }

    @Test
    public void refusesOtherData() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "GIF? not an image".getBytes("UTF-8"));
        // The text starts with GIF, so a matching prefix alone must not pass.
        assertImage(file, false, -1, -1);
    }
}
