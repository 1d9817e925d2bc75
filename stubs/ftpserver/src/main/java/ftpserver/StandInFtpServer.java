package ftpserver;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

/**
 * Stand-in for the company's FTP server: serves one folder on the loopback address to one user,
 * with the folders the app's sync uses (descarga, carga, atualizacao, imagens) made when missing.
 * Arguments: folder user password [port]; port 0 or none takes a free port. Prints the port and
 * runs until stopped. The tests start it in-process through start().
 */
public class StandInFtpServer {

	public static final String[] FOLDERS = { "descarga", "carga", "atualizacao", "imagens" };

	public final FtpServer server;
	public final String host;
	public final int port;
	public final File home;

	private StandInFtpServer(FtpServer server, String host, int port, File home) {
		this.server = server;
		this.host = host;
		this.port = port;
		this.home = home;
	}

	/**
	 * Starts serving home to user/password on the loopback address; port 0 takes a free port.
	 */
	public static StandInFtpServer start(File home, String user, String password, int port) throws FtpException {
		String host = InetAddress.getLoopbackAddress().getHostAddress();
		home = home.getAbsoluteFile();
		for (String dir : FOLDERS) {
			new File(home, dir).mkdirs();
		}

		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(host);
		listenerFactory.setPort(port);
		DataConnectionConfigurationFactory dataFactory = new DataConnectionConfigurationFactory();
		dataFactory.setPassiveAddress(host);
		listenerFactory.setDataConnectionConfiguration(dataFactory.createDataConnectionConfiguration());

		BaseUser account = new BaseUser();
		account.setName(user);
		account.setPassword(password);
		account.setHomeDirectory(home.getPath());
		account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		UserManager userManager = new PropertiesUserManagerFactory().createUserManager();
		userManager.save(account);

		FtpServerFactory serverFactory = new FtpServerFactory();
		serverFactory.addListener("default", listenerFactory.createListener());
		serverFactory.setUserManager(userManager);
		FtpServer server = serverFactory.createServer();
		server.start();
		return new StandInFtpServer(server, host, serverFactory.getListener("default").getPort(), home);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: StandInFtpServer <folder> <user> <password> [port]");
			System.exit(2);
		}
		StandInFtpServer s = start(new File(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("FTP stand-in on " + s.host + " port " + s.port + ", folder " + s.home);
		System.out.flush();
	}
}
