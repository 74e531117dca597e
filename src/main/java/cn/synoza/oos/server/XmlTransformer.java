/*
 * Builds the S3-style XML bodies for a bucket list and for each bucket subresource.
 * listAllMyBucketsResult returns a whole document, while every *ToSubresourceXml method appends to
 * a caller-owned XmlWriter, so the caller chooses the enclosing elements and the order of
 * sections. Where the AWS SDK has a model for a section, the method fills that model and lets an
 * SDK factory serialize it. It then parses the bytes and replays the elements into the caller's
 * writer through copy, dropping the xmlns that the SDK puts on its root element.
 */
package cn.synoza.oos.server;

import cn.synoza.oos.metadata.BucketInventoryMeta;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.s3model.InventoryConfiguration;

import com.amazonaws.services.s3.internal.ServiceUtils;
import com.amazonaws.services.s3.internal.XmlWriter;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.amazonaws.services.s3.model.BucketWebsiteConfiguration;
import com.amazonaws.services.s3.model.CanonicalGrantee;
import com.amazonaws.services.s3.model.GroupGrantee;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.Permission;
import com.amazonaws.services.s3.model.inventory.InventoryDestination;
import com.amazonaws.services.s3.model.inventory.InventoryFilter;
import com.amazonaws.services.s3.model.inventory.InventoryPrefixPredicate;
import com.amazonaws.services.s3.model.inventory.InventoryS3BucketDestination;
import com.amazonaws.services.s3.model.inventory.InventorySchedule;
import com.amazonaws.services.s3.model.transform.AclXmlFactory;
import com.amazonaws.services.s3.model.transform.BucketConfigurationXmlFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The S3 XML of a bucket's settings. Each *ToSubresourceXml writes one section into xml, in the
 * form the AWS SDK's model gives it, or nothing when the bucket has no such setting.
 */
public class XmlTransformer {
    /**
     * Put only on the root of whole response documents; sections replayed by copy lose their own
     * namespace.
     */
    private static final String S3_NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    /**
     * One factory instance serializes the website, logging, lifecycle, CORS and inventory
     * sections.
     */
    private static final BucketConfigurationXmlFactory factory = new BucketConfigurationXmlFactory();

    /**
     * Writes Owner, then one Bucket per entry in list order; an empty list gives an empty Buckets
     * element.
     */
    public static String listAllMyBucketsResult(OwnerMeta owner, List<BucketMeta> buckets) {
        XmlWriter xml = new XmlWriter();
        xml.start("ListAllMyBucketsResult", "xmlns", S3_NS);
        xml.start("Owner").start("ID").value(String.valueOf(owner.getId())).end();
        // The second end closes Owner, so Buckets becomes its sibling rather than its child.
        xml.start("DisplayName").value(owner.getName()).end().end();
        xml.start("Buckets");
        for (BucketMeta bucket : buckets) {
            xml.start("Bucket").start("Name").value(bucket.getName()).end();
            // createDate is read as epoch milliseconds and formatted as ISO 8601; the last end
            // closes Bucket.
            xml.start("CreationDate").value(ServiceUtils.formatIso8601Date(new Date(bucket.createDate))).end().end();
        }
        // Closes Buckets and then the root element.
        xml.end().end();
        // The XML declaration is put in front of the writer's text.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml;
    }

    /** The owner has full control; a public-read bucket lets everyone read, a public-read-write one also write. */
    public static void aclToSubresourceXml(BucketMeta bucket, XmlWriter xml, OwnerMeta owner) {
        AccessControlList acl = new AccessControlList();
        acl.setOwner(new Owner(String.valueOf(owner.getId()), owner.getName()));
        acl.grantPermission(new CanonicalGrantee(String.valueOf(owner.getId())), Permission.FullControl);
        // Public read is tested as a bit of permission, while the write grant below needs
        // permission to equal PERM_PUBLIC_READ_WRITE exactly; both AllUsers grants follow the
        // owner's FullControl grant.
        if ((bucket.permission & BucketMeta.PERM_PUBLIC_READ) != 0) {
            acl.grantPermission(GroupGrantee.AllUsers, Permission.Read);
        }
        if (bucket.permission == BucketMeta.PERM_PUBLIC_READ_WRITE) {
            acl.grantPermission(GroupGrantee.AllUsers, Permission.Write);
        }
        copy(new AclXmlFactory().convertToXmlByteArray(acl), xml);
    }

