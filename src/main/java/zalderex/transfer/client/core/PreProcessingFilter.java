/*
 * Lets a transfer swap its checked files for others before sending. transfer makes a new instance
 * on every call and turns an IOException thrown here into a ClientException.
 */
package zalderex.transfer.client.core;

import java.io.File;
import java.io.IOException;

/**
 * <p>A class named by preprocessingfilter: it gets the checked files of a transfer and returns
 * the files to send instead. It needs a public no-argument constructor.</p>
 */
public interface PreProcessingFilter {

  File[] process(TransferController controller, File[] files) throws IOException, ClientException;
}
