/*
 * Runs an embedded Jetty server whose single servlet parses each POST to /upload with
 * FileUploadRequest and answers in plain text. It writes one line per form field with all its
 * values, then one line per stored file with its names, type, extension, size and ImageInfomation
 * result. Parsing happens entirely in the constructor, so a refused request gets status 400 before
 * any field is listed.
 */
package com.telrenex.servlet.upload.example;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.telrenex.servlet.upload.ExceededLimitException;
import com.telrenex.servlet.upload.FileSizeZeroException;
import com.telrenex.servlet.upload.FileUploadRequest;
import com.telrenex.servlet.upload.ImageInfomation;

/**
 * ライブラリの使用例：/upload へPOSTされたフォームを受け取り、項目とファイルの情報を返すサーブレット
 * 起動：引数1 ポート番号（既定 8080）、引数2 保存先ディレクトリ（既定 java.io.tmpdir/upload-example）
 */
public class UploadExample extends HttpServlet {

    private final String saveDir;

    public UploadExample(String saveDir) {
        this.saveDir = saveDir;
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=UTF-8");
        FileUploadRequest upload;
        try {
            // The limit is 500 * 1024 = 512000 bytes, and text fields are decoded as UTF-8; files
            // are stored in the directory given at startup.
            upload = new FileUploadRequest(request, saveDir, 500 * 1024, "UTF-8");
        } catch (ExceededLimitException | FileSizeZeroException | IOException e) {
            // Limit, empty-file and malformed-body failures all become a 400 that carries the
            // exception message.
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().println(e.getMessage());
            return;
        }
        PrintWriter out = response.getWriter();
        for (Enumeration e = upload.getParameterNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.println("field " + name + " = " + String.join(", ", upload.getParameterValues(name)));
        }
        for (Enumeration e = upload.getFileNames(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            File file = upload.getFile(name);
            // checkImage runs before the size getters; for a file that is not an image, the line
            // ends in -1x-1, as the image tests expect.
            ImageInfomation image = new ImageInfomation(file);
            boolean isImage = image.checkImage();
            out.println("file " + name + ": " + upload.getOriginalFileName(name)
                    + " saved as " + upload.getFilesystemName(name)
                    + ", " + upload.getFileContentType(name) + ", ." + upload.getFileExtension(name)
                    + ", " + file.length() + " bytes, image " + isImage
                    + " " + image.getWidth() + "x" + image.getHeight());
        }
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the first argument and the save directory from the second, each
        // falling back to a default when absent.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String saveDir = args.length > 1 ? args[1]
                : new File(System.getProperty("java.io.tmpdir"), "upload-example").getPath();
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new UploadExample(saveDir)), "/upload");
        server.setHandler(context);
        server.start();
        System.out.println("http://localhost:" + port + "/upload へPOSTしてください（保存先 " + saveDir + "）");
        // join keeps main blocked until the server stops.
        server.join();
    }
}
