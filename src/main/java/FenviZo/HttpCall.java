package FenviZo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Sends one HttpRequest and streams the response body: to the request's output stream when it
 * has one, otherwise to the event handler (onTransfer, direction 1, chunk by chunk) and to the
 * collector. A status of 400 or more, or 304, is thrown as an ApiException after the body has
 * streamed, with the message and code of the JSON error body (/json/message, /json/code, or the
 * first item of /json/data); getStatusCode stays valid after it.
 */
public class HttpCall {
  private static final int ERROR_BODY_LIMIT = 65536;

  private final HttpRequest request;
  private String postData = "";
  private HttpEvents eventHandler;
  private ResponseCollector collector;
  private int statusCode;
  private final Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
  private InputStream body;

  public HttpCall(HttpRequest request) {
    this.request = request;
  }

  public void setPostData(String postData) {
    this.postData = postData == null ? "" : postData;
  }

  public void setEventHandler(HttpEvents eventHandler) {
    this.eventHandler = eventHandler;
  }

  public void setCollector(ResponseCollector collector) {
    this.collector = collector;
  }

  /** Sends a GET. */
  public void execute() throws ApiException {
    send("GET");
  }

  /** Sends the request with a method in any case: get, post, put, patch or delete. */
  public void send(String method) throws ApiException {
    String verb = PropertyHelper.isNullOrEmpty(method) ? "GET" : method.trim().toUpperCase();
    byte[] content = request.getBody() != null ? request.getBody() : postData.getBytes(StandardCharsets.UTF_8);
    java.net.http.HttpRequest.Builder builder;
    try {
      builder = java.net.http.HttpRequest.newBuilder(URI.create(request.getUrl()));
    } catch (RuntimeException e) {
      throw new ApiException(null, ErrorCategory.HTTP, "Invalid URL: " + request.getUrl(), e);
    }
    int timeout = request.getTimeoutSeconds();
    if (timeout > 0) builder.timeout(Duration.ofSeconds(timeout));
    for (Map.Entry<String, String> header : request.getHeaders().entrySet()) builder.header(header.getKey(), header.getValue());
    boolean withBody = content.length > 0 && !verb.equals("GET");
    builder.method(verb, withBody ? java.net.http.HttpRequest.BodyPublishers.ofByteArray(content)
        : java.net.http.HttpRequest.BodyPublishers.noBody());
    request.log(2, "{0} {1}", verb, request.getUrl());
    if (withBody && request.getBody() == null) request.log(3, "Request body: {0}", logText(postData));
    HttpClient client = request.getClient();
    HttpResponse<InputStream> response;
    try {
      response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
    } catch (HttpTimeoutException e) {
      throw new ApiException(null, ErrorCategory.HTTP, "Timeout: no answer from " + request.getUrl() + " within " + timeout + " seconds.", e);
    } catch (IOException e) {
      throw new ApiException(null, ErrorCategory.HTTP, "HTTP request to " + request.getUrl() + " failed: " + PropertyHelper.errorMessage(e), e);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ApiException(null, ErrorCategory.HTTP, "HTTP request to " + request.getUrl() + " was interrupted.", e);
    }
    statusCode = response.statusCode();
    responseHeaders.clear();
    for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
      if (!header.getValue().isEmpty()) responseHeaders.put(header.getKey().toLowerCase(), header.getValue().get(0));
    }
    request.log(2, "Status {0}", statusCode);
    boolean failed = statusCode >= 400 || statusCode == 304;
    ByteArrayOutputStream errorBody = new ByteArrayOutputStream();
    body = response.body();
    try {
      long length = response.headers().firstValueAsLong("content-length").orElse(-1);
      long total = 0;
      byte[] buffer = new byte[8192];
      int n;
      while ((n = body.read(buffer)) > 0) {
        total += n;
        byte[] chunk = java.util.Arrays.copyOf(buffer, n);
        if (failed && errorBody.size() < ERROR_BODY_LIMIT) errorBody.write(chunk, 0, n);
        if (request.getOutputStream() != null && !failed) {
          request.getOutputStream().write(chunk);
          continue;
        }
        if (eventHandler != null) eventHandler.onTransfer(1, total, length > 0 ? (int) (total * 100 / length) : -1, chunk);
        if (collector != null) collector.append(chunk);
      }
    } catch (IOException e) {
      throw new ApiException(null, ErrorCategory.HTTP, "Reading the answer of " + request.getUrl() + " failed: " + PropertyHelper.errorMessage(e), e);
    } finally {
      close();
    }
    if (failed) throw error(new String(errorBody.toByteArray(), StandardCharsets.UTF_8), response);
  }

  public int getStatusCode() {
    return statusCode;
  }

  /** The response headers by lower-case name (the first value of each). */
  public Hashtable<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  /** Releases the response stream; calling it again does nothing. */
  public void close() {
    if (body != null) {
      try {
        body.close();
      } catch (IOException ignored) {
        // Nothing is left to release.
      }
      body = null;
    }
  }

  /** The error of a failed response: "CODE: message" from its JSON body, else the status line. */
  private ApiException error(String text, HttpResponse<InputStream> response) {
    String code = null;
    String message = null;
    try {
      JsonTransformer reader = new JsonTransformer(null);
      reader.setStreaming(true);
      ArrayList<String> paths = new ArrayList<String>();
      paths.add("/json");
      paths.add("/json/data");
      for (String path : paths) {
        reader.parse(text, path);
        if (!reader.getRecords().isEmpty() && message == null) {
          JsonRecord record = reader.getRecords().get(0);
          message = record.get("message");
          code = record.get("code");
        }
      }
    } catch (ApiException ignored) {
      // Not JSON: the status line is used.
    }
    if (PropertyHelper.isNullOrEmpty(message)) {
      message = statusCode == 429 ? "Many requests fired in a short span of time. Please try again later."
          : "HTTP " + statusCode + (text.trim().isEmpty() ? "" : ": " + text.trim());
      if (message.length() > 500) message = message.substring(0, 500);
    } else if (!PropertyHelper.isNullOrEmpty(code)) {
      message = code + ": " + message;
    }
    request.log(1, "Error {0}: {1}", statusCode, message);
    return new ApiException(PropertyHelper.isNullOrEmpty(code) ? String.valueOf(statusCode) : code, ErrorCategory.HTTP, message, null);
  }

  private String logText(String text) {
    int limit = request.getLogLimit();
    return limit > 0 && text.length() > limit ? text.substring(0, limit) + "..." : text;
  }
}
