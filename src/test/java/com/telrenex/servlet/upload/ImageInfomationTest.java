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

    private ImageInfomation check(String format, boolean expected) throws Exception {
        File file = tmp.newFile("image." + format);
        assertTrue(ImageIO.write(new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB), format, file));
        ImageInfomation info = new ImageInfomation(file);
        assertEquals(expected, info.checkImage());
        return info;
    }

    @Test
    public void readsSizeOfGifPngAndJpeg() throws Exception {
        for (String format : new String[] { "gif", "png", "jpeg" }) {
            ImageInfomation info = check(format, true);
            assertEquals(format, 37, info.getWidth());
            assertEquals(format, 21, info.getHeight());
        }
    }

    @Test
    public void acceptsGif87a() throws Exception {
        File file = tmp.newFile("old.gif");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_INDEXED), "gif", file);
        byte[] data = Files.readAllBytes(file.toPath());
        data[4] = '7';
        Files.write(file.toPath(), data);
        ImageInfomation info = new ImageInfomation(file);
        assertTrue(info.checkImage());
        assertEquals(5, info.getWidth());
        assertEquals(3, info.getHeight());
    }

    @Test
    public void refusesOtherData() throws Exception {
        File file = tmp.newFile("a.txt");
        Files.write(file.toPath(), "GIF? not an image".getBytes("UTF-8"));
        ImageInfomation info = new ImageInfomation(file);
        assertFalse(info.checkImage());
        assertEquals(-1, info.getWidth());
        assertEquals(-1, info.getHeight());
    }
}
