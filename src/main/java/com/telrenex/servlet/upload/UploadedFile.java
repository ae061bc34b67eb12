package com.telrenex.servlet.upload;

import java.io.File;
import java.io.Serializable;

/**
 * アップロードされた１ファイルを表すクラス
 */
class UploadedFile implements Serializable {

    /**
     * データ名（Formでのfile nameに設定した値）
     */
    private String name;

    /**
     * アップロードされたときのファイル名
     */
    private String fileName;

    /**
     * ユニークなファイル名（実際のファイルシステム上のファイル名）
     */
	private File file;

    /**
     * Content-Type
     */
    private String contentType;

    /**
     * 拡張子
     */
    private String extension;

    /**
     * Constructor
     */
    public UploadedFile() {
    }

    /**
     * Constructor
     */
    public UploadedFile(String name, String fileName, File file,
            String contentType, String extension) {
        this.name=name;
        this.fileName=fileName;
        this.file=file;
        this.contentType=contentType;
        this.extension=extension;
    }

    /**
     * アップロードされたファイル名セット
     * @param s ファイル名
     */
    public void setFileName(String s) {
        this.fileName=s;
    }

    /**
     * アップロードされたファイル名取得
     * @return ファイル名
     */
    public String getFileName() {
        return this.fileName;
    }

    /**
     * 新しいファイル名セット
     * @param s 新しいファイル名セット
     */
    public void setFile(File s) {
        this.file=s;
    }

    /**
     * 新しいファイル名取得
     * @return 新しいファイル名
     */
    public File getFile() {
        return this.file;
    }

    /**
     * Content-Typeセット
     * @param s Content-Type文字列
     */
    public void setContentType(String s) {
        this.contentType=s;
    }

    /**
     * Content-Type取得
     * @return Content-Type
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * 拡張子セット
     * @param s 拡張子
     */
    public void setExtension(String s) {
        this.extension=s;
    }

    /**
     * 拡張子取得
     * @return 拡張子
     */
    public String getExtension() {
        return this.extension;
    }

    /**
     * データ名セット
     * @param name データ名
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * データ名取得
     * @return データ名
     */
    public String getName() {
        return this.name;
    }

    /**
     * ファイルシステム上のファイル名（パスを含まない）を返す
     * @return ファイル名、ファイルが無い場合は null
     */
    public String getFilesystemName() {
		if (file != null) {
			return file.getName();
		} else {
			return null;
		}
    }
}
