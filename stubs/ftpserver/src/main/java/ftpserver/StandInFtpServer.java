package ftpserver;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;

/**
 * Stand-in for the company's FTP server: serves one folder on 127.0.0.1 to one user, with the
 * folders the app's sync uses (descarga, carga, atualizacao, imagens) made when missing.
 * Arguments: folder user password [port]; port 0 or none takes a free port. Prints the port and
 * runs until stopped.
 */
public class StandInFtpServer {

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: StandInFtpServer <folder> <user> <password> [port]");
			System.exit(2);
		}
		File home = new File(args[0]).getAbsoluteFile();
		for (String dir : new String[] { "descarga", "carga", "atualizacao", "imagens" }) {
			new File(home, dir).mkdirs();
		}

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(args.length > 3 ? Integer.parseInt(args[3]) : 0);
		DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
		dataFactory.setPassiveAddress("127.0.0.1");
		listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());

		BaseUser user = new BaseUser();
		user.setName(args[1]);
		user.setPassword(args[2]);
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		userManager.save(user);

		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listenerFactory.createListener());
		serverFactory.setUserManager(userManager);
		FtpServer server = serverFactory.createServer();
		server.start();

		Listener listener = serverFactory.getListener("default");
		System.out.println("FTP stand-in on 127.0.0.1 port " + listener.getPort() + ", folder " + home);
		System.out.flush();
	}
}
