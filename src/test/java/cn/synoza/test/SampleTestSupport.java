package cn.synoza.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * The samples run as a person runs them: bin/oos with JAVA_OPTS naming conf/hosts (the OOS host
 * names on this machine) and the stand-in's TLS trust store; a sample method main does not call
 * runs the same way through SampleCall.
 */
public abstract class SampleTestSupport {
    static final String HOME = System.getProperty("oos.home");
    static final String[] JAVA_OPTS = {"-Djdk.net.hosts.file=" + HOME + "/conf/hosts",
            "-Djavax.net.ssl.trustStore=" + HOME + "/data/oos-api-trust.p12", "-Djavax.net.ssl.trustStorePassword=changeit"};

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** bin/oos 256m class, in dir. */
    Process start(String sample) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(HOME + "/bin/oos", "256m", sample);
        builder.environment().put("JAVA_OPTS", String.join(" ", JAVA_OPTS));
        return builder.directory(dir.getRoot()).redirectErrorStream(true).start();
    }

    /** SampleCall factory method..., in dir: each sample method called with the factory's client. */
    Process call(String factory, String... methods) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Dlog4j.configurationFile=" + HOME + "/conf/log4j2.xml", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(JAVA_OPTS));
        command.add(SampleCall.class.getName());
        command.add(factory);
        command.addAll(Arrays.asList(methods));
        return new ProcessBuilder(command).directory(dir.getRoot()).redirectErrorStream(true).start();
    }

    static String output(Process p) throws Exception {
        String out = IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8);
        p.waitFor(2, TimeUnit.MINUTES);
        return out;
    }

    /** The local S3 server the OOS S3 API hands on to, with its own keys. */
    static AmazonS3 localS3() {
        return AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-access-key", "local-secret-key")))
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:8089", "us-east-1"))
                .withPathStyleAccessEnabled(true).build();
    }

    static void createBucket(String name) {
        AmazonS3 s3 = localS3();
        if (!s3.doesBucketExistV2(name))
            s3.createBucket(name);
    }

    File file(String name) {
        return new File(dir.getRoot(), name);
    }
}
