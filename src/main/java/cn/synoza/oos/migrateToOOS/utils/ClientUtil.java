/*
 * Static factories that build one storage SDK client each, for OOS, AWS S3, Aliyun OSS, Tencent
 * COS and Huawei OBS. Each client is built from an access key, a secret key and an endpoint or
 * region, plus a connection cap. Every factory sets the connection and socket timeouts to 150000.
 * Each call creates a new client, and nothing is cached here.
 */
package cn.synoza.oos.migrateToOOS.utils;

import com.aliyun.oss.ClientBuilderConfiguration;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.ctamz.ClientConfiguration;
import com.ctamz.Protocol;
import com.ctamz.auth.PropertiesCredentials;
import com.ctamz.services.s3.AmazonS3;
import com.ctamz.services.s3.AmazonS3Client;
import com.obs.services.ObsClient;
import com.obs.services.ObsConfiguration;
import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.region.Region;

public class ClientUtil {
    /**
     * Builds the OOS-style client over HTTP and sets the endpoint after construction.
     */
    public static AmazonS3 initOOSClient(String ak, String sk, String endpoint, int maxConnections) {

        ClientConfiguration cc = new ClientConfiguration();
        cc.setSocketTimeout(150000);
        cc.setConnectionTimeout(150000);
        cc.setMaxConnections(maxConnections);
        cc.setProtocol(Protocol.HTTP);
        AmazonS3 oosClient = new AmazonS3Client(new PropertiesCredentials(ak, sk), cc);
        oosClient.setEndpoint(endpoint);

        return oosClient;
    }

    /**
     * The return type is fully qualified because the imported AmazonS3 name refers to the OOS
     * client type. The region is passed with the endpoint in the endpoint configuration.
     */
    public static com.amazonaws.services.s3.AmazonS3 initS3Client(String ak, String sk, String endpoint, String region,
                                                                  int maxConnections) {

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(ak, sk);
        com.amazonaws.ClientConfiguration clientConfig = new com.amazonaws.ClientConfiguration();
        clientConfig.setConnectionTimeout(150000);
        clientConfig.setSocketTimeout(150000);
        clientConfig.setMaxConnections(maxConnections);
        return AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region))
                .withClientConfiguration(clientConfig)
                .build();
    }

    /**
     * The endpoint, keys and configuration go to OSSClientBuilder in one build call.
     */
    public static OSS initOSSClient(String ak, String sk, String endpoint, int maxConnections) {

        ClientBuilderConfiguration conf = new ClientBuilderConfiguration();
        conf.setMaxConnections(maxConnections);
        conf.setSocketTimeout(150000);
        conf.setConnectionTimeout(150000);
        return new OSSClientBuilder().build(endpoint, ak, sk, conf);

    }

    /**
     * Takes a region name instead of an endpoint; the COS client derives its target from the
     * Region.
     */
    public static COSClient initCOSClient(String ak, String sk, String regionName, int maxConnections) {

        COSCredentials cred = new BasicCOSCredentials(ak, sk);
        Region region = new Region(regionName);
        ClientConfig clientConfig = new ClientConfig(region);
        clientConfig.setMaxConnectionsCount(maxConnections);
        clientConfig.setConnectionTimeout(150000);
        clientConfig.setSocketTimeout(150000);
        return new COSClient(cred, clientConfig);
    }

    /**
     * The endpoint is set on ObsConfiguration rather than passed to the client constructor.
     */
    public static ObsClient initOBSClient(String ak, String sk, String endpoint, int maxConnections) {
        ObsConfiguration config = new ObsConfiguration();
        config.setMaxConnections(maxConnections);
        config.setSocketTimeout(150000);
        config.setConnectionTimeout(150000);
        config.setEndPoint(endpoint);
        return new ObsClient(ak, sk, config);
    }
}
