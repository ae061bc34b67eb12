/*
 * Reads the start of an image file to tell GIF, PNG and JPEG apart and to pull out the pixel width
 * and height. checkImage reads two leading bytes and hands off to the matching format check, which
 * reads further header bytes and decodes fields through the byte-order helpers. The stream is
 * closed when checkImage finishes, so one instance supports one meaningful check. Width and height
 * stay -1 unless a check succeeds.
 */
package com.telrenex.servlet.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * アップロードされた画像の情報を取得するクラス
 */
public class ImageInfomation {

    private static final int FORMAT_JPEG = 0;
    private static final int FORMAT_GIF = 1;
    private static final int FORMAT_PNG = 2;
    private static final String[] FORMAT_NAMES = { "JPEG", "GIF", "PNG" };

    private int width;

    private int height;

    private int format;

    private InputStream in;

    /**
     * Constructor
     * @param file 画像ファイル
     */
    public ImageInfomation(File file) throws FileNotFoundException {
        setInput(new FileInputStream(file));
    }

    /**
     * 画像データが正しいかどうかチェック
     * @return trueの場合は正しい画像データ
     */
    public boolean checkImage() {
        // Resetting first means a failed check leaves -1 rather than earlier values.
        format = -1;
        width = -1;
        height = -1;
        try {
            // At end of file read returns -1, which the mask turns into 0xff, so a file shorter
            // than two bytes matches no format and the check gives false.
            int b1 = readByte() & 0xff;
            int b2 = readByte() & 0xff;
            if ((b1 == 0x47) && (b2 == 0x49)) {
                return checkGif();
            } else if ((b1 == 0x89) && (b2 == 0x50)) {
                return checkPng();
            } else if ((b1 == 0xff) && (b2 == 0xd8)) {
                return checkJpeg();
            } else {
                return false;
            }
        } catch(IOException e) {
            return false;
        } finally {
            // 読み終えたファイルを閉じる
            try {
                // Once closed, a second checkImage call fails with an IOException and returns
                // false.
                in.close();
            } catch(IOException e) {
            }
        }
    }

    /**
     * ＧＩＦのイメージデータが正しいかどうかチェック
     * @return trueの場合は正しい画像データ
     */
    private boolean checkGif() throws IOException {
        final byte[] GIF_MAGIC_87A = { 0x46, 0x38, 0x37, 0x61 };
        final byte[] GIF_MAGIC_89A = { 0x46, 0x38, 0x39, 0x61 };
        byte[] buf = new byte[11];

        // The 11 bytes follow the two already read: four finish the signature, then width at
        // offset 4 and height at offset 6, two bytes each, low byte first.
        if (readBytes(buf) != 11) {
            return false;
        } else if (!matchesAt(buf, 0, GIF_MAGIC_89A, 0, 4) && !matchesAt(buf, 0, GIF_MAGIC_87A, 0, 4)) {
            return false;
        }
        format = FORMAT_GIF;
        width = readLittleEndian16(buf, 4);
        height = readLittleEndian16(buf, 6);
        return true;
    }

    /**
     * ＪＰＥＧのイメージデータが正しいかどうかチェック
     * @return trueの場合は正しい画像データ
     */
    private boolean checkJpeg() throws IOException {
        byte[] buf = new byte[12];

        // Each pass reads a 2-byte marker and a 2-byte segment length that counts those length
        // bytes, hence the "- 2" when skipping the rest of a segment.
        while (readBytes(buf, 0, 4) == 4) {
            int magic = readBigEndian16(buf, 0);
            int chunkLen = readBigEndian16(buf, 2);
            if ((magic & 0xff00) != 0xff00) {
                return false;
            } else if (magic == 0xffe0) {
                // 14 covers the 2 length bytes plus the 12 bytes read next; the rest of the
                // segment is skipped.
                if (chunkLen < 14) {
                    return false;
                } else if (readBytes(buf, 0, 12) != 12) {
                    return false;
                }
                skipBytes(chunkLen - 14);
            } else if ((chunkLen > 2) && (magic == 0xfffe)) {
                chunkLen -= 2;
                byte[] chars = new byte[chunkLen];
                if (readBytes(chars, 0, chunkLen) != chunkLen) {
                    return false;
                }
            } else if ((magic >= 0xffc0) && (magic <= 0xffcf)) {
                // Within 0xffc0–0xffcf, the markers 0xffc4 and 0xffc8 are skipped; any other is
                // read as the frame header, where after one byte come the height and then the
                // width, two bytes each, high byte first.
                if ((magic != 0xffc4) && (magic != 0xffc8)) {
                    if (readBytes(buf, 0, 6) != 6) {
                        return false;
                    }
                    format = FORMAT_JPEG;
                    width = readBigEndian16(buf, 3);
                    height = readBigEndian16(buf, 1);
                    return true;
                }
                skipBytes(chunkLen - 2);
            } else {
                skipBytes(chunkLen - 2);
            }
        }
        return false;
    }

