package com.hadoop.compression.lzo;

/**
 * Stand-in for the hadoop-lzo codec class that HBase loads for LZO column families (its native
 * library is not served). It hands on to the pure-Java LZO codec of org.anarres.lzo:lzo-hadoop.
 */
public class LzoCodec extends org.anarres.lzo.hadoop.codec.LzoCodec {
}
