/*
 * Uploads one file per call as a multipart/form-data POST. Each parameter becomes a text field,
 * then the file follows as the part named by paramFile, streamed from in. A status of 400 or above
 * is a ClientException holding the code and reason, e.g. "404 Not Found".
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

/**
 * <p>Sends each file to its target as a multipart/form-data POST, after the parameters as form
 * fields.</p>
 */
public class HTTPUploadTransfer extends TransferController {

  public HTTPUploadTransfer() {
    super(new String[] {"http", "https"});
  }

  protected void upload(File file, String target, InputStream in)
    throws IOException, ClientException {
    String boundary = "----ZaldeRex" + Long.toHexString(System.currentTimeMillis());
    HttpURLConnection con = (HttpURLConnection) new URL(target).openConnection();
    con.setDoOutput(true);
    con.setRequestMethod("POST");
    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    if (username != null) {
      // The Basic credentials are username:password in the configured encoding; a null password
      // gives "username:".
      con.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
        .encodeToString((username + ":" + (password == null ? "" : password)).getBytes(encoding)));
    }
    // Only positive values apply; timeOut is cast to int milliseconds for both connecting and
    // reading.
    if (timeOut > 0) {
      con.setConnectTimeout((int) timeOut);
      con.setReadTimeout((int) timeOut);
    }
    // Chunked streaming sends the body as it is written, instead of buffering it all to compute a
    // length.
    if (chunkSize > 0) {
      con.setChunkedStreamingMode((int) chunkSize);
    }
    StringBuffer head = new StringBuffer();
    for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
      Map.Entry param = (Map.Entry) it.next();
      head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
        + "\"\r\n\r\n" + param.getValue() + "\r\n");
    }
    head.append("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + paramFile
      + "\"; filename=\"" + file.getName()
      + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
    // Opening the output stream connects, so a refused connection throws an IOException here,
    // which send retries.
    OutputStream out = con.getOutputStream();
    try {
      out.write(head.toString().getBytes(encoding));
      in.transferTo(out);
      out.write(("\r\n--" + boundary + "--\r\n").getBytes(encoding));
    } finally {
      out.close();
    }
    int status = con.getResponseCode();
    if (status >= 400) {
      throw new ClientException("server error", status + " " + con.getResponseMessage());
    }
  }
}
