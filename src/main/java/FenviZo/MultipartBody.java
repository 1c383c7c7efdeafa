package FenviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A multipart/form-data body of file and text parts, set on an HttpRequest by applyTo.
 */
public class MultipartBody {

  /** One part: its content and the form field (and file name) it is sent as. */
  public static class Part {
    private final InputStream stream;
    private final String path;
    private final String text;
    private String name;
    private String fileName;

    private Part(InputStream stream, String path, String text) {
      this.stream = stream;
      this.path = path;
      this.text = text;
    }

    /** Sends the part as a file in the given field. */
    public Part withFileName(String name, String fileName) {
      this.name = name;
      this.fileName = fileName;
      return this;
    }

    /** Sends the part as the text of the given field. */
    public Part withName(String name) {
      this.name = name;
      return this;
    }

    private byte[] content() throws IOException {
      if (text != null) return text.getBytes(StandardCharsets.UTF_8);
      if (stream != null) return stream.readAllBytes();
      return Files.readAllBytes(Path.of(path));
    }
  }

  private final ArrayList<Part> parts = new ArrayList<Part>();

  public Part addStream(InputStream stream) {
    return add(new Part(stream, null, null));
  }

  public Part addFile(String path) {
    return add(new Part(null, path, null));
  }

  public Part addText(String text) {
    return add(new Part(null, null, text == null ? "" : text));
  }

  /** Sets the body and its multipart content type on the request. */
  public void applyTo(HttpRequest request) throws ApiException {
    String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try {
      for (Part part : parts) {
        StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n");
        head.append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
        if (part.text == null) {
          String fileName = part.fileName != null ? Path.of(part.fileName).getFileName().toString() : "file";
          String type = URLConnection.guessContentTypeFromName(fileName);
          head.append("; filename=\"").append(fileName).append("\"\r\n");
          head.append("Content-Type: ").append(type != null ? type : "application/octet-stream");
        }
        head.append("\r\n\r\n");
        body.write(head.toString().getBytes(StandardCharsets.UTF_8));
        body.write(part.content());
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      throw new ApiException(null, ErrorCategory.HTTP, "The upload content cannot be read: " + PropertyHelper.errorMessage(e), e);
    }
    request.setContentType("multipart/form-data; boundary=" + boundary);
    request.setBody(body.toByteArray());
  }

  private Part add(Part part) {
    parts.add(part);
    return part;
  }
}
