package cn.synoza.oos.coprocessor;

import org.apache.hadoop.hbase.client.HConnection;

/**
 * The HBase aggregation client (row counts through AggregateImplementation) for the cluster of an
 * open connection.
 */
public class AggregationClient extends org.apache.hadoop.hbase.client.coprocessor.AggregationClient {
    public AggregationClient(HConnection connection) {
        super(connection.getConfiguration());
    }
}
