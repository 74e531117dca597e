/*
 * Stores and retrieves queue messages as rows of HBase tables, one table per MessageType, with
 * every cell held under the qualifier in columnName and its family picked by position in the
 * type's family list. Subclasses fill in the connection, sync service and aggregation client, and
 * each operation opens a table handle and closes it before returning. Besides plain put, get and
 * delete, there are atomic check-and-put and check-and-delete calls, and retrying variants that
 * repeat the open, the call and the close with growing sleeps. getMessages hands out row keys in
 * batches, using a static per-key cache and a resume point that getMessagesMutual shares between
 * processes under a lock.
 */
package cn.synoza.oos.mq;

import cn.synoza.common.dsync.DLock;
import cn.synoza.common.dsync.DSyncService;
import cn.synoza.common.dsync.DValue;
import cn.synoza.common.node.OstorZKNode;
import cn.synoza.oos.coprocessor.AggregationClient;

import common.tuple.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.KeyOnlyFilter;
import org.apache.hadoop.hbase.filter.PrefixFilter;
import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Declares no abstract methods; a subclass supplies the three protected handles before any
 * operation runs.
 */
public abstract class MessageQueue {

        /**
         * Source of a fresh table handle for each operation; each method that opens a handle
         * closes it before returning.
         */
        protected HConnection connection = null;
        /**
         * Used only by getMessagesMutual and by getMessages when it gets a lock path, for the lock
         * and the shared resume values.
         */
        protected DSyncService dsync = null;
        /**
         * Used only by getQueueSize.
         */
        protected AggregationClient aggClient = null;

        /**
         * The qualifier for every cell this class reads or writes, whatever the family;
         * reassigning it changes the column used by all later calls on this instance.
         */
        public byte[] columnName = Bytes.toBytes("v");

