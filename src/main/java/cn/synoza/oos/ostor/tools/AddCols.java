/*
 * Command-line step that loads the route table and asks it, through addDiskInit with an empty map,
 * to change to ec_N columns, where ec_N comes from a new OstorProxyConfig. It calls set() on the
 * table only when that succeeds.
 */
package cn.synoza.oos.ostor.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.ostor.OstorProxy;
import cn.synoza.oos.ostor.Route;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddCols implements Program {
  private static final Log log;
  static {
    // The property is set before getLog so it is already in place when the logger is created.
    System.setProperty("log4j.log.app", "tools");
    log = LogFactory.getLog(AddCols.class);
  }

  public AddCols() { }

  public String usage() { return null; }

  public void exec(String[] args) throws Exception {
    Route.RouteTable routeTable = new Route.RouteTable();
    routeTable.load(true);
    StringBuilder errorReason = new StringBuilder();
    
    OstorProxy.OstorProxyConfig ostorProxyConfig = new OstorProxy.OstorProxyConfig();
    
    log.info("Changing to " + ostorProxyConfig.ec_N + " cols."); 
    // On false the method returns before routeTable.set(), so set() runs only after a successful
    // addDiskInit.
    if (routeTable.addDiskInit(new HashMap<>(), ostorProxyConfig.ec_N, errorReason) == false) {
      log.error("addDiskInit failed.");
      return;
    }
    
    routeTable.set();
    log.info("OK");
  }
}
