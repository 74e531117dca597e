-- The MySQL database of the billing and account tables, with the columns that the code's SQL
-- names. bin/local-services loads it into the local MariaDB at each start (idempotent).
CREATE DATABASE IF NOT EXISTS `oos`;
CREATE USER IF NOT EXISTS 'oos'@'127.0.0.1' IDENTIFIED BY 'oos';
CREATE USER IF NOT EXISTS 'oos'@'localhost' IDENTIFIED BY 'oos';
GRANT ALL ON `oos`.* TO 'oos'@'127.0.0.1';
GRANT ALL ON `oos`.* TO 'oos'@'localhost';
USE `oos`;

-- daily orders: the bill dated `date` covers the usage of dateBegin..dateEnd (the day before)
CREATE TABLE IF NOT EXISTS `order` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ownerId` BIGINT NOT NULL,
  `date` DATE,
  `dateBegin` DATE,
  `dateEnd` DATE,
  `totalSize` BIGINT NOT NULL DEFAULT 0,
  `peakSize` BIGINT NOT NULL DEFAULT 0,
  `upload` BIGINT NOT NULL DEFAULT 0,
  `flow` BIGINT NOT NULL DEFAULT 0,
  `ghRequest` BIGINT NOT NULL DEFAULT 0,
  `otherRequest` BIGINT NOT NULL DEFAULT 0,
  `triggerTotalSize` BIGINT NOT NULL DEFAULT 0,
  `triggerPeakSize` BIGINT NOT NULL DEFAULT 0,
  `triggerUpload` BIGINT NOT NULL DEFAULT 0,
  `triggerOtherRequest` BIGINT NOT NULL DEFAULT 0,
  `noNetUpload` BIGINT NOT NULL DEFAULT 0,
  `noNetFlow` BIGINT NOT NULL DEFAULT 0,
  `noNetGHReq` BIGINT NOT NULL DEFAULT 0,
  `noNetOtherReq` BIGINT NOT NULL DEFAULT 0,
  KEY (`ownerId`, `dateBegin`)
);

CREATE TABLE IF NOT EXISTS `usageHistory` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `usrId` BIGINT NOT NULL,
  `date` DATE,
  `totalSize` BIGINT NOT NULL DEFAULT 0,
  `peakSize` BIGINT NOT NULL DEFAULT 0,
  `triggerTotalSize` BIGINT NOT NULL DEFAULT 0,
  `triggerPeakSize` BIGINT NOT NULL DEFAULT 0,
  KEY (`usrId`, `date`)
);

CREATE TABLE IF NOT EXISTS `account` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ownerId` BIGINT NOT NULL,
  `tradeDate` DATETIME,
  `balance` DOUBLE NOT NULL DEFAULT 0,
  `deposit` DOUBLE NOT NULL DEFAULT 0,
  `withdraw` DOUBLE NOT NULL DEFAULT 0,
  `orderSeq` BIGINT NOT NULL DEFAULT 0,
  `isLast` TINYINT NOT NULL DEFAULT 0,
  KEY (`ownerId`)
);

-- the billing service's accounts of each owner
CREATE TABLE IF NOT EXISTS `initialaccount` (
  `accountId` VARCHAR(64) NOT NULL PRIMARY KEY,
  `ownerId` BIGINT NOT NULL,
  `userId` VARCHAR(64),
  KEY (`ownerId`)
);

CREATE TABLE IF NOT EXISTS `owner` (
  `id` BIGINT NOT NULL PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS `package` (
  `packageId` INT NOT NULL PRIMARY KEY,
  `storage` BIGINT NOT NULL DEFAULT 0,
  `flow` BIGINT NOT NULL DEFAULT 0,
  `ghRequest` BIGINT NOT NULL DEFAULT 0,
  `otherRequest` BIGINT NOT NULL DEFAULT 0
);

-- a user's package and what is left of it
CREATE TABLE IF NOT EXISTS `userPackage` (
  `usrId` BIGINT NOT NULL,
  `packageId` INT NOT NULL,
  `packageStart` DATE,
  `packageEnd` DATE,
  `isClose` TINYINT NOT NULL DEFAULT 0,
  `storage` BIGINT NOT NULL DEFAULT 0,
  `flow` BIGINT NOT NULL DEFAULT 0,
  `ghRequest` BIGINT NOT NULL DEFAULT 0,
  `otherRequest` BIGINT NOT NULL DEFAULT 0,
  KEY (`usrId`)
);

CREATE TABLE IF NOT EXISTS `userTieredDiscount` (
  `usrId` BIGINT NOT NULL,
  KEY (`usrId`)
);

CREATE TABLE IF NOT EXISTS `crmBill` (
  `ownerId` BIGINT NOT NULL,
  KEY (`ownerId`)
);

-- daily bills of the billing service's accounts, per pool (before the move to HBase)
CREATE TABLE IF NOT EXISTS `globalOrderBill` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `accountId` VARCHAR(64) NOT NULL,
  `userId` VARCHAR(64),
  `poolName` VARCHAR(64) NOT NULL,
  `date` DATE NOT NULL,
  `userType` VARCHAR(32),
  `peakSize` DOUBLE NOT NULL DEFAULT 0,
  `flow` DOUBLE NOT NULL DEFAULT 0,
  `flowcn2` DOUBLE NOT NULL DEFAULT 0,
  `ghRequest` DOUBLE NOT NULL DEFAULT 0,
  `otherRequest` DOUBLE NOT NULL DEFAULT 0,
  `restore` DOUBLE NOT NULL DEFAULT 0,
  KEY (`date`)
);
