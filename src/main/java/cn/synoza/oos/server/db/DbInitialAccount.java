package cn.synoza.oos.server.db;

import cn.synoza.oos.metadata.InitialAccount;

/** A row of the MySQL table initialaccount: a billing-service account of an owner. */
public class DbInitialAccount extends InitialAccount {
}
