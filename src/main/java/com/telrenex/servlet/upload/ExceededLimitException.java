package com.telrenex.servlet.upload;

/**
 * 扱えるデータの最大値を超えた場合に発生例外
 */
public class ExceededLimitException extends Exception {

    /**
     * Constructor
     * @param s メッセージ
     */
    public ExceededLimitException(String s) {
        super(s);
    }
}
