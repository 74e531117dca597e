package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;

/**
 * Stand-in for the cluster hosts PidMonitor logs in to over SSH, which cannot be had: Apache MINA
 * sshd on this machine, accepting the user and password of conf/sshd.properties and running each
 * command it is sent through /bin/sh here. Started by bin/local-services: SshServer &lt;conf&gt;.
 */
public class SshServer {
    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0] + "/sshd.properties")) {
            settings.load(in);
        }
        // The BouncyCastle on the classpath (1.64, brought by a cloud SDK) lacks the EdDSA classes
        // sshd looks for once it sees BouncyCastle; the JDK's own providers serve instead.
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        org.apache.sshd.server.SshServer sshd = org.apache.sshd.server.SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(Integer.parseInt(settings.getProperty("port")));
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(settings.getProperty("hostkey"))));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals(settings.getProperty("user"))
                && password.equals(settings.getProperty("password")));
        sshd.setCommandFactory(new ProcessShellCommandFactory());
        sshd.start();
        System.out.println("SSH stand-in listening on " + settings.getProperty("port"));
        Thread.currentThread().join();
    }
}
