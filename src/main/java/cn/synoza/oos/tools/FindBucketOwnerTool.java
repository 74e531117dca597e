/*
 * Looks up object-storage metadata through the shared MetaClient and prints it to standard output.
 * With -bucket it selects that bucket, prints its serialized basic, versioning and CORS data, then
 * looks up and prints its owner by the bucket's owner id. With -ownerName it selects that owner by
 * name, prints it, then lists and prints every bucket returned for the owner's id. When both
 * options are given the bucket is handled first, and when neither is given only the usage text is
 * printed. On normal completion exec ends the JVM with status 0.
 */
package cn.synoza.oos.tools;

import cn.synoza.common.Program;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.metadata.OwnerMeta;

import common.util.GetOpt;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.hbase.util.Bytes;

public class FindBucketOwnerTool implements Program {
    /**
     * A single static client shared by all lookups, obtained once when the class is initialized.
     */
    static MetaClient client = MetaClient.getInstance();
    /**
     * bin/oos 100m findBucketOwnerTool [-bucket xx] [-ownerName xx]
     */
    @Override
    public String usage() {
        return "bin/oos 100m findBucketOwnerTool [-bucket xx] [-ownerName xx]";
    }
    
    public static void main(String[] args) {
        try {
            new FindBucketOwnerTool().exec(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void exec(String[] args) throws Exception {
        GetOpt opts = new GetOpt("[bucket]:[ownerName]:", args);
        // An absent option yields the null default, so the isEmpty checks below treat missing and
        // empty values alike.
        String bucketName = opts.getOpt("bucket", null);
        String ownerName = opts.getOpt("ownerName", null);

        if (StringUtils.isEmpty(bucketName) && StringUtils.isEmpty(ownerName)) {
            System.out.println(usage());
            // Exiting here stops the process outright rather than returning to the caller.
            System.exit(0);
        }
        if (StringUtils.isNotEmpty(bucketName)) {
            System.out.println("start handle bucket : " + bucketName);
            handleBucket(bucketName);
            System.out.println("end bucket.");
        }
        if (StringUtils.isNotEmpty(ownerName)) {
            System.out.println("start handle owner : " + ownerName);
            handleOwner(ownerName);
            System.out.println("end owner.");
        }
        // Reached only if neither handler threw; an exception propagates instead to main, which
        // prints its stack trace.
        System.exit(0);
    }

    private void handleBucket(String bucketName) throws Exception {
        BucketMeta bucket = new BucketMeta(bucketName);
        // The select fills this same object, and the owner id read afterwards comes from it, so
        // the select must succeed before anything is printed.
        if (!client.bucketSelect(bucket)) {
            System.out.println("there is no bucket : " + bucketName);
            return;
        }
        printBucket(bucket);

        System.out.println(bucket.name+" start bucket owner : ");
        // The owner is looked up by the numeric id stored on the bucket, not by name.
        handleBucketOwner(bucket.getOwnerId());
        System.out.println(bucket.name+" end bucket owner.");

    }

    private void handleBucketOwner(long ownerId) throws Exception {
        OwnerMeta ownerMeta = new OwnerMeta(ownerId);
        if (!client.ownerSelectById(ownerMeta)) {
            System.out.println("there is no owner. id is : " + ownerId);
            return;
        }
        printOwner(ownerMeta);
    }

    private void handleOwner(String ownerName) throws Exception {
        OwnerMeta ownerMeta = new OwnerMeta(ownerName);
        // The owner id used for the bucket listing below is only available after this select has
        // filled the object.
        if (!client.ownerSelect(ownerMeta)) {
            System.out.println("there is no owner. name is : " + ownerName);
            return;
        }
        printOwner(ownerMeta);
        
        System.out.println(ownerName + " start owner's bucket : ");
        List<BucketMeta> bucketMetas = client.bucketList(ownerMeta.getId());
        // printBucket catches its own IOException, so the lambda needs no checked exception and
        // one failing bucket does not stop the rest of the listing.
        bucketMetas.forEach(b -> printBucket(b));
        System.out.println(ownerName + " end owner's bucket.");
    }

    private void printBucket(BucketMeta bucket) {
        try {
            System.out.println("bucket :" + bucket.name + ".");
            // Bytes.toString decodes the serialized bytes as UTF-8 for display.
            System.out.println("bucket basic info is : " + Bytes.toString(bucket.write()));
            System.out.println("bucket versioning is : " + Bytes.toString(bucket.writeVersioning()));
            System.out.println("bucket cors is : " + Bytes.toString(bucket.writeCors()));
            System.out.println("end bucket " + bucket.name + "!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void printOwner(OwnerMeta ownerMeta) {
        try {
            // Only the JSON row form of the owner is printed.
            System.out.println("owner info is : " + Bytes.toString(ownerMeta.getJsonRow()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
}
