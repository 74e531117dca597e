package cn.synoza.common.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import cn.synoza.common.Consts;

/**
 * Sends an HTML mail with the settings of $OOS_HOME/conf/mail.properties (the javax.mail keys, such
 * as mail.smtp.host, plus mail.from and mail.to). A mail that cannot be sent is logged, not thrown,
 * so a monitor keeps running.
 */
public class MailUtils {
    private static final Log log = LogFactory.getLog(MailUtils.class);

    public static boolean sendMail(String sender, String subject, String body) {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(Consts.SYSTEM_ENV_OOS_HOME + "/conf/mail.properties")) {
            props.load(in);
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(props.getProperty("mail.from"), sender));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(props.getProperty("mail.to")));
            msg.setSubject(subject, "UTF-8");
            msg.setContent(body, "text/html;charset=UTF-8");
            Transport.send(msg);
            return true;
        } catch (Exception e) {
            log.error("send mail failed: " + subject, e);
            return false;
        }
    }
}
