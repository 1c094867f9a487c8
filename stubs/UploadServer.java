/*
 * Answers 404 for any path other than /upload and 401 when a user:password is set and the Basic
 * Authorization header does not match; otherwise it answers 200, always with an empty body. The
 * body is decoded as ISO-8859-1 so that each byte maps to one character and file bytes are written
 * back unchanged.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Stand-in for the server-side receiver that the client uploads to; not part of the client.
 * It takes multipart/form-data POSTs on /upload on a loopback port, saves each file part into
 * FOLDER under its file name and prints each form field and saved file.
 * Run: java stubs/UploadServer.java PORT FOLDER [user:password]
 */
public class UploadServer {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]),
      args.length > 2 ? args[2] : null);
    System.out.println(
      "Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
  }

  public static HttpServer start(int port, final File folder, final String userPassword)
    throws IOException {
    HttpServer server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      int status = 200;
      if (!exchange.getRequestURI().getPath().equals("/upload")) {
        status = 404;
      } else if (userPassword != null && !("Basic " + Base64.getEncoder().encodeToString(
        userPassword.getBytes(StandardCharsets.UTF_8))).equals(auth)) {
        status = 401;
      } else {
        save(exchange, new String(body, StandardCharsets.ISO_8859_1), folder);
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static void save(HttpExchange exchange, String body, File folder) throws IOException {
    String type = exchange.getRequestHeaders().getFirst("Content-Type");
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    String[] parts = body.split(Pattern.quote(boundary));
    for (int i = 1; i < parts.length - 1; i++) {
      int end = parts[i].indexOf("\r\n\r\n");
      String headers = utf8(parts[i].substring(0, end));
      String value = parts[i].substring(end + 4, parts[i].length() - 2);
      String name = between(headers, " name=\"");
      String fileName = between(headers, "filename=\"");
      if (fileName == null) {
        System.out.println(name + "=" + utf8(value));
      } else {
        try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
          out.write(value.getBytes(StandardCharsets.ISO_8859_1));
        }
        System.out.println("saved " + fileName + " (" + value.length() + " bytes) from " + name);
      }
    }
  }

  private static String between(String headers, String start) {
    int i = headers.indexOf(start);
    if (i < 0) {
      return null;
    }
    i += start.length();
    return headers.substring(i, headers.indexOf('"', i));
  }

  private static String utf8(String latin1) {
    return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }
}
