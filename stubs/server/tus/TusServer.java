/*
 * Stand-in for the resumable-upload server that TUSClient talks to, which can't be had here: a
 * small working server for just the requests TUSClient sends. See README.md.
 *
 *   java stubs/server/tus/TusServer.java PORT FOLDER
 *
 * listens on 127.0.0.1:PORT and keeps each upload as a file in FOLDER.
 *   POST .../files/      creates an upload: 201 with Location, the upload's absolute URL
 *   HEAD .../files/ID    200 with Offset, the bytes held; 404 for an unknown upload
 *   PUT  .../files/ID    stores the body at the request's Offset: 200
 */
package tus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;

public class TusServer implements HttpHandler {
  private final File folder;
  private HttpServer server;

  public TusServer(File folder) {
    this.folder = folder;
  }

  public static void main(String[] args) throws IOException {
    new TusServer(new File(args[1])).start(Integer.parseInt(args[0]));
  }

  public void start(int port) throws IOException {
    folder.mkdirs();
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.start();
    System.out.println("TusServer listening on 127.0.0.1:" + port + ", storing in " + folder);
  }

  public void stop() {
    server.stop(0);
  }

  /** The handler runs on the server's one thread, so upload ids are given out in turn. */
  @Override
  public void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String id = path.substring(path.lastIndexOf('/') + 1);
    File upload = new File(folder, id);
    int status;
    if (method.equals("POST") && path.endsWith("/files/")) {
      upload = new File(folder, Integer.toString(folder.list().length + 1));
      upload.createNewFile();
      String host = exchange.getRequestHeaders().getFirst("Host");
      exchange.getResponseHeaders().set("Location", "http://" + host + path + upload.getName());
      status = 201;
    } else if (id.isEmpty() || !upload.isFile()) {
      status = 404;
    } else if (method.equals("HEAD")) {
      exchange.getResponseHeaders().set("Offset", Long.toString(upload.length()));
      status = 200;
    } else if (method.equals("PUT")) {
      // The Offset is written at as sent, with no check that it equals the bytes already held; tus
      // servers check that before they store a chunk.
      long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("Offset"));
      byte[] body = exchange.getRequestBody().readAllBytes();
      try (RandomAccessFile file = new RandomAccessFile(upload, "rw")) {
        file.seek(offset);
        file.write(body);
      }
      status = 200;
    } else {
      status = 405;
    }
    System.out.println(method + " " + path + " " + exchange.getRequestHeaders().getFirst("Offset")
                       + " -> " + status);
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