        /**
         * Builds one Put for the row key with a cell per pair: the pair's first element is the
         * family and the second the value, all under columnName. The whole Put goes to the table
         * in one call.
         */
        public void put(MessageType type, byte[] key, List<Pair<byte[], byte[]>> kvs, long timestamp) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Put put = new Put(key);
                        for (Pair<byte[], byte[]> kv : kvs) {
                                // A positive timestamp fixes the cell version, so writing the same
                                // key, family and timestamp again overwrites that version; zero or
                                // negative leaves the version to the server clock.
                                if (timestamp > 0) {
                                        put.add(kv.first(), columnName, timestamp, kv.second());
                                } else {
                                        put.add(kv.first(), columnName, kv.second());
                                }
                        }
                        table.put(put);
                } finally {
                        table.close();
                }
        }

        /**
         * Same write as put, but opening the table, the put and the close each get up to retryNum
         * attempts, with a sleep of 100 ms times the attempt number after each failure. retryNum
         * must be at least 1 for any attempt to run.
         */
        public void putWithRetries(MessageType type, byte[] key, List<Pair<byte[], byte[]>> kvs, long timestamp, int retryNum) throws IOException {

                int num = 0;
                HTableInterface table = null;
                IOException throwE = null;
                // num++ compares before it increments: with retryNum 3, attempts run with num 1, 2
                // and 3 and sleep 100, 200 and 300 ms after failures; after a third failure the
                // test fails and leaves num at 4, which the check below catches. A success breaks
                // out with num at most 3.
                while (num++ < retryNum) {
                        try {
                                table = connection.getTable(type.getName());
                        } catch (IOException e) {
                                throwE = e;
                                try {
                                        Thread.sleep(100 * num);
                                } catch (InterruptedException e1) {
                                        // Restores the interrupt flag instead of giving up; later
                                        // sleeps in the same loop then throw at once, so the
                                        // remaining attempts run without delay.
                                        Thread.currentThread().interrupt();
                                }
                                continue;
                        }
                        break;
                }
                // num can exceed retryNum only when every attempt failed; throwE then holds the
                // last failure.
                if (num > retryNum) {
                        throw throwE;
                }
                try {

                        Put put = new Put(key);
                        for (Pair<byte[], byte[]> kv : kvs) {
                                if (timestamp > 0) {
                                        put.add(kv.first(), columnName, timestamp, kv.second());
                                } else {
                                        put.add(kv.first(), columnName, kv.second());
                                }
                        }

                        // Counters are reset so the put gets its own full set of attempts, however
                        // many the open used.
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        table.put(put);
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                } finally {
                        // The close is retried in the finally block too; an exception thrown from
                        // here replaces any exception already leaving the try block.
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        table.close();
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                }

        }

        /**
         * Writes value as the single cell of the type's first family, with a server-assigned
         * timestamp.
         */
        public void put(MessageType type, byte[] key, byte[] value) throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[0].first(), value));
                this.put(type, key, kvs, -1);
        }

        /**
         * Each pair becomes its own row, key first and value second, all in the first family and
         * sent as one batch through a single table handle.
         */
        public void put(MessageType type, List<Pair<byte[], byte[]>> kvs) throws IOException {
                byte[] family = type.getFamilys()[0].first();
                List<Put> puts = new ArrayList<Put>(kvs.size());
                for (Pair<byte[], byte[]> kv : kvs) {
                        byte[] key = kv.first();
                        byte[] value = kv.second();
                        Put put = new Put(key);
                        put.add(family, columnName, value);
                        puts.add(put);
                }
                HTableInterface table = connection.getTable(type.getName());
                try {
                        table.put(puts);
                } finally {
                        table.close();
                }
        }

        /**
         * Single-cell form of the retrying put: first family, server timestamp.
         */
        public void putWithRetries(MessageType type, byte[] key, byte[] value, int retryNum) throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[0].first(), value));
                this.putWithRetries(type, key, kvs, -1, retryNum);
        }

        /**
         * Returns the stored versions of fyName:v, up to 1000 and never more than the family
         * keeps, as pairs of timestamp and value decoded as UTF-8, in the order the Result holds
         * them, which HBase sorts newest first. A missing row or cell gives an empty list.
         */
        public List<Pair<Long, String>> get(MessageType type, byte[] key, byte[] fyName, long timestamp) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Get get = new Get(key);
                        get.addColumn(fyName, columnName);
                        get.setMaxVersions(1000);
                        // A positive timestamp narrows the read to the single version with exactly
                        // that timestamp.
                        if (timestamp > 0) {
                                get.setTimeStamp(timestamp);
                        }
                        List<Pair<Long, String>> values = new ArrayList<Pair<Long, String>>();
                        Result rs = table.get(get);
                        CellScanner cs = rs.cellScanner();
                        while (cs.advance()) {
                                Cell cell = cs.current();
                                values.add(new Pair<Long, String>(cell.getTimestamp(), Bytes.toString(cell.getValueArray(), cell
                                                .getValueOffset(), cell.getValueLength())));
                        }
                        return values;
                } finally {
                        table.close();
                }
        }

        /**
         * Reads only the newest version of fyName:v and pairs its timestamp with its raw bytes;
         * returns null when the row has no such cell.
         */
        public Pair<Long, byte[]> get(MessageType type, byte[] key, byte[] fyName) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Get get = new Get(key);
                        get.addColumn(fyName, columnName);
                        Result rs = table.get(get);
                        // The Get asks for one version by default, so the value here and the cell
                        // found by the scanner below are the same newest cell.
                        byte[] value = rs.getValue(fyName, columnName);
                        CellScanner cs = rs.cellScanner();
                        if (!cs.advance()) {
                                return null;
                        } else {
                                return new Pair<Long, byte[]>(cs.current().getTimestamp(), value);
                        }
                } finally {
                        table.close();
                }
        }

        /**
         * Atomically adds value on the server to the 8-byte counter in the first family; a
         * negative value decrements it, and an absent cell counts from zero.
         */
        public void addValue(MessageType type, byte[] key, long value) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        table.incrementColumnValue(key, type.getFamilys()[0].first(), columnName, value);
                } finally {
                        table.close();
                }
        }

        /**
         * All versions of the first family's cell, with no timestamp restriction.
         */
        public List<Pair<Long, String>> get(MessageType type, byte[] key) throws IOException {
                return this.get(type, key, type.getFamilys()[0].first(), -1);
        }

        /**
         * Reads the newest value of the second family's cell, retrying the table open, the get and
         * the close like putWithRetries; returns null when the cell is absent. The type needs at
         * least two families.
         */
        public byte[] getDetail(MessageType type, byte[] key, int retryNum) throws IOException {
                byte[] fyName = type.getFamilys()[1].first();

                int num = 0;
                HTableInterface table = null;
                IOException throwE = null;
                while (num++ < retryNum) {
                        try {
                                table = connection.getTable(type.getName());
                        } catch (IOException e) {
                                throwE = e;
                                try {
                                        Thread.sleep(100 * num);
                                } catch (InterruptedException e1) {
                                        Thread.currentThread().interrupt();
                                }
                                continue;
                        }
                        break;
                }
                if (num > retryNum) {
                        throw throwE;
                }
                try {
                        byte[] value = null;
                        Get get = new Get(key);
                        get.addColumn(fyName, columnName);

                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        // A failed attempt leaves value as it was and a later
                                        // success overwrites it, so the result comes from one
                                        // completed read.
                                        Result rs = table.get(get);
                                        value = rs.getValue(fyName, columnName);
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                        return value;
                } finally {
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        table.close();
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                }
        }

        /**
         * The arguments pick the delete's scope. With fyName null and a positive timestamp, every
         * cell of the row up to that timestamp goes; with fyName and a positive timestamp, only
         * the fyName:v version at exactly that timestamp; with fyName alone, only the newest
         * version of fyName:v. With neither, the Delete names no column and removes the whole row.
         */
        public void delete(MessageType type, byte[] key, byte[] fyName, long timestamp) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Delete delete = new Delete(key);
                        if (fyName == null && timestamp > 0) {
                                delete.setTimestamp(timestamp);
                        } else if (fyName != null && timestamp > 0) {
                                delete.deleteColumn(fyName, columnName, timestamp);
                        } else if (fyName != null) {
                                delete.deleteColumn(fyName, columnName);
                        }

                        table.delete(delete);
                } finally {
                        table.close();
                }

        }

        /**
         * Removes the whole row, all families and versions.
         */
        public void delete(MessageType type, byte[] key) throws IOException {
                this.delete(type, key, null, -1);
        }

        /**
         * Builds one Put from kvs and passes it to HBase's atomic checkAndPut: the put is applied
         * only if the row's current fyName1:v equals value1, and the result says whether it was. A
         * null value1 makes the check pass only when that cell is absent. Of several callers
         * expecting the same old value, at most one gets true.
         */
        public boolean checkAndPut(MessageType type, byte[] key, byte[] fyName1, byte[] value1, List<Pair<byte[], byte[]>> kvs,
                        long timestamp) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Put put = new Put(key);

                        if (timestamp > 0) {
                                for (Pair<byte[], byte[]> kv : kvs) {
                                        put.add(kv.first(), columnName, timestamp, kv.second());
                                }
                        } else {
                                for (Pair<byte[], byte[]> kv : kvs) {
                                        put.add(kv.first(), columnName, kv.second());
                                }
                        }

                        return table.checkAndPut(key, fyName1, columnName, value1, put);
                } finally {
                        table.close();
                }
        }

        /**
         * Retrying form of checkAndPut, with the same attempt and sleep rules as putWithRetries
         * for the open, the check-and-put and the close.
         */
        public boolean checkAndPutWithRetries(MessageType type, byte[] key, byte[] fyName1, byte[] value1,
                        List<Pair<byte[], byte[]>> kvs, long timestamp, int retryNum) throws IOException {

                int num = 0;
                HTableInterface table = null;
                IOException throwE = null;
                while (num++ < retryNum) {
                        try {
                                table = connection.getTable(type.getName());
                        } catch (IOException e) {
                                throwE = e;
                                try {
                                        Thread.sleep(100 * num);
                                } catch (InterruptedException e1) {
                                        Thread.currentThread().interrupt();
                                }
                                continue;
                        }
                        break;
                }
                if (num > retryNum) {
                        throw throwE;
                }
                try {
                        // Holds the outcome of the successful attempt; a failed attempt leaves it
                        // unchanged.
                        boolean checkAndPut = false;
                        Put put = new Put(key);

                        if (timestamp > 0) {
                                for (Pair<byte[], byte[]> kv : kvs) {
                                        put.add(kv.first(), columnName, timestamp, kv.second());
                                }
                        } else {
                                for (Pair<byte[], byte[]> kv : kvs) {
                                        put.add(kv.first(), columnName, kv.second());
                                }
                        }

                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        checkAndPut = table.checkAndPut(key, fyName1, columnName, value1, put);
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                        return checkAndPut;
                } finally {
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        table.close();
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                }
        }

        /**
         * Checks fyName1:v against value1 and, on a match, writes value2 into that same cell.
         */
        public boolean checkAndPut(MessageType type, byte[] key, byte[] fyName1, byte[] value1, byte[] value2, long timestamp)
                        throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(fyName1, value2));
                return this.checkAndPut(type, key, fyName1, value1, kvs, timestamp);
        }

        /**
         * Compare-and-swap on the first family's cell: value1 is expected, value2 is written with
         * a server timestamp.
         */
        public boolean checkAndPut(MessageType type, byte[] key, byte[] value1, byte[] value2) throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[0].first(), value2));
                return this.checkAndPut(type, key, type.getFamilys()[0].first(), value1, kvs, -1);
        }

        /**
         * Retrying compare-and-swap on the first family's cell with a server timestamp.
         */
        public boolean checkAndPutWithRetries(MessageType type, byte[] key, byte[] value1, byte[] value2, int retryNum)
                        throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[0].first(), value2));
                return this.checkAndPutWithRetries(type, key, type.getFamilys()[0].first(), value1, kvs, -1, retryNum);
        }

        /**
         * Same as the previous overload with an explicit version timestamp; here retryNum comes
         * before timestamp, the reverse of the seven-argument form.
         */
        public boolean checkAndPutWithRetries(MessageType type, byte[] key, byte[] value1, byte[] value2, int retryNum,
                        long timestamp) throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(1);
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[0].first(), value2));
                return this.checkAndPutWithRetries(type, key, type.getFamilys()[0].first(), value1, kvs, timestamp, retryNum);
        }

        /**
         * On a match writes value2 to fyName1:v and value3 to the third family's cell in one
         * atomic put, so both change together or neither does. The type needs at least three
         * families.
         */
        public boolean checkAndPut(MessageType type, byte[] key, byte[] fyName1, byte[] value1, byte[] value2, long timestamp,
                        byte[] value3) throws IOException {
                List<Pair<byte[], byte[]>> kvs = new ArrayList<Pair<byte[], byte[]>>(2);
                kvs.add(new Pair<byte[], byte[]>(fyName1, value2));
                kvs.add(new Pair<byte[], byte[]>(type.getFamilys()[2].first(), value3));
                return this.checkAndPut(type, key, fyName1, value1, kvs, timestamp);
        }

        /**
         * Deletes the row only if fyName:v currently equals oldValue. With a positive timestamp
         * the delete covers only cells up to that timestamp, so cells written later survive;
         * otherwise the whole row goes.
         */
        public boolean checkAndDelete(MessageType type, byte[] key, byte[] fyName, byte[] oldValue, long timestamp)
                        throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {
                        Delete delete = new Delete(key);
                        if (timestamp > 0) {
                                delete.setTimestamp(timestamp);
                        }
                        return table.checkAndDelete(key, fyName, columnName, oldValue, delete);
                } finally {
                        table.close();
                }

        }

        /**
         * Retrying form of checkAndDelete, with the same attempt and sleep rules as putWithRetries
         * for the open, the call and the close.
         */
        public boolean checkAndDeleteWithRetries(MessageType type, byte[] key, byte[] fyName, byte[] oldValue, long timestamp,
                        int retryNum) throws IOException {
                int num = 0;
                HTableInterface table = null;
                IOException throwE = null;
                while (num++ < retryNum) {
                        try {
                                table = connection.getTable(type.getName());
                        } catch (IOException e) {
                                throwE = e;
                                try {
                                        Thread.sleep(100 * num);
                                } catch (InterruptedException e1) {
                                        Thread.currentThread().interrupt();
                                }
                                continue;
                        }
                        break;
                }
                if (num > retryNum) {
                        throw throwE;
                }

                try {
                        Delete delete = new Delete(key);
                        if (timestamp > 0) {
                                delete.setTimestamp(timestamp);
                        }
                        boolean checkAndDelete = false;
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        checkAndDelete = table.checkAndDelete(key, fyName, columnName, oldValue, delete);
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                        return checkAndDelete;

                } finally {
                        num = 0;
                        throwE = null;
                        while (num++ < retryNum) {
                                try {
                                        table.close();
                                } catch (IOException e) {
                                        throwE = e;
                                        try {
                                                Thread.sleep(100 * num);
                                        } catch (InterruptedException e1) {
                                                Thread.currentThread().interrupt();
                                        }
                                        continue;
                                }
                                break;
                        }
                        if (num > retryNum) {
                                throw throwE;
                        }
                }
        }

        /**
         * Whole-row delete guarded by the first family's current value; passing 0 as timestamp
         * selects the unrestricted delete.
         */
        public boolean checkAndDelete(MessageType type, byte[] key, byte[] oldValue) throws IOException {
                return checkAndDelete(type, key, type.getFamilys()[0].first(), oldValue, 0);
        }

        /**
         * Retrying whole-row delete guarded by the first family's current value.
         */
        public boolean checkAndDeleteWithRetries(MessageType type, byte[] key, byte[] oldValue, int retryTimes)
                        throws IOException {
                return checkAndDeleteWithRetries(type, key, type.getFamilys()[0].first(), oldValue, 0, retryTimes);
        }

        /**
         * Row keys already fetched but not yet handed out, per cache key: the table name, then
         * ":prefix" and ":value" when those are given. Static, so every instance in the JVM shares
         * it, and getMessages changes the lists in place.
         */
        static Map<String, List<byte[]>> cache = new HashMap<String, List<byte[]>>();
        /**
         * Per cache key, the row where the next local scan starts, just past the last row fetched;
         * null means the start of the range.
         */
        static Map<String, byte[]> lastKey = new HashMap<String, byte[]>();

        /**
         * this method is for the case where multiple clients are taking from
         * the same table
         */
        public List<byte[]> getMessagesMutual(MessageType type, byte[] prefix, byte[] fyName, byte[] value, int count,
                        long startTime, long endTime, boolean cacheEnabled) throws IOException {

                // There is one lock per table name, so all clients of a table take turns. Beside
                // it, getMessages keeps a shared resume value per table, prefix and value.
                String lockPath = OstorZKNode.getMQLockPath("RemoteMQ") + "/" + type.getName();
                try {
                        // The same lock path is also the base name of the shared resume values
                        // that getMessages derives per cache key.
                        DLock dlock = dsync.createLock(lockPath, "");
                        dlock.lock();
                        // Unlocking in finally releases the lock even when getMessages throws, so
                        // other clients of the table are not left waiting.
                        try {
                                return getMessages(type, prefix, fyName, value, count, startTime, endTime, cacheEnabled, lockPath);
                        } finally {
                                dlock.unlock();
                        }
                } catch (InterruptedException e) {
                        // An interrupt while waiting for the lock or inside getMessages gives null
                        // rather than a list, so callers must handle null apart from an empty
                        // result.
                        return null;
                }
        }

        /**
         * Hands out up to count row keys, limited by the optional prefix, rows whose fyName:v
         * equals value, and the time range. With cacheEnabled, keys come first from the cache
         * list, then from one scan of up to 1000 rows starting at the resume point; fetched keys
         * beyond count stay cached for later calls. Without it, every call scans from the start of
         * the range, so rows come back on later calls until they are deleted.
         */
        public List<byte[]> getMessages(MessageType type, byte[] prefix, byte[] fyName, byte[] value, int count,
                        long startTime, long endTime, boolean cacheEnabled, String lockPath) throws IOException, InterruptedException {

                byte[] startRow = null;
                String key = type.getName();
                List<byte[]> subList = new ArrayList<byte[]>();
                List<byte[]> values = new ArrayList<byte[]>();
                DValue dvalue = null;

                if (cacheEnabled) {
                        // Prefix and value are decoded as strings into the cache key, so each
                        // combination of table and filters has its own list and resume point.
                        key += (prefix == null ? "" : ":" + Bytes.toString(prefix));
                        key += (value == null ? "" : ":" + Bytes.toString(value));
                        values = cache.get(key);
                        if (values != null) {
                                // Takes from the front to keep scan order; e.g. count 10 with 4
                                // cached gives num 4, no early return, and count drops to 6 for
                                // the scan below.
                                int num = Math.min(count, values.size());
                                for (int i = 0; i < num; i++) {
                                        subList.add(values.remove(0));
                                }
                                // Enough cached keys: no table access and no change to the resume
                                // point.
                                if (num == count) {
                                        return subList;
                                }
                                count = count - num;
                        } else {
                                // The first call for a key registers an empty list; the scan below
                                // fills this same list object, so leftovers stay reachable through
                                // cache.
                                values = new ArrayList<byte[]>();
                                cache.put(key, values);
                        }
                        // 解决分布式场景下，并发get消息的问题
                        startRow = lastKey.get(key);
                        // Under the distributed lock the shared value of this cache key overrides
                        // the local lastKey, so every process resumes from the same row.
                        if (lockPath != null) {
                                // One shared value per cache key, named by the lock path, a dash
                                // and the hex form of the cache key's bytes.
                                dvalue = dsync.getDValue(lockPath + "-" + Bytes.toHex(Bytes.toBytes(key)), false);
                                startRow = dvalue.get();
                        }
                }

                HTableInterface table = connection.getTable(type.getName());
                try {
                        Scan scan = new Scan();
                        // Rows per round trip, equal to the 1000 rows read from the scanner below.
                        scan.setCaching(1000);
                        // Restricting the scan to fyName:v means rows without that cell are never
                        // returned.
                        scan.addColumn(fyName, columnName);

                        // KeyOnlyFilter(true) replaces each value with its length, so only row
                        // keys travel back; callers get keys, not message bodies.
                        KeyOnlyFilter keyF = new KeyOnlyFilter(true);
                        FilterList filter = new FilterList(FilterList.Operator.MUST_PASS_ALL);
                        filter.addFilter(keyF);

                        // With value given, only rows whose fyName:v equals it byte for byte pass.
                        if (value != null) {
                                SingleColumnValueFilter valueF = new SingleColumnValueFilter(fyName, columnName,
                                                CompareFilter.CompareOp.EQUAL, new BinaryComparator(value));
                                filter.addFilter(valueF);
                        }
                        scan.setFilter(filter);

                        // The time range applies only when both bounds are set; the end is
                        // exclusive, so a cell stamped exactly endTime is left out.
                        if (startTime >= 0 && endTime > 0) {
                                scan.setTimeRange(startTime, endTime);
                        }

                        byte[] stopRow = null;
                        if (prefix != null) {

                                // A resume point below the prefix, or none, is raised to the
                                // prefix; e.g. prefix "q1" with no lastKey starts at "q1", while a
                                // lastKey of "q1-7" is kept.
                                if ((startRow == null) || (Bytes.compareTo(startRow, prefix) < 0)) {
                                        startRow = prefix;
                                }
                                // Appending the highest char ends the range past every key
                                // starting with the prefix; the PrefixFilter also drops any row in
                                // range that does not start with it.
                                stopRow = Bytes.toBytes(Bytes.toString(prefix) + Character.MAX_VALUE);
                                PrefixFilter preFilter = new PrefixFilter(prefix);
                                filter.addFilter(preFilter);
                        }

                        if (startRow != null) {
                                scan.setStartRow(startRow);
                        }

                        if (stopRow != null) {
                                scan
                                                .setStopRow(stopRow);
                        }

                        ResultScanner scanner = table.getScanner(scan);
                        Result[] results;
                        try {
                                // Only one batch of up to 1000 rows is read, and the scanner is
                                // closed at once; the resume point set below lets the next call go
                                // on from there.
                                results = scanner.next(1000);
                        } finally {
                                scanner.close();
                        }

                        // Appends to values, which with caching is the cached list itself; if the
                        // cache could not fill count it was drained above, so the list now holds
                        // only this scan's keys.
                        for (Result rs : results) {
                                values.add(rs.getRow());
                        }

                        if (cacheEnabled) {
                                byte[] nextKey = Bytes.toBytes("");
                                if (results == null || results.length == 0) {
                                        // Nothing found past the resume point: clearing lastKey
                                        // makes the next local scan restart at the start of the
                                        // table or prefix, picking up rows written since.
                                        lastKey.put(key, null);
                                } else {
                                        // next scan starts just after the last returned row
                                        byte[] lk = results[results.length - 1].getRow();
                                        // Appending a zero byte gives the smallest key that sorts
                                        // after the last row, e.g. "abc" becomes "abc" plus 0x00,
                                        // so the next scan starts strictly past it without
                                        // skipping longer keys that begin with "abc".
                                        byte[] tmpLastKey = new byte[lk.length + 1];
                                        System.arraycopy(lk, 0, tmpLastKey, 0, lk.length);
                                        tmpLastKey[tmpLastKey.length - 1] = (byte) 0;
                                        lastKey.put(key, tmpLastKey);
                                        nextKey = tmpLastKey;
                                }
                                if (lockPath != null) {
                                        // Publishing the resume point lets the next process to
                                        // hold the lock skip the rows this process has just
                                        // cached; those rows are then handed out only from this
                                        // process's cache.
                                        dvalue.set(nextKey);
                                }
                        }

                } finally {
                        table.close();
                }

                // Hands out at most count fetched keys; with caching the rest remain in the cached
                // list, e.g. 1000 fetched and count 6 leaves 994 cached.
                count = Math.min(count, values.size());
                for (int i = 0; i < count; i++) {
                        subList.add(values.remove(0));
                }
                return subList;
        }

        /**
         * Unlocked form on the first family: with cacheEnabled the resume point lives only in this
         * JVM's lastKey.
         */
        public List<byte[]> getMessages(MessageType type, byte[] prefix, byte[] value, int count, long startTime, long endTime,
                        boolean cacheEnabled) throws IOException, InterruptedException {
                return getMessages(type, prefix, type.getFamilys()[0].first(), value, count, startTime, endTime, cacheEnabled,
                                null);
        }

        /**
         * Reads the first 1000 rows of the first family from the start of the table, within the
         * time range when both bounds are set, as pairs of row key and value strings. No filter,
         * cache or resume point is involved.
         */
        public List<Pair<String, String>> getMessages(MessageType type, int count, long startTime, long endTime)
                        throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {

                        Scan scan = new Scan();
                        scan.setCaching(1000);
                        scan.addColumn(type.getFamilys()[0].first(), columnName);

                        if (startTime >= 0 && endTime > 0) {
                                scan.setTimeRange(startTime, endTime);
                        }
                        ResultScanner scanner = table.getScanner(scan);
                        Result[] results;
                        try {
                                results = scanner.next(1000);
                        } finally {
                                scanner.close();
                        }
                        List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
                        for (Result rs : results) {
                                list.add(new Pair<String, String>(Bytes.toString(rs.getRow()), Bytes.toString(rs
                                                .getValue(type.getFamilys()[0].first(), columnName))));
                        }

                        return list;
                } finally {
                        table.close();
                }
        }

        /**
         * Returns one page of rows of the first family as pairs of row key and value strings,
         * reading from the start of the table each time.
         */
        public List<Pair<String, String>> getMessages(MessageType type, int startindex, int count, long startTime, long endTime,
                        AtomicBoolean isTruncated) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {

                        Scan scan = new Scan();
                        scan.setCaching(1000);
                        scan.addColumn(type.getFamilys()[0].first(), columnName);

                        if (startTime >= 0 && endTime > 0) {
                                scan.setTimeRange(startTime, endTime);
                        }

                        ResultScanner scanner = table.getScanner(scan);
                        try {
                                List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
                                // A negative start index is treated as 0.
                                if (startindex < 0) {
                                        startindex = 0;
                                }
                                // Skips startindex rows by reading and discarding them, e.g.
                                // startindex 20 and count 10 returns rows 21 to 30; skipped rows
                                // are still fetched, so cost grows with the index.
                                Result[] results = scanner.next(startindex);
                                results = scanner.next(count);
                                for (Result rs : results) {
                                        list.add(new Pair<String, String>(Bytes.toString(rs.getRow()), Bytes.toString(rs
                                                        .getValue(type.getFamilys()[0].first(), columnName))));
                                }
                                // Probes for rows past the page, and any row found sets
                                // isTruncated. The flag is only ever set, never cleared, so it
                                // keeps the caller's value when the page reaches the end.
                                results = scanner.next(100);
                                if (results.length > 0) {
                                        isTruncated.set(true);
                                }

                                return list;
                        } finally {
                                scanner.close();
                        }
                } finally {
                        table.close();
                }
        }

        /**
         * Counts rows through aggClient with a scan limited to the first family's cell, so rows
         * lacking that cell are not counted. The declared Throwable makes callers catch broadly.
         */
        public long getQueueSize(MessageType type) throws Throwable {
                Scan scan = new Scan();
                scan.addColumn(type.getFamilys()[0].first(), columnName);
                return aggClient.rowCount(TableName.valueOf(type.getName()), new LongColumnInterpreter(), scan);

        }

        /**
         * Deletes every row of the table, or only rows whose key starts with prefix, in batches of
         * up to 1000 keys read by a key-only scan, and returns when the scanner has no more rows.
         * Each Delete removes a whole row, all families and versions.
         */
        public void clear(MessageType type, String prefix) throws IOException {
                HTableInterface table = connection.getTable(type.getName());
                try {

                        Scan scan = new Scan();
                        scan.setCaching(1000);

                        KeyOnlyFilter keyF = new KeyOnlyFilter(true);
                        FilterList filter = new FilterList(FilterList.Operator.MUST_PASS_ALL);
                        filter.addFilter(keyF);
                        scan.setFilter(filter);

                        if (prefix != null) {
                                scan.setStartRow(Bytes.toBytes(prefix));
                                // Start at the prefix and stop past every key that begins with it,
                                // as getMessages does.
                                scan.setStopRow(Bytes.toBytes(prefix + Character.MAX_VALUE));
                        }

                        ResultScanner scanner = table.getScanner(scan);
                        Result[] results;
                        try {
                                while (true) {
                                        results = scanner.next(1000);
                                        if (results == null || results.length == 0) {
                                                return;
                                        }
                                        List<Delete> deletes = new ArrayList<Delete>();
                                        for (Result rs : results) {
                                                deletes.add(new Delete(rs.getRow()));
                                        }
                                        // Each batch is deleted before the next batch is read from
                                        // the same open scanner.
                                        table.delete(deletes);
                                }
                        } finally {
                                scanner.close();
                        }
                } finally {
                        table.close();
                }
        }

        /**
         * Status codes 1, 2, 4 and 8, one distinct bit each. The constructor builds each
         * constant's 4-byte big-endian form once, so it can be written to or compared with cell
         * bytes directly.
         */
        public static enum Status {
                UNHANDLED(1), HANDLING(2), HANDLED(4), INCURABLE(8);
                private Status(int value) {
                        this.intValue = value;
                        btyesValue = Bytes.toBytes(value);
                }

                public int intValue() {
                        return intValue;
                }

                /**
                 * Returns the same array on every call; changing its contents would change the
                 * constant for every user.
                 */
                public byte[] bytesValue() {
                        return btyesValue;
                }

                private int intValue;
                private byte[] btyesValue;

        }

        /**
         * Describes one queue table: its name and its column families in order, each paired with
         * the maximum versions kept. Position matters: most operations use the first family,
         * getDetail reads the second, and the seven-argument checkAndPut writes the third.
         */
        public static class MessageType {

                /**
                 * Stores the varargs array itself, not a copy.
                 */
                public MessageType(String name, @SuppressWarnings("unchecked") Pair<byte[], Integer>... fys) {
                        this.name = name;
                        this.fys = fys;
                }

                public String getName() {
                        return name;
                }

                /**
                 * Returns the internal array; callers index into it directly.
                 */
                public Pair<byte[], Integer>[] getFamilys() {
                        return fys;
                }

                /**
                 * Creates the table with every family from fys, LZO compression, no kept deleted
                 * cells and the AggregateImplementation coprocessor, which getQueueSize's row
                 * count is paired with.
                 */
                public void createTable(HBaseAdmin globalHbaseAdmin) throws IOException {
                        HTableDescriptor desc = new HTableDescriptor(TableName.valueOf(name));
                        desc.addCoprocessor("org.apache.hadoop.hbase.coprocessor.AggregateImplementation");
                        desc.setCompactionEnabled(true);
                        for (Pair<byte[], Integer> fy : fys) {
                                HColumnDescriptor fyDesc = new HColumnDescriptor(fy.first());
                                fyDesc.setCompressionType(Compression.Algorithm.LZO);
                                fyDesc.setKeepDeletedCells(false);
                                // The pair's second element is the family's version limit; get
                                // reads up to 1000 versions but never more than this keeps.
                                fyDesc.setMaxVersions(fy.second());
                                desc.addFamily(fyDesc);
                        }
                        try {
                                // An existing table is left as it is, so changed families or
                                // version limits are not applied to it.
                                globalHbaseAdmin.createTable(desc);
                        } catch (TableExistsException e) {
                                // table already exists, nothing to do
                        }
                }

                /**
                 * Opens its own admin from conf and closes it in finally; a missing table returns
                 * without error. HBase deletes only disabled tables, hence the disable first.
                 */
                public void dropTable(Configuration conf) throws IOException {
                        HBaseAdmin hbaseAdmin = null;
                        try {
                                hbaseAdmin = new HBaseAdmin(conf);
                                if (!hbaseAdmin.tableExists(name)) {
                                        return;
                                }
                                hbaseAdmin.disableTable(name);
                                hbaseAdmin.deleteTable(name);
                        } finally {
                                if (hbaseAdmin != null) {
                                        hbaseAdmin.close();
                                }
                        }
                }

                /**
                 * Set only by the constructor, as are the families below.
                 */
                String name = null;
                @SuppressWarnings("unchecked")
                Pair<byte[], Integer>[] fys = null;

                /** createTable through an admin of the cluster that conf names. */
                public void createTable(Configuration conf) throws IOException {
                        // The admin is closed on leaving the block, whether the shared createTable
                        // finished or threw.
                        try (HBaseAdmin admin = new HBaseAdmin(conf)) {
                                createTable(admin);
                        }
                }
        }

}
