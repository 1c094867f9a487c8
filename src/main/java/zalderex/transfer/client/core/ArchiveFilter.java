/*
 * Replaces the checked files of a transfer with one zip archive of them, made in the controller's
 * tmpDir or the JVM temp folder. Each file whose extension is not ignored becomes one entry, and
 * the archive is the single file then sent to every target.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Zips the files of a transfer into one archive in the tmp folder, the archive then being what
 * is sent; files whose extension is in zipignorelist are left out.</p>
 */
public class ArchiveFilter implements PreProcessingFilter {

  public File[] process(TransferController controller, File[] files)
    throws IOException, ClientException {
    String tmpDir = controller.tmpDir != null ?
      controller.tmpDir : System.getProperty("java.io.tmpdir");
    File archive = File.createTempFile("upload", ".zip", new File(tmpDir));
    archive.deleteOnExit();
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
    try {
      for (int i = 0; i < files.length; i++) {
        if (controller.zipIgnoreList == null ||
            !TransferController.inList(controller.zipIgnoreList, files[i].getName())) {
          // Entry names use only the base name, so two same-named files from different folders
          // clash. ZipOutputStream then throws a ZipException, which transfer reports as a
          // ClientException.
          zip.putNextEntry(new ZipEntry((controller.zipFolder != null ?
            controller.zipFolder + "/" : "") + files[i].getName()));
          Files.copy(files[i].toPath(), zip);
          zip.closeEntry();
        }
      }
    } finally {
      // The archive's length is final only after close writes its end records, so the size check
      // must come after it; e.g. zipmaxsize=10 refuses any archive over 10 bytes.
      zip.close();
    }
    if (controller.zipMaxSize >= 0 && archive.length() > controller.zipMaxSize) {
      throw new ClientException("compressed max size exceeded", archive.getName());
    }
    return new File[] {archive};
  }
}
