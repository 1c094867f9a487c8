/*
 * Runs one transfer from the command line. main splits its arguments into parameters and files,
 * then builds a Conf from the bundle named by the resources parameter and gets its transfer
 * controller. It prints each file the transfer returns; on a ClientException it prints the Conf's
 * message and exits with status 1.
 */
package zalderex.transfer.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.util.Conf;

/**
 * <p>Starts the client: arguments name=value whose name is in Conf.PARAMS are its parameters, the
 * others the files and folders to send.</p>
 */
public class TransferClient {

  public static final String RESOURCES = "zalderex.transfer.client.messages";

  public static void main(String[] args) {
    List params = Arrays.asList(Conf.PARAMS);
    Properties props = new Properties();
    List files = new ArrayList();
    for (int i = 0; i < args.length; i++) {
      int eq = args[i].indexOf('=');
      // eq > 0 keeps an argument such as "=x", or one whose name is not in Conf.PARAMS, as a file
      // path. Only the first '=' splits, so "url=a=b" sets url to "a=b".
      if (eq > 0 && params.contains(args[i].substring(0, eq))) {
        props.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
      } else {
        files.add(new File(args[i]));
      }
    }
    Conf conf = new Conf(props.getProperty("resources", RESOURCES));
    conf.getProperties().putAll(props);
    try {
      File[] sent = conf.getTransferController(null).transfer(
        (File[]) files.toArray(new File[files.size()]));
      for (int i = 0; i < sent.length; i++) {
        System.out.println("Sent " + sent[i].getPath());
      }
    } catch (ClientException e) {
      System.err.println(conf.getErrorMessage(e));
      System.exit(1);
    }
  }
}
