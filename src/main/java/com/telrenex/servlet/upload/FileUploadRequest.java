/*
 * Parses a multipart/form-data request body entirely within the constructor. After checking the
 * declared length against maxSize and finding the boundary, parseRequest wraps the body in a
 * FileUploadInputStream and calls parsePart once per part until a part header is missing. Parts
 * whose header has a non-empty filename are streamed to a file under saveDir by saveFile and
 * recorded as UploadedFile entries in files, and the other parts become string values collected
 * per name in parameters. The private methods share their parsing state through the input,
 * boundary and extension fields, so they must run in the order parseRequest drives them.
 */
package com.telrenex.servlet.upload;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * multipart/form-dataの処理及びアップロードファイルの保存を行うメインクラス
 */
public class FileUploadRequest {

    /**
     * 扱えるデータの最大サイズのデフォルト値
     */
    private static final int DEFAULT_MAX_SIZE = 500 * 1024;

    /**
     * 一時ファイル名のデフォルト値
     */
    private static final String DEFAULT_FILE_PREFIX = "upload";

    /**
     * 文字セット
     */
    private static final String DEFAULT_ENCODING = "Shift_JIS";

    /**
     * 元のファイル名で保存するかどうかのデフォルト値
     */
    private static final boolean DEFAULT_SAVE_ORIGINAL = false;

    /**
     * アップロードファイルを格納しておく場所
     */
    private Hashtable files = new Hashtable();

    /**
     * アップロードリクエスト内のパラメータを保存しておく場所
     */
    private Hashtable parameters = new Hashtable();

    /**
     * アップロードファイルを保存しておく場所
     */
    private String saveDir;

    /**
     * 元のファイル名で保存するかどうか
     */
    private boolean saveOriginal;

    /**
     * 文字セット判定
     */
    private String encoding;

    /**
     * 一時ファイル名
     */
    private String filePrefix;

    /**
     * 一時ファイルの拡張子
     */
    private String extension;

    /**
     * アップロードファイルを保存する際の最大値
     */
    private int maxSize;

    /**
     * アップロードファイルを1バイトずつ読み込む場所
     */
    private FileUploadInputStream input;

    /**
     * コンテンツレングス
     */
    private int contentLength;

    /**
     * コンテントタイプ
     */
    private String contentType;

    /**
     * boundary区切り文字
     */
    private String boundary;

    /**
     * boundary区切り文字（バイトデータ）
     */
    private byte[] boundaryBytes;

    /*
     * プライベートコンストラクタ
     */
    private FileUploadRequest() {
    }

    /**
     * Constructor
     * 保存先ディレクトリを指定する
     * @param request HttpServletRequestインスタンスオブジェクト
     * @param saveDir ファイルを保存する場所
     */
    public FileUploadRequest(HttpServletRequest request, String saveDir) throws FileSizeZeroException, ExceededLimitException, IOException {
        // The shorter constructors fill in defaults: a 500 KB limit, Shift_JIS decoding, the
        // "upload" prefix and temporary rather than original file names.
        this(request, saveDir, DEFAULT_MAX_SIZE, DEFAULT_ENCODING, DEFAULT_FILE_PREFIX, DEFAULT_SAVE_ORIGINAL);
    }

    /**
     * Constructor
     * MAXサイズ、保存先ディレクトリを指定する
     * @param request HttpServletRequestインスタンスオブジェクト
     * @param saveDir ファイルを保存する場所
     * @param maxSize 扱えるデータのMAX値
     */
    public FileUploadRequest(HttpServletRequest request, String saveDir, int maxSize) throws FileSizeZeroException, ExceededLimitException, IOException {
        this(request, saveDir, maxSize, DEFAULT_ENCODING, DEFAULT_FILE_PREFIX, DEFAULT_SAVE_ORIGINAL);
    }

    /**
     * Constructor
     * MAXサイズ、文字セット、保存先ディレクトリを指定する
     * @param request HttpServletRequestインスタンスオブジェクト
     * @param saveDir ファイルを保存する場所
     * @param maxSize 扱えるデータのMAX値
     * @param encoding 文字セット
     */
    public FileUploadRequest(HttpServletRequest request, String saveDir, int maxSize, String encoding) throws FileSizeZeroException, ExceededLimitException, IOException {
        this(request, saveDir, maxSize, encoding, DEFAULT_FILE_PREFIX, DEFAULT_SAVE_ORIGINAL);
    }

