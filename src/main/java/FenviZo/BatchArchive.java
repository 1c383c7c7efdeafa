package FenviZo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A ZIP archive in memory. scan lists the files of an archive and extract writes them to their
 * target paths, or, with WriteToProgressEvent=true and an empty target, hands their bytes to the
 * ArchiveListener; compress builds an archive from added files and hands its bytes on the same way.
 */
public class BatchArchive {

  private final ArchiveListener events;
  private final List<String> names = new ArrayList<String>();
  private final List<byte[]> contents = new ArrayList<byte[]>();
  private final List<String> targets = new ArrayList<String>();
  private byte[] archive;
  private boolean writeToProgressEvent;

  public BatchArchive(ArchiveListener events) {
    this.events = events;
  }

  public void setArchiveData(byte[] archive) {
    this.archive = archive;
  }

  /** Takes a "Name=value" setting; WriteToProgressEvent is the one it knows. */
  public void config(String setting) {
    String[] parts = PropertyHelper.split(setting, "=");
    if (parts.length == 2 && PropertyHelper.equalsIgnoreCase(parts[0].trim(), "WriteToProgressEvent")) {
      writeToProgressEvent = PropertyHelper.toBoolean(parts[1].trim(), false);
    }
  }

  /** Reads the files of the archive. */
  public void scan() throws ApiException {
    names.clear();
    contents.clear();
    targets.clear();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        if (entry.isDirectory()) continue;
        names.add(entry.getName());
        contents.add(zip.readAllBytes());
        targets.add(entry.getName());
      }
    } catch (IOException e) {
      throw ErrorUtil.wrap(e);
    }
  }

  public int getFileCount() {
    return names.size();
  }

  public void setFileTarget(int index, String path) {
    targets.set(index, path);
  }

  /** Writes the files whose names match the pattern ("*" for all). */
  public void extract(String pattern) throws ApiException {
    for (int i = 0; i < names.size(); i++) {
      if (!"*".equals(pattern) && !names.get(i).equalsIgnoreCase(pattern)) continue;
      deliver(contents.get(i), names.get(i), targets.get(i), i);
    }
  }

  public void addFile(String name) {
    names.add(name);
    contents.add(new byte[0]);
    targets.add("");
  }

  public void setFileData(int index, byte[] data) {
    contents.set(index, data);
  }

  /** Builds an archive of the added files. */
  public void compress() throws ApiException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < names.size(); i++) {
        zip.putNextEntry(new ZipEntry(names.get(i)));
        zip.write(contents.get(i));
        zip.closeEntry();
      }
    } catch (IOException e) {
      throw ErrorUtil.wrap(e);
    }
    archive = bytes.toByteArray();
    deliver(archive, "", "", 0);
  }

  private void deliver(byte[] data, String name, String target, int index) throws ApiException {
    if (writeToProgressEvent && PropertyHelper.isNullOrEmpty(target)) {
      events.writeChunk(data, name, data.length, index);
      return;
    }
    try (FileOutputStream out = new FileOutputStream(target)) {
      out.write(data);
    } catch (IOException e) {
      throw ErrorUtil.wrap(e);
    }
  }
}
