/*
 * Uploads one file per call over FTP. It opens a new connection to the target's host and port,
 * logs in, switches to binary passive mode and moves to the target path. It stores the file under
 * its base name, logs out, and disconnects in a finally once connected.
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferController;

/**
 * <p>Stores each file in the folder of its ftp target URL, in binary and passive mode.</p>
 */
public class FTPUploadTransfer extends TransferController {

  public FTPUploadTransfer() {
    super(new String[] {"ftp"});
  }

  protected void upload(File file, String target, InputStream in)
    throws IOException, ClientException {
    // A URI, not a URL: Conf turns only the server URL of ftps and sftp into ftp, not the targets.
    URI url = URI.create(target);
    FTPClient ftp = new FTPClient();
    ftp.connect(url.getHost(), url.getPort() < 0 ? ftp.getDefaultPort() : url.getPort());
    try {
      // Without a username it logs in as anonymous with an empty password. A refused login is a
      // ClientException, which send does not retry, unlike an IOException.
      if (!ftp.login(username == null ? "anonymous" : username, password == null ? "" : password)) {
        throw new ClientException("server error", ftp.getReplyString().trim());
      }
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      ftp.enterLocalPassiveMode();
      // An empty path, as in a URL with only a host, means the root folder.
      if (!ftp.changeWorkingDirectory(url.getPath().length() == 0 ? "/" : url.getPath())) {
        throw new ClientException("server error", ftp.getReplyString().trim());
      }
      // With overwrite=false a name that the folder already holds is refused.
      String[] names = ftp.listNames();
      if ("false".equalsIgnoreCase(overwrite) && names != null &&
          Arrays.asList(names).contains(file.getName())) {
        throw new ClientException("overwrite not allowed", file.getName());
      }
      if (!ftp.storeFile(file.getName(), in)) {
        throw new ClientException("server error", ftp.getReplyString().trim());
      }
      ftp.logout();
    } finally {
      ftp.disconnect();
    }
  }
}
