package jp.co.calvero.fs;

/***
 * Attributes given to an entry that is moved (BaseDirectory implementations that can write).
 */
public class FileAttribute {
}