    /** The bucket's metadata region (withMeta) and data regions (withData). */
    public static void locationToSubresourceXml(BucketMeta bucket, XmlWriter xml, boolean withMeta, boolean withData) {
        // BucketConfiguration is always written, so with both flags false, or nothing set, the
        // section is an empty BucketConfiguration element.
        xml.start("BucketConfiguration");
        if (withMeta && bucket.metaLocation != null) {
            xml.start("MetadataLocationConstraint").start("Location").value(bucket.metaLocation).end().end();
        }
        // Without a type the whole DataLocationConstraint is left out, even when regions or a
        // strategy are set.
        if (withData && bucket.dataLocation != null && bucket.dataLocation.getType() != null) {
            xml.start("DataLocationConstraint").start("Type").value(bucket.dataLocation.getType().name()).end();
            // A null region list omits LocationList; an empty list writes an empty LocationList.
            if (bucket.dataLocation.getDataRegions() != null) {
                xml.start("LocationList");
                for (String region : bucket.dataLocation.getDataRegions()) {
                    xml.start("Location").value(region).end();
                }
                xml.end();
            }
            if (bucket.dataLocation.getStragegy() != null) {
                xml.start("ScheduleStrategy").value(bucket.dataLocation.getStragegy().name()).end();
            }
            // Closes DataLocationConstraint; the next end closes BucketConfiguration.
            xml.end();
        }
        xml.end();
    }

    /** The policy document as the text of Policy. */
    public static void policyToSubresourceXml(BucketMeta bucket, XmlWriter xml) {
        // A null and an empty policy both write nothing.
        if (StringUtils.isNotEmpty(bucket.policy)) {
            xml.start("Policy").value(bucket.policy).end();
        }
    }

    public static void websiteToSubresourceXml(BucketMeta bucket, XmlWriter xml) {
        // An empty error document is turned into null, so the SDK model holds it as absent rather
        // than as an empty name.
        if (StringUtils.isNotEmpty(bucket.indexDocument)) {
            copy(factory.convertToXmlByteArray(new BucketWebsiteConfiguration(bucket.indexDocument,
                    StringUtils.defaultIfEmpty(bucket.errorDocument, null))), xml);
        }
    }

    /** BucketLoggingStatus, with LoggingEnabled when the target bucket is given. */
    public static void loggingToSubresourceXml(BucketMeta bucket, XmlWriter xml, BucketMeta targetBucket) {
        // With no target bucket the SDK model is built without a destination, and the section is
        // still written.
        BucketLoggingConfiguration logging = targetBucket == null ? new BucketLoggingConfiguration()
                : new BucketLoggingConfiguration(targetBucket.getName(), bucket.logTargetPrefix);
        copy(factory.convertToXmlByteArray(logging), xml);
    }

    public static void lifecycleToSubresourceXml(BucketMeta bucket, XmlWriter xml) {
        if (bucket.lifecycle != null) {
            copy(factory.convertToXmlByteArray(bucket.lifecycle), xml);
        }
    }

    public static void corsToSubresourceXml(BucketMeta bucket, XmlWriter xml) {
        if (bucket.cors != null) {
            copy(factory.convertToXmlByteArray(bucket.cors), xml);
        }
    }

    /** The bucket metadata holds no object lock setting, so there is nothing to write. */
    public static void objectlockToSubresourceXml(BucketMeta bucket, XmlWriter xml) {
    }