    /**
     * ＰＮＧのイメージデータが正しいかどうかチェック
     * @return trueの場合は正しい画像データ
     */
    private boolean checkPng() throws IOException {
        final byte[] PNG_MAGIC = { 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a };
        byte[] buf = new byte[24];

        // Offsets count from the file's third byte: six bytes finish the signature, eight hold the
        // first chunk's length and type, then width at 14 and height at 18, four bytes each, high
        // byte first.
        if (readBytes(buf) != 24) {
            return false;
        } else if (!matchesAt(buf, 0, PNG_MAGIC, 0, 6)) {
            return false;
        }
        format = FORMAT_PNG;
        width = readBigEndian32(buf, 14);
        height = readBigEndian32(buf, 18);
        return true;
    }

    /**
     * 指定位置のバイト列がパターンと一致するか判定
     * @param data バイトデータ
     * @param startPos バイトデータの使用位置
     * @param pattern マッチングするバイト列
     * @param patternStartPos マッチングするバイト列の位置
     * @param len 比較する長さ
     * @return マッチングされた場合は true
     */
    private boolean matchesAt(byte[] data, int startPos, byte[] pattern, int patternStartPos, int len) {
        // Callers pass only buffers that were read in full, so startPos + len stays inside both
        // arrays.
        while (len-- > 0) {
            if (data[startPos++] != pattern[patternStartPos++]) {
                return false;
            }
        }
        return true;
    }

    /**
     * 32bitビッグエンディアン方式のイメージデータから数値取得
     * @param data バイトデータ
     * @param offs バイトデータの使用位置
     */
    private int readBigEndian32(byte[] data, int offs) {
        // Example: bytes 00 00 01 40 give 320.
        return ((data[offs] & 0xff) << 24) | ((data[offs + 1] & 0xff) << 16) | ((data[offs + 2] & 0xff) << 8) | (data[offs + 3] & 0xff);
    }

    /**
     * 32bitリトル・エンディアン方式のイメージデータから数値取得
     * @param data バイトデータ
     * @param offs バイトデータの使用位置
     */
    private int readLittleEndian32(byte[] data, int offs) {
        return ((data[offs + 3] & 0xff) << 24) | ((data[offs + 2] & 0xff) << 16) | ((data[offs + 1] & 0xff) << 8) | (data[offs] & 0xff);
    }

    /**
     * 16bitビッグエンディアン方式のイメージデータから数値取得
     * @param data バイトデータ
     * @param offs バイトデータの使用位置
     */
    private int readBigEndian16(byte[] data, int offs) {
        return ((data[offs] & 0xff) << 8) | (data[offs + 1] & 0xff);
    }

    /**
     * 16bitリトル・エンディアン方式のイメージデータから数値取得
     * @param data バイトデータ
     * @param offs バイトデータの使用位置
     */
    private int readLittleEndian16(byte[] data, int offs) {
        // Example: bytes 40 01 give 0x0140, that is 320; the masks prevent sign extension of bytes
        // above 0x7f.
        return (data[offs] & 0xff) | ((data[offs + 1] & 0xff) << 8);
    }

    /**
     * InputStreamから1byteデータの読み込み
     * @return 現在のinstreamのデータ
     */
    private int readByte() throws IOException {
        return in.read();
    }

    /**
     * InputStreamからbyte配列分のデータを読み込む
     * @param bytes バイトデータ
     * @return 読み込んだバイト数
     */
    private int readBytes(byte[] bytes) throws IOException {
        // Returns the count actually read, which each check compares with the size it needs; a
        // short file gives a smaller count or -1, and the check fails.
        return in.read(bytes);
    }

    /**
     * InputStreamから指定分のデータを読み込む
     * @param bytes バイトデータ
     * @param offs 使用位置
     * @param len 使用する長さ
     * @return 読み込んだバイト数
     */
    private int readBytes(byte[] bytes, int offs, int len) throws IOException {
        return in.read(bytes, offs, len);
    }

    /**
     * InputStreamセット
     * @param in 基となる InputStream
     */
    private void setInput(InputStream in) {
        this.in = in;
    }

    /**
     * InputStreamから指定のbyte数読み飛ばす
     * @param len 読み飛ばすbyte数
     */
    private void skipBytes(int len) throws IOException {
        in.skip(len);
    }

    /**
     * 高さ取得
     */
    public int getHeight() {
        return height;
    }

    /**
     * 横幅取得
     */
    public int getWidth() {
        return width;
    }
}
