/*
 * Stands in for the drone's TF card as the drone serves it over FTP: a folder, anonymous read-only
 * access, on 127.0.0.1 only.
 */
package drone;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

import java.io.File;

public class TfCardFtpServer {
    private final FtpServer server;

    private TfCardFtpServer(FtpServer server) {
        this.server = server;
    }

    public static TfCardFtpServer start(int port, File folder) {
        folder.mkdirs();
        try {
            FtpServerFactory factory = new FtpServerFactory();
            ListenerFactory listener = new ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(port);
            factory.addListener("default", listener.createListener());
            BaseUser user = new BaseUser();
            user.setName("anonymous");
            user.setHomeDirectory(folder.getAbsolutePath());
            factory.getUserManager().save(user);
            FtpServer server = factory.createServer();
            server.start();
            return new TfCardFtpServer(server);
        } catch (Exception e) {
            throw new IllegalStateException("TF card FTP server on port " + port, e);
        }
    }

    public void stop() {
        server.stop();
    }
}
