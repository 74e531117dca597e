package cn.synoza.oos.server.management;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.conf.GlobalHHZConfig;
import cn.synoza.oos.hbase.HBaseLifecycleWhiteList;
import cn.synoza.oos.hbase.HBaseUserWhiteList;
import cn.synoza.oos.server.conf.ManagementServerConfig;

import com.amazonaws.services.s3.internal.XmlWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;

/**
 * The management server's start: HTTP on 127.0.0.1 at the port management.port of conf/oos.xml,
 * where a request with the header x-synoza-whiteList goes to WhiteList, and the daily activity and
 * top-N reports (ActivityOwnerSchedule) on their own thread. Started as
 * bin/oos &lt;heap&gt; cn.synoza.oos.server.management.ManagementServer.
 */
public class ManagementServer extends AbstractHandler {
    private static final Log log = LogFactory.getLog(ManagementServer.class);

    public static void main(String[] args) throws Exception {
        start(ManagementServerConfig.getPort()).join();
    }

    /**
     * Makes the whitelist tables when they are missing, then starts the HTTP server on port and the
     * report thread; returns the running server.
     */
    public static Server start(int port) throws Exception {
        try (HBaseAdmin admin = new HBaseAdmin(GlobalHHZConfig.getConfig())) {
            HBaseUserWhiteList.createTable(admin);
            HBaseLifecycleWhiteList.createTable(admin);
        }
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new ManagementServer());
        server.start();
        Thread schedule = new Thread(new ActivityOwnerSchedule(), "ActivityOwnerSchedule");
        schedule.setDaemon(true);
        schedule.start();
        log.info("management server listens on 127.0.0.1:" + port);
        return server;
    }

    /** A BaseException is answered with its status and an S3 error document; any other failure with 500. */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        baseRequest.setHandled(true);
        if (req.getHeader("x-synoza-whiteList") == null) {
            writeError(resp, new BaseException(404, "NotFound", "No handler for this request"));
            return;
        }
        try {
            WhiteList.handleWhiteListRequest(req, resp, req.getInputStream());
        } catch (BaseException e) {
            log.info("whitelist request refused: " + e.status + " " + e.code + " " + e.message);
            writeError(resp, e);
        } catch (Exception e) {
            log.error("whitelist request failed.", e);
            writeError(resp, new BaseException(500, "InternalError", e.getMessage()));
        }
    }

    private static void writeError(HttpServletResponse resp, BaseException e) throws IOException {
        XmlWriter xml = new XmlWriter();
        xml.start("Error").start("Code").value(e.code).end();
        xml.start("Message").value(e.message == null ? e.code : e.message).end().end();
        resp.setStatus(e.status);
        resp.setContentType("application/xml");
        resp.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(Consts.CS_UTF8));
    }
}
