/*
 * Exercises FileUploadRequest end to end. The nested Body builder writes a multipart/form-data
 * body part by part, and request() wraps it in a Spring mock POST with the matching boundary. Each
 * test builds the upload from that request and checks what it exposes. Refusal tests also require
 * that a rejected request leaves the save directory empty.
 */
package com.telrenex.servlet.upload;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class FileUploadRequestTest {

    /**
     * Shared by the Content-Type header in request() and by every delimiter Body writes; if the
     * two differed, the parser would find no parts.
     */
    static final String BOUNDARY = "----test7d1a2b";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** multipart/form-dataのボディを組み立てる */
    static class Body {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Body field(String name, String value, String encoding) throws IOException {
            return part("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n", value.getBytes(encoding));
        }

        Body file(String name, String filename, byte[] data) throws IOException {
            return part("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n", data);
        }

        Body part(String headers, byte[] data) throws IOException {
            // Each part is the dash-prefixed delimiter, then the headers (which already end in a
            // blank line), then the raw data, then a CRLF that precedes the next delimiter.
            // ISO-8859-1 keeps every header character to one byte.
            out.write(("--" + BOUNDARY + "\r\n" + headers).getBytes("ISO-8859-1"));
            out.write(data);
            out.write("\r\n".getBytes("ISO-8859-1"));
            return this;
        }

        /**
         * The closing delimiter adds two trailing dashes: with BOUNDARY's 14 characters it is 2 +
         * 14 + 2 + 2 = 20 bytes including the CRLF.
         */
        byte[] end() throws IOException {
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("ISO-8859-1"));
            return out.toByteArray();
        }
    }

    static MockHttpServletRequest request(byte[] body) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        request.setContent(body);
        return request;
    }

    /**
     * The save subdirectory is never created here, yet the list() checks after a refused upload
     * expect it to exist and be empty, so the upload code must create it.
     */
    String saveDir() {
        return new File(tmp.getRoot(), "save").getPath();
    }

    @Test
    public void receivesFilesByteForByte() throws Exception {
        // Bare CR, bare LF, CRLF, high bytes, a zero byte and a trailing CR: any line-ending
        // translation or text decoding of file content would alter these bytes.
        byte[] data = { 'a', '\r', 'b', '\n', 'c', '\r', '\n', (byte) 0xff, 0, (byte) 0xfe, '\r' };
        byte[] body = new Body().file("doc", "C:\\dir\\a.txt", data).end();
        // The extra arguments are the size limit, the text encoding and the prefix for generated
        // stored names.
        FileUploadRequest upload = new FileUploadRequest(request(body), saveDir(), 1024, "UTF-8", "pre");

        assertEquals(Collections.singletonList("doc"), Collections.list(upload.getFileNames()));
        File file = upload.getFile("doc");
        assertEquals(new File(saveDir()), file.getParentFile());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        // The generated name is the prefix, one or more digits and the original extension, so the
        // Windows path C:\dir\a.txt is stored as something like pre123.txt.
        assertTrue(upload.getFilesystemName("doc").matches("pre\\d+\\.txt"));
        assertEquals("a.txt", upload.getOriginalFileName("doc"));
        assertEquals("application/octet-stream", upload.getFileContentType("doc"));
        assertEquals("txt", upload.getFileExtension("doc"));
    }

    @Test
    public void readsTextFieldsInEncoding() throws Exception {
        byte[] body = new Body().field("name", "日本語の名前", "Shift_JIS")
                .field("tag", "a", "Shift_JIS").field("tag", "b", "Shift_JIS")
                .field("memo", "line1\r\nline2", "Shift_JIS")
                .part("Content-Disposition: form-data; name=\"none\"; filename=\"\"\r\n\r\n", new byte[0]).end();
        // The two-argument form is used here, and the fields are sent as Shift_JIS, so its default
        // decoding must read Shift_JIS.
        FileUploadRequest upload = new FileUploadRequest(request(body), saveDir());

        assertEquals("日本語の名前", upload.getParameter("name"));
        // A repeated field gives its last value from getParameter and all values, in order, from
        // getParameterValues.
        assertEquals("b", upload.getParameter("tag"));
        assertArrayEquals(new String[] { "a", "b" }, upload.getParameterValues("tag"));
        assertEquals("line1\r\nline2", upload.getParameter("memo"));
        // A part with an empty filename counts as an empty text field, not as a file.
        assertEquals("", upload.getParameter("none"));
        assertNull(upload.getFile("none"));
        assertFalse(upload.getFileNames().hasMoreElements());
    }

    @Test
    public void keepsOriginalFileName() throws Exception {
        byte[] body = new Body().file("doc", "report.csv", "x,y".getBytes("UTF-8")).end();
        FileUploadRequest upload = new FileUploadRequest(request(body), saveDir(), 1024, "UTF-8", "pre", true);

        assertEquals(new File(saveDir(), "report.csv"), upload.getFile("doc"));
        assertEquals("x,y", new String(Files.readAllBytes(upload.getFile("doc").toPath()), "UTF-8"));
    }

    @Test
    public void refusesUploadOverLimit() throws Exception {
        byte[] body = new Body().file("doc", "a.bin", new byte[600]).end();
        // This sends 600 bytes of content against a 500-byte limit; the constructor must throw and
        // leave no partial file behind.
        assertThrows(ExceededLimitException.class, () -> new FileUploadRequest(request(body), saveDir(), 500));
        assertArrayEquals(new String[0], new File(saveDir()).list());
    }

    @Test
    public void refusesEmptyFile() throws Exception {
        byte[] body = new Body().field("title", "t", "UTF-8").file("doc", "a.txt", new byte[0]).end();
        assertThrows(FileSizeZeroException.class, () -> new FileUploadRequest(request(body), saveDir()));
        assertArrayEquals(new String[0], new File(saveDir()).list());
    }

    @Test
    public void refusesMalformedRequests() throws Exception {
        byte[] good = new Body().field("title", "t", "UTF-8").end();

        MockHttpServletRequest noLength = new MockHttpServletRequest("POST", "/upload");
        noLength.setContentType("multipart/form-data; boundary=" + BOUNDARY);
        assertIOException(noLength);

        MockHttpServletRequest noBoundary = request(good);
        noBoundary.setContentType("multipart/form-data");
        assertIOException(noBoundary);

        assertIOException(request("title=t".getBytes("UTF-8")));

        // ファイルの途中で終わるボディ、ヘッダの直後で終わるボディ：途中のファイルは残らない
        byte[] full = new Body().file("doc", "a.txt", "0123456789".getBytes("UTF-8")).end();
        // After the file data comes a CRLF and the 20-byte closing delimiter, that is
        // BOUNDARY.length() + 8 bytes. Cutting BOUNDARY.length() + 10 also drops the last two data
        // bytes, so the body ends right after 01234567.
        assertIOException(request(Arrays.copyOf(full, full.length - BOUNDARY.length() - 10)));
        byte[] headersOnly = new Body().file("doc", "a.txt", new byte[0]).out.toByteArray();
        // Without end() the buffer ends with the blank header line and the part's CRLF; removing
        // those 2 bytes ends the body directly after the headers.
        assertIOException(request(Arrays.copyOf(headersOnly, headersOnly.length - 2)));
        assertArrayEquals(new String[0], new File(saveDir()).list());
    }

    private void assertIOException(MockHttpServletRequest request) {
        assertThrows(IOException.class, () -> new FileUploadRequest(request, saveDir()));
    }

    @Test
    public void refusesInvalidArguments() throws Exception {
        MockHttpServletRequest request = request(new Body().end());
        String dir = saveDir();
        // Null request, directory, encoding or prefix is refused, and so is a limit of 0.
        assertThrows(IllegalArgumentException.class, () -> new FileUploadRequest(null, dir));
        assertThrows(IllegalArgumentException.class, () -> new FileUploadRequest(request, null));
        assertThrows(IllegalArgumentException.class, () -> new FileUploadRequest(request, dir, 0));
        assertThrows(IllegalArgumentException.class, () -> new FileUploadRequest(request, dir, 100, null));
        assertThrows(IllegalArgumentException.class, () -> new FileUploadRequest(request, dir, 100, "UTF-8", null));
    }
}