    /**
     * The configurations as ListInventoryConfigurationsResult (listResult) or one after another,
     * with the S3 namespace on the result (withNamespace).
     */
    public static void inventoryToSubresourceXml(String continuationToken, boolean isTruncated,
            String nextContinuationToken, List<BucketInventoryMeta> configurations, XmlWriter xml, boolean listResult,
            boolean withNamespace) {
        // Only in list form are the wrapper, the tokens and IsTruncated written; otherwise
        // continuationToken, isTruncated and nextContinuationToken are ignored.
        if (listResult) {
            if (withNamespace) {
                xml.start("ListInventoryConfigurationsResult", "xmlns", S3_NS);
            } else {
                xml.start("ListInventoryConfigurationsResult");
            }
            if (continuationToken != null) {
                xml.start("ContinuationToken").value(continuationToken).end();
            }
        }
        for (BucketInventoryMeta meta : configurations) {
            // Entries that have no configuration are skipped.
            if (meta.configuration != null) {
                copy(factory.convertToXmlByteArray(toAws(meta.configuration)), xml);
            }
        }
        // IsTruncated and NextContinuationToken go after the configurations but inside the
        // wrapper, which the end below closes.
        if (listResult) {
            xml.start("IsTruncated").value(String.valueOf(isTruncated)).end();
            if (nextContinuationToken != null) {
                xml.start("NextContinuationToken").value(nextContinuationToken).end();
            }
            xml.end();
        }
    }

    /**
     * Maps this service's inventory configuration onto the SDK model so the SDK factory can
     * serialize it; any part that is null in c stays unset in the model.
     */
    private static com.amazonaws.services.s3.model.inventory.InventoryConfiguration toAws(InventoryConfiguration c) {
        com.amazonaws.services.s3.model.inventory.InventoryConfiguration aws =
                new com.amazonaws.services.s3.model.inventory.InventoryConfiguration();
        aws.setId(c.getId());
        aws.setEnabled(c.isEnabled());
        // Each configuration is written as covering current versions only, whatever c holds.
        aws.setIncludedObjectVersions("Current");
        if (c.getPrefix() != null) {
            aws.setInventoryFilter(new InventoryFilter(new InventoryPrefixPredicate(c.getPrefix())));
        }
        // The optional fields are copied into a new list; null stays null.
        aws.setOptionalFields(c.getOptionalFields() == null ? null : new ArrayList<>(c.getOptionalFields()));
        if (c.getSchedule() != null) {
            aws.setSchedule(new InventorySchedule().withFrequency(c.getSchedule().getFrequency()));
        }
        if (c.getDestination() != null) {
            InventoryS3BucketDestination dest = new InventoryS3BucketDestination()
                    .withBucketArn(c.getDestination().getBucketARN()).withPrefix(c.getDestination().getPrefix());
            if (c.getDestination().getFormat() != null) {
                // The format is written as the enum constant's name.
                dest.setFormat(c.getDestination().getFormat().name());
            }
            aws.setDestination(new InventoryDestination().withS3BucketDestination(dest));
        }
        return aws;
    }

    /** Writes the elements of an XML document into xml, without the document element's namespace. */
    private static void copy(byte[] document, XmlWriter xml) {
        try {
            // A default DocumentBuilderFactory is not namespace-aware, so the xmlns on the SDK
            // root reaches copy(Element) as a plain attribute named xmlns.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            copy(dbf.newDocumentBuilder().parse(new ByteArrayInputStream(document)).getDocumentElement(), xml);
        } catch (Exception e) {
            // Any parse failure becomes an unchecked exception, so callers of the section methods
            // do not handle checked exceptions.
            throw new IllegalStateException("Cannot read the XML of the AWS SDK", e);
        }
    }

    /**
     * Replays one element, its attributes and its whole subtree into xml, depth first in document
     * order.
     */
    private static void copy(Element element, XmlWriter xml) {
        NamedNodeMap attrs = element.getAttributes();
        List<String> names = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            // Skipping xmlns here is what strips the SDK namespace; every other attribute is
            // copied with its value.
            if (!attr.getName().equals("xmlns")) {
                names.add(attr.getName());
                values.add(attr.getValue());
            }
        }
        xml.start(element.getTagName(), names.toArray(new String[0]), values.toArray(new String[0]));
        boolean hasElements = false;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                hasElements = true;
                copy((Element) child, xml);
            }
        }
        // Text is written only for leaf elements, so whitespace between child elements is dropped:
        // for <Rule><ID>r1</ID></Rule>, Rule gets no text and ID gets "r1". An empty leaf is
        // written with no value.
        if (!hasElements && !element.getTextContent().isEmpty()) {
            xml.value(element.getTextContent());
        }
        xml.end();
    }
}
