/*
 * Wraps a request body stream, pulling it in chunks of up to bufferSize bytes and handing bytes
 * out one at a time so readLine can split the body at '\n'. fillBuffer caps each chunk so that at
 * most contentLength + 1 bytes are ever taken from the wrapped stream. Taking that extra byte
 * shows the body is longer than declared, and once the buffered bytes are used up, read throws. At
 * normal end of input, buffer becomes null, the offset and length drop to -1, and read returns -1.
 */
package com.telrenex.servlet.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * multipart/form-data形式でサーバに送信されたデータを読み込むためのクラス
 */
class FileUploadInputStream extends InputStream {

    /**
     * 基となる InputStream
     */
    InputStream inputStream;

    /**
     * データを溜めるバッファ
     */
    byte[] buffer;

    /**
     * バッファから読み込みを行う際に使用するオフセット
     */
    int bufferOffset = 0;

    /**
     * バッファのサイズ（byte）
     */
    int bufferSize = 10 * 1024;

    /**
     * バッファに格納されているデータ量
     */
    int bufferLength = 0;

    /**
     * バッファに格納された全データ量
     */
    int totalLength = 0;

    /**
     * コンテントレングス長
     */
    int contentLength;

    /**
     * コンテントレングスエラー判定用
     */
    boolean contentLengthError = false;

    /*
     * プライベートコンストラクタ：インスタンス生成禁止
     */
    private FileUploadInputStream() {
    }

    /**
     * Constructor
     * @param in 基となる InputStream
     * @param cLength コンテントレングス長
     */
    public FileUploadInputStream(InputStream in, int cLength) throws IOException {
        // The first chunk is read here, so reading the wrapped stream starts in the constructor
        // and may throw.
        this.inputStream = in;
        this.contentLength = cLength;
        buffer = new byte[bufferSize]; // バッファの作成
        fillBuffer(); // バッファに読み込みのためのデータの準備
    }

    /**
     * バッファから１バイト読み込む
     */
    public int read() throws IOException {
        if (contentLengthError) {
            throw new IOException("扱えるデータの最大値を超えています");
        }
        // バッファがない場合（最後の場合）
        if (buffer == null) {
            return -1;
        }
        // バッファが空でない場合
        if (bufferOffset < bufferLength) {
            // The mask gives 0–255, so a 0xff byte is never confused with the -1 end marker.
            return buffer[bufferOffset++] & 0xff;
        // バッファを新たに読み込む場合
        } else {
            // After the refill, the recursive call serves the new chunk, returns -1 at end, or
            // throws if the body ran too long.
            fillBuffer();
            return read();
        }
    }

    /**
     * バッファから次の行を読み込む
     * @return バッファ
     */
    public byte[] readLine() throws IOException {
        // Null only when the stream is already at its end; an empty line yields an empty array,
        // and a '\r' before the '\n' stays in the result.
        int i = read();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (-1 == i) {
            return null;
        }
        while (i != -1 && i != '\n') {
            baos.write(i);
            i = read();
        }
        return baos.toByteArray();
    }

    /**
     * バッファから次の行を読み込む
     * @return バッファ
     */
    public String readLine(String encoding) throws IOException {
        byte[] buf;
        int len;
        try {
            buf = readLine();
            if (buf == null) {
                return null;
            }
            len = buf.length;
        } catch(IOException ioe) {
            throw new IOException(ioe.getMessage());
        }
        if (len == -1) {
            return null;
        }
        return new String(buf, 0, len, encoding);
    }

    /**
     * バッファにデータを満たすメソッド
     */
    private void fillBuffer() throws IOException {
        if ((bufferOffset > -1) && (bufferLength > -1)) {
            // Example: with contentLength 100 and 100 bytes taken, bufLen is 1; -1 from that read
            // is a normal end, while a returned byte makes the next refill compute 0 and set
            // contentLengthError.
            int bufLen = Math.min(bufferSize, contentLength + 1 - totalLength);
            if (bufLen <= 0) {
                contentLengthError = true;
            }
            int i = -1;
            if (bufLen > 0) {
                i = inputStream.read(buffer, 0, bufLen);
            }
            if (i == -1) {
                // 最後の場合
                buffer = null;
                bufferOffset = -1;
                bufferLength = -1;
            } else {
                // バッファを読み込んだ場合
                bufferLength = i;
                totalLength += i;
                bufferOffset = 0;
            }
        }
    }

    /**
     * mark, markSupported and reset act on the wrapped stream, not on this object's buffer or
     * counters.
     */
    public void mark(int readlimit) {
		inputStream.mark(readlimit);
	}

	public boolean markSupported() {
		return inputStream.markSupported();
	}

    public void reset() throws IOException {
		inputStream.reset();
	}
}
