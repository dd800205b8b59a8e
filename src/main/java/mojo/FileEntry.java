/*
 * Plain holder for one named file: its path, byte data and compressed flag.
 */
package mojo;

final class FileEntry {

  boolean compressed;

  String name;

  String path;

  byte[] data;
}
