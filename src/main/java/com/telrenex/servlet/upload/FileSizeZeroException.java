package com.telrenex.servlet.upload;

/**
 * アップロードしたファイルのサイズが0byteの場合に発生する例外
 */
public class FileSizeZeroException extends Exception {

    /**
     * Constructor
     * @param s メッセージ文字列
     */
    public FileSizeZeroException(String s) {
        super(s);
    }
}