    /**
     * Constructor
     * MAXサイズ、文字セット、保存先ディレクトリを指定する
     * @param request HttpServletRequestインスタンスオブジェクト
     * @param saveDir ファイルを保存する場所
     * @param maxSize 扱えるデータのMAX値
     * @param encoding 文字セット
     * @param filePrefix 一時ファイルname
     */
    public FileUploadRequest(HttpServletRequest request, String saveDir, int maxSize,
            String encoding, String filePrefix) throws FileSizeZeroException, ExceededLimitException, IOException {
        this(request, saveDir, maxSize, encoding, filePrefix, DEFAULT_SAVE_ORIGINAL);
    }

    /**
     * Constructor
     * MAXサイズ、文字セット、保存先ディレクトリを指定する
     * @param request HttpServletRequestインスタンスオブジェクト
     * @param saveDir ファイルを保存する場所
     * @param maxSize 扱えるデータのMAX値
     * @param encoding 文字セット
     * @param filePrefix 一時ファイルname
     * @param saveOriginal 元のファイル名で保存するかどうか
     */
    public FileUploadRequest(HttpServletRequest request, String saveDir, int maxSize,
            String encoding, String filePrefix, boolean saveOriginal) throws FileSizeZeroException, ExceededLimitException, IOException {

        // Arguments are checked before the directory is touched or any body byte is read.
        if (request == null) {
            throw new IllegalArgumentException("requestにnullは指定できません");
        } else if (saveDir == null) {
            throw new IllegalArgumentException("saveDirにnullは指定できません");
        } else if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSizeは正の整数値を指定してください");
        } else if (encoding == null) {
            throw new IllegalArgumentException("encodingにnullは指定できません");
        } else if (filePrefix == null) {
            throw new IllegalArgumentException("filePrefixにnullは指定できません");
        }
        // 保存先ディレクトリが存在しなければ作成
        File dir = new File(saveDir);
        if (!dir.isDirectory()) {
            // mkdir creates only the last directory level; if it fails, that shows up later as an
            // IOException when saveFile writes a file.
            dir.mkdir();
        }
        // インスタンス変数のセット
        this.saveDir = saveDir;
        this.maxSize = maxSize;
        this.encoding = encoding;
        this.filePrefix = filePrefix;
        this.saveOriginal = saveOriginal;
        //リクエストのパース
        parseRequest(request);
    }

    /**
     * リクエストのパースを行う。
     * @param request HttpServletRequestインスタンスオブジェクト
     */
    private void parseRequest(HttpServletRequest request) throws FileSizeZeroException, ExceededLimitException, IOException {
        // The limit applies to the whole declared body, boundaries and part headers included, so
        // uploaded files must be somewhat smaller than maxSize; a body declared larger is refused
        // before it is read.
        contentLength = request.getContentLength();
        if (contentLength == -1) {
            throw new IOException("Content-Lengthの取得ができませんでした");
        } else if (this.maxSize < contentLength) {
            throw new ExceededLimitException("扱えるデータの最大値を超えています"); // 例外
        }
        contentType = request.getContentType();
        // CotentTypeヘッダからのboundary取得に失敗した場合
        boundary = extractBoundary(contentType);
        if((boundary == null) || (boundary.length() < 1)) {
            // ヘッダから取得
            boundary = extractBoundary(request.getHeader("Content-type"));
        }
        if (boundary == null) {
            throw new IOException("boundary文字列の取得に失敗しました");
        }
        // saveFile compares raw file lines against these bytes; getBytes uses the platform default
        // charset.
        boundaryBytes = boundary.getBytes();
        // Passing contentLength lets the stream throw if the body runs past its declared size.
        input = new FileUploadInputStream(request.getInputStream(), contentLength);
        if (input.markSupported()) {
        	// The mark and the later reset act on the underlying request stream, not on the
        	// parsing state held here.
        	input.mark(contentLength + 1);
        }
        // The body must open with a delimiter line; readLine keeps the trailing '\r', so
        // startsWith is used rather than equals.
        String nextLine = input.readLine(encoding);
        if (nextLine == null) {
            throw new IOException("マルチパートリクエストではありません");
        } else if (!nextLine.startsWith(boundary)) {
            throw new IOException("リクエストのボディがboundary文字列で始まっていません");
        }
        files = new Hashtable();
        parameters = new Hashtable();
        while (parsePart());
    	if (input.markSupported()) {
        	input.reset();
        }
    }

    /*
     * 保存先ディレクトリ
     */
    public String getSaveDir() {
        return saveDir;
    }

    /**
     * All parsing has already run in the constructor, so this setter and those below only change
     * the stored fields and affect no upload.
     */
    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    /*
     * 指定ファイル保存語のファイルサイズmax値
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return this.maxSize;
    }

    /*
     * 一時ファイルの名前
     */
    public String getFilePrefix() {
        return filePrefix;
    }

    public void setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
    }

    /**
     * Content-Typeヘッダからboundary文字列を取得する
     * @return boundary文字列
     */
    private String extractBoundary(String line) {
        if (line == null) {
            return null;
        }
        // Example: "multipart/form-data; boundary=XyZ" gives "--XyZ"; 9 is the length of
        // "boundary=", and lastIndexOf takes the final occurrence.
        int index = line.lastIndexOf("boundary=");
        if (index != -1) {
            String b = "--" + line.substring(index + 9);
            if (b.endsWith("\n")) {
                return b.substring(0, b.length() - 1);
            } else {
                return b;
            }
        }
        return null;
    }

    /**
     * ファイル名から拡張子を取得する
     * @return 拡張子文字列
     */
    private String extractExtension(String line) {
        // Example: "photo.tar.gz" gives "gz"; a name without a dot gives null, and saveFile then
        // adds no suffix.
        int index = line.lastIndexOf(".");
        if (index != -1) {
            return line.substring(index + 1);
        }
        return null;
    }

    /**
     * マルチパートの1パートを解析し、ファイルなら保存、それ以外はパラメータとして格納する
     * @return パートを処理した場合は true
     */
    private boolean parsePart() throws FileSizeZeroException, IOException {
        // A part's headers are expected as a Content-Disposition line, a Content-Type line for
        // files, then a blank line; only those two spellings of the first header start a part.
        String firstLine = input.readLine(encoding);
        if ((firstLine == null) || (!firstLine.startsWith("Content-Disposition") && !firstLine.startsWith("content-disposition"))) {
            return false;
        }
        String name = extractName(firstLine);
        String origname = extractFilename(firstLine);
        String contentType = null;
        boolean isFile;
        // 空の場合
        if ((origname == null) || (origname.equals(""))) {
            isFile = false;
        } else {
            isFile = true;
        }
        if (isFile) {
            // Reduces a client path to its last element: File.getName handles this server's
            // separator, and the colon or double-backslash test catches Windows-style paths, so
            // "C:\docs\a.txt" on a '/'-separated server becomes "a.txt".
            origname = new File(origname).getName();
            int colonIndex = origname.indexOf(":");
            if (colonIndex == -1) {
                colonIndex = origname.indexOf("\\\\");
            }
            int slashIndex = origname.lastIndexOf("\\");
            if ((colonIndex > -1) && (slashIndex > -1)) {
                origname = origname.substring(slashIndex + 1, origname.length());
            }
            // If this line is not a Content-Type header, extractContentType returns null and the
            // line just read was already the blank separator.
            contentType = extractContentType(input.readLine(encoding));
        }
        // Skips the blank line that ends the headers, except for a file part without Content-Type,
        // where it was consumed above.
        if ((isFile && (contentType != null)) || !isFile) {
            input.readLine(encoding);
        }
        if (isFile) {
            try {
                // extension lives in a field because saveFile reads it to build the temporary file
                // suffix, so it must be set right before each saveFile call.
                extension = extractExtension(origname);
                // ファイルを保存
                File file = saveFile(origname);
                UploadedFile uf = new UploadedFile(name, origname, file, contentType, this.extension);
                // A later file part with the same name replaces the earlier entry.
                files.put(name, uf);
        	} catch(IOException e)  {
            	throw new IOException(e.getMessage());
        	}
        } else {
            StringBuffer sbuf = new StringBuffer();
            String line = input.readLine(encoding);
            boolean cutLF = false;

            // Lines are rejoined with '\n' while each keeps its own '\r', so a CRLF inside a value
            // comes back as "\r\n"; only the final '\r', which precedes the delimiter, is dropped
            // below. Example: lines "a\r", "b\r", "--XyZ" give "a\r\nb".
            while ((line != null) && !line.startsWith(boundary)) {
                // 読み込みで除かれた行間のLFを戻す
                if (cutLF) {
                    sbuf.append('\n');
                }
                sbuf.append(line);
                cutLF = true;
                line = input.readLine(encoding);
            }
            // 末尾のCRを除去
            if ((sbuf.length() > 0) && (sbuf.charAt(sbuf.length() - 1) == '\r')) {
                sbuf.setLength(sbuf.length() - 1);
            }

            // 既に値があるかどうかチェック。
            // ある場合は値を取得しVectorに追加する。
            Vector v = (Vector)parameters.get(name);
            // Repeated names accumulate in arrival order; getParameter returns the last value and
            // getParameterValues returns all of them.
            if (v == null) {
                v = new Vector();
            }
            // VectorにnameよりObjectを追加
            v.add(sbuf.toString());

            // HashTableにnameとVectorを設定
            parameters.put(name, v);
        }
        return true;
    }

    /**
     * Content-Typeを取得
     * @return Content-Type文字列
     */
    private String extractContentType(String line) {
        // Lines arrive without '\n', so the end index falls back to length - 1, which cuts off the
        // trailing '\r'. Example: "Content-Type: image/png\r" gives "image/png", since 14 is the
        // length of "Content-Type: ".
        int index = line.indexOf("Content-Type: ");

        if (index == -1) {
            index = line.indexOf("\n");
        }
        if (index != -1) {
            int nextIndex = line.indexOf("\n");
            if (nextIndex == -1) {
                nextIndex = line.length() - 1;
            }
            return line.substring(index + 14, nextIndex);
        }
        return null;
    }

    /**
     * 名前文字列
     * @return 名前文字列
     */
    private String extractName(String line) {
        return extractAttribute("name", line);
    }

    /**
     * ファイル名を取得
     * @return ファイル名
     */
    private String extractFilename(String line) {
        return extractAttribute("filename", line);
    }

    /**
     * 名前とファイル名を取得
     * @return 名前やファイル名
     */
    private String extractAttribute(String attribute, String line) {
        // Example: in form-data; name="f1"; filename="a.txt", the attribute "filename" gives
        // "a.txt"; an absent attribute gives null and an unclosed quote gives "".
        int index = line.indexOf(attribute + "=\"");
        if (index != -1) {
            int endIndex = line.indexOf("\"", index + attribute.length() + 3);

            if (endIndex != -1) {
                return line.substring(index + attribute.length() + 2, endIndex);
            } else {
                return "";
            }
        }
        return null;
    }

    /**
     * アップロードされたメッセージ部分をファイルとして保存する
     * @return 変換されたファイル
     */
    private File saveFile(String origFileName) throws FileSizeZeroException, IOException {
        String suffix;
        if (this.extension == null) {
            suffix = "";
        } else {
            suffix = "." + extension;
        }
        File file = null;
        // With saveOriginal, the client's name is used under saveDir and an existing file of that
        // name is truncated; otherwise createTempFile picks a unique name from filePrefix and the
        // suffix, and it rejects a prefix shorter than three characters.
        if (this.saveOriginal) {
            file = new File(this.saveDir + File.separator + origFileName);
        } else {
            file = File.createTempFile(this.filePrefix, suffix, new File(this.saveDir));
        }
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8 * 2560);
        try {
            // Raw byte lines are read here rather than decoded strings, so file content passes
            // through undecoded.
            byte[] bline = input.readLine();
            if (bline == null) {
                throw new IOException("データ読み込み途中でデータの終了を検出しました");
            }
            int read = bline.length;
            int totalRead = 0;
            boolean cutCR = false;
            boolean cutLF = false;
            // Each line's '\r' and the '\n' stripped by readLine are held back and written only
            // when another content line follows, so the CRLF before the delimiter never reaches
            // the file. Example: lines "AB\r", "CD\r", "--XyZ" write "AB", then "\r\n" and "CD",
            // giving 6 bytes.
            while ((read != -1) && !matchesAt(bline, 0, boundaryBytes.length, boundaryBytes)) {
                if (cutCR) {
                    out.write('\r');
                    totalRead++;
                }
                if (cutLF) {
                    out.write('\n');
                    totalRead++;
                }
                cutCR = false;
                if ((read > 0) && (bline[read - 1] == '\r')) {
                    read--;
                    cutCR = true;
                }
                cutLF = true;
                out.write(bline, 0, read);
                totalRead += read;
                bline = input.readLine();
                if (bline == null) {
                    throw new IOException("データ読み込み途中でデータの終了を検出しました");
                }
                read = bline.length;
            }
            // ファイルサイズが0byteの場合、エラーを投げる
            if (totalRead == 0) {
                out.close();
                file.delete();
                throw new FileSizeZeroException("ファイルのサイズが0です");
            }
        } catch (IOException io) {
            // A read or write failure also removes the partial file before the exception reaches
            // the constructor.
            out.close();
            file.delete();
            throw io;
        }
        out.flush();
        out.close();

        return file;
    }

    /**
     * バイトデータの指定位置がboundary文字列と一致するか判定する
     * @param line バイトデータ
     * @param lineOffset オフセットの位置
     * @param bndryLen boundary文字列の長さ
     * @param boundary boundary文字列
     * @return 一致した場合は true
     */
    private boolean matchesAt(byte[] line, int lineOffset, int bndryLen, byte[] boundary) {
        // A line shorter than the boundary never matches; only its leading bytes are compared, so
        // the closing "--XyZ--" line also matches.
        if ((bndryLen != boundary.length) || (line.length - lineOffset < bndryLen)) {
            return false;
        }
        for (int i = 0; i < bndryLen; i++) {
            if (line[lineOffset + i] != boundary[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * パラメータ名全ての取得
     *
     */
    public Enumeration getParameterNames() {
        // Lists only non-file parameters; names of file fields come from getFileNames.
        return parameters.keys();
    }

    /*
     * 指定するパラメータを全て取得
     *
     */
    public String[] getParameterValues(String name) {
        try {
            // Vectorの値を取得
            Vector v = (Vector)parameters.get(name);

            // Returns a new array in arrival order, or null for an unknown name.
            if (v == null || v.size() == 0) {
                return null;
            } else {
                // String配列を作成し、戻り値とする
                String[] value = new String[v.size()];
                v.copyInto(value);
                // Stringを返す
                return value;
            }
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 指定するパラメータの取得
     *
     */
    public String getParameter(String name) {
        try {
            Vector v = (Vector)parameters.get(name);

            if (v == null || v.size() == 0) {
                return null;
            } else {
                // When a name repeats, the last value received is returned.
                return (String)v.elementAt(v.size() - 1);
            }
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * ファイル名全ての取得
     *
     */
    public Enumeration getFileNames() {
        return files.keys();
    }

    /*
     * 指定するファイル名のファイルを取得
     *
     */
    public File getFile(String name) {
        try {
            // For an unknown name, calling getFile on null throws NullPointerException, which is
            // caught so null is returned; the file getters below work the same way.
            return ((UploadedFile)files.get(name)).getFile();
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 指定するファイル名のシステムファイルを取得
     *
     */
    public String getFilesystemName(String name) {
        try {
            // This is the name actually used on disk, which differs from getOriginalFileName
            // unless saveOriginal was set.
            return ((UploadedFile)files.get(name)).getFilesystemName();
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 指定するファイル名の取得
     * (実際の一時ファイル名はgetFilesystemName()を使用する)
     *
     */
    public String getOriginalFileName(String name) {
        try {
            return ((UploadedFile)files.get(name)).getFileName();
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 指定するファイル名の形式を取得
     *
     */
    public String getFileContentType(String name) {
        try {
            return ((UploadedFile)files.get(name)).getContentType();
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 指定するファイル名の拡張子を取得
     *
     */
    public String getFileExtension(String name) {
        try {
            return ((UploadedFile)files.get(name)).getExtension();
        } catch(Exception e) {
            return null;
        }
    }

    /*
     * 元のファイル名で保存するかどうか取得
     *
     */
    public boolean isSaveOriginal() {
        return saveOriginal;
    }

    /*
     * 元のファイル名で保存するかどうかセット
     *
     */
    public void setSaveOriginal(boolean saveOriginal) {
        this.saveOriginal = saveOriginal;
    }

    /*
     * 文字セット取得
     *
     */
    public String getEncoding() {
        return encoding;
    }

    /*
     * 文字セットセット
     *
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
