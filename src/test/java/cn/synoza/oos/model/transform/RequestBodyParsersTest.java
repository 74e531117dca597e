/*
 * Feeds XML request bodies from in-memory UTF-8 streams to each request-body parser. First it
 * checks the parsed fields on a valid body, then it checks the error code for bodies that break
 * one rule. Bad bodies come from formatting a fragment into a template, or from String.replace on
 * a valid body. The error helper requires that each refusal is a BaseException with status 400.
 * Table-driven cases pass the changed fragment as the assertion message, so a failure names its
 * case.
 */
package cn.synoza.oos.model.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.synoza.common.BaseException;
import cn.synoza.oos.common.DeleteMultipleVersionObj;
import cn.synoza.oos.common.DeleteMultipleVersionObjByPrefix;
import cn.synoza.oos.metadata.PackageMeta;
import cn.synoza.oos.model.DeleteObjectsRequest;
import cn.synoza.oos.model.SynozaGetBucketLocationResult;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration.Rule;
import cn.synoza.oos.s3model.BucketVersioningConfiguration;
import cn.synoza.oos.s3model.BucketWebsiteConfiguration;
import cn.synoza.oos.s3model.InventoryConfiguration;
import cn.synoza.oos.s3model.ObjectLockConfiguration;
import cn.synoza.oos.s3model.RoutingRule;
import cn.synoza.oos.s3model.SynozaBucketDataLocation;
import cn.synoza.oos.website.common.GeneratePresignedUrlXmlParser;
import cn.synoza.oos.website.common.GeneratePresignedUrlXmlParser.GeneratePresignedUrlRequest;

import com.amazonaws.services.s3.model.BucketCrossOriginConfiguration;
import com.amazonaws.services.s3.model.BucketLoggingConfiguration;
import com.amazonaws.services.s3.model.CORSRule;
import com.amazonaws.services.s3.model.CORSRule.AllowedMethods;
import com.amazonaws.services.s3.model.PartETag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Each request-body parser on a real body, then the rules it checks, by error code. */
public class RequestBodyParsersTest {
    /**
     * Default namespace attribute added to some root tags; other bodies leave it out, so the
     * parsers must accept roots with or without it.
     */
    static final String NS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";

    /**
     * A lambda-friendly callback whose run may throw checked exceptions, since the parse methods
     * declare BaseException.
     */
    interface Parse {
        Object run() throws Exception;
    }

    static InputStream in(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Joins n copies of s; used to build bodies exactly at and one past a count or length limit,
     * and times(0, s) gives "".
     */
    static String times(int n, String s) {
        return String.join("", Collections.nCopies(n, s));
    }

    /** The S3 error code of a body the parser refuses; every refusal is a 400. */
    static String error(Parse parse) throws Exception {
        // Only BaseException is caught; any other exception propagates and fails the test as an
        // error.
        try {
            parse.run();
        } catch (BaseException e) {
            assertEquals(400, e.status);
            return e.code;
        }
        // fail always throws, so the following return is never reached and only satisfies the
        // declared return type.
        fail("accepted");
        return null;
    }

    @Test
    public void cors() throws Exception {
        // The first rule uses every element; the second has only an origin and a method, to show
        // what absent elements become.
        BucketCrossOriginConfiguration c = new BucketCORSXmlParser().parse(in("<CORSConfiguration" + NS + ">\n"
                + " <CORSRule>\n   <ID>r1</ID>\n   <AllowedOrigin>http://www.example1.com</AllowedOrigin>\n"
                + "   <AllowedMethod>PUT</AllowedMethod>\n   <AllowedMethod>POST</AllowedMethod>\n"
                + "   <AllowedHeader>*</AllowedHeader>\n   <MaxAgeSeconds>3000</MaxAgeSeconds>\n"
                + "   <ExposeHeader>ETag</ExposeHeader>\n </CORSRule>\n"
                + " <CORSRule>\n   <AllowedOrigin>*</AllowedOrigin>\n   <AllowedMethod>GET</AllowedMethod>\n </CORSRule>\n"
                + "</CORSConfiguration>\n"));
        List<CORSRule> rules = c.getRules();
        assertEquals(2, rules.size());
        assertEquals("r1", rules.get(0).getId());
        assertEquals(Arrays.asList("http://www.example1.com"), rules.get(0).getAllowedOrigins());
        assertEquals(Arrays.asList(AllowedMethods.PUT, AllowedMethods.POST), rules.get(0).getAllowedMethods());
        assertEquals(Arrays.asList("*"), rules.get(0).getAllowedHeaders());
        assertEquals(Arrays.asList("ETag"), rules.get(0).getExposedHeaders());
        assertEquals(3000, rules.get(0).getMaxAgeSeconds());
        assertEquals(Arrays.asList(AllowedMethods.GET), rules.get(1).getAllowedMethods());
        // An absent AllowedHeader yields null, not an empty list.
        assertNull(rules.get(1).getAllowedHeaders());
    }

    @Test
    public void corsRulesAndStrictFormat() throws Exception {
        // The %s fragment is placed inside a rule after a valid AllowedOrigin, so only that
        // fragment can make the body invalid.
        String rule = "<CORSConfiguration><CORSRule><AllowedOrigin>*</AllowedOrigin>%s</CORSRule></CORSConfiguration>";
        // PATCH is outside the accepted method set.
        assertEquals("InvalidArgument", error(() -> new BucketCORSXmlParser().parse(in(String.format(rule,
                "<AllowedMethod>PATCH</AllowedMethod>")))));
        // A leading space makes MaxAgeSeconds fail with its own code, so the number is not trimmed
        // before it is parsed.
        assertEquals("InvalidBucketCorsConfigure", error(() -> new BucketCORSXmlParser().parse(in(String.format(rule,
                "<MaxAgeSeconds> 600</MaxAgeSeconds>")))));
        // an unknown element, a known one out of place, a document cut short
        for (String body : new String[] {String.format(rule, "<Origin>*</Origin>"),
                "<CORSConfiguration><AllowedOrigin>*</AllowedOrigin></CORSConfiguration>",
                "<CORSConfiguration><CORSRule>"}) {
            // Each body is its own assertion message, so a failure shows which malformed shape was
            // accepted.
            assertEquals(body, "MalformedXML", error(() -> new BucketCORSXmlParser().parse(in(body))));
        }
    }

    /**
     * A valid inventory body; each case in inventoryRules changes exactly one piece of it.
     */
    static final String INVENTORY = "<InventoryConfiguration" + NS + ">\n"
            + "  <Id>daily_report-1</Id>\n  <IsEnabled>true</IsEnabled>\n  <Filter><Prefix>logs/</Prefix></Filter>\n"
            + "  <Destination>\n    <OOSBucketDestination>\n      <Format>CSV</Format>\n"
            + "      <Bucket>arn:synoza:oos:::inventory-bucket</Bucket>\n      <Prefix>inv</Prefix>\n"
            + "    </OOSBucketDestination>\n  </Destination>\n  <Schedule><Frequency>Weekly</Frequency></Schedule>\n"
            + "  <OptionalFields><Field>Size</Field><Field>ETag</Field></OptionalFields>\n</InventoryConfiguration>";

    @Test
    public void inventory() throws Exception {
        InventoryConfiguration c = new BucketInventoryXmlParser().parse(in(INVENTORY));
        assertEquals("daily_report-1", c.getId());
        assertTrue(c.isEnabled());
        assertEquals("logs/", c.getPrefix());
        assertEquals("arn:synoza:oos:::inventory-bucket", c.getDestination().getBucketARN());
        assertEquals(InventoryConfiguration.InventoryFormat.CSV, c.getDestination().getFormat());
        assertEquals("inv", c.getDestination().getPrefix());
        assertEquals("Weekly", c.getSchedule().getFrequency());
        assertEquals(Arrays.asList("Size", "ETag"), c.getOptionalFields());
    }

    @Test
    public void inventoryRules() throws Exception {
        // Each row is the text to replace, its replacement and the expected code; an empty
        // replacement removes the element. The rows cover an empty Id, a bad Id, capitalised True,
        // lowercase csv, a 513-character destination prefix, a 1025-character filter prefix, an
        // unknown frequency and an unknown optional field.
        String[][] cases = {
            {"<Id>daily_report-1</Id>", "", "InvalidArgument"},
            {"daily_report-1", "Daily_", "InvalidArgument"},
            {"<IsEnabled>true</IsEnabled>", "<IsEnabled>True</IsEnabled>", "InvalidArgument"},
            {"<IsEnabled>true</IsEnabled>", "", "InvalidArgument"},
            {"arn:synoza:oos:::", "", "InvalidOOSDestinationBucket"},
            {"<Format>CSV</Format>", "<Format>csv</Format>", "InvalidArgument"},
            {"<Prefix>inv</Prefix>", "<Prefix>" + times(513, "p") + "</Prefix>", "InvalidArgument"},
            {"<Prefix>logs/</Prefix>", "<Prefix>" + times(1025, "p") + "</Prefix>", "InvalidArgument"},
            {"Weekly", "Monthly", "InvalidArgument"},
            {"<Schedule><Frequency>Weekly</Frequency></Schedule>", "", "InvalidArgument"},
            {"<Field>ETag</Field>", "<Field>Owner</Field>", "InvalidArgument"}};
        for (String[] c : cases) {
            // replace is literal and changes every occurrence; each search string appears once in
            // INVENTORY. For example, removing arn:synoza:oos::: leaves a bare bucket name, which
            // gets the destination-bucket code.
            String body = INVENTORY.replace(c[0], c[1]);
            assertEquals(c[1], c[2], error(() -> new BucketInventoryXmlParser().parse(in(body))));
        }
    }

    /**
     * One enabled rule with a fixed ID and prefix; %s adds further elements inside the rule.
     */
    static final String LIFECYCLE_RULE = "<Rule><ID>r</ID><Prefix>p</Prefix><Status>Enabled</Status>%s</Rule>";

    static BucketLifecycleConfiguration lifecycle(String rules) throws BaseException {
        return new BucketLifecycleXmlParser().parse(in("<LifecycleConfiguration>" + rules + "</LifecycleConfiguration>"));
    }

    @Test
    public void lifecycle() throws Exception {
        List<Rule> rules = new BucketLifecycleXmlParser().parse(in("<LifecycleConfiguration>\n    <Rule>\n"
                + "        <ID>test_lifecycle_1</ID>\n        <Prefix>logs</Prefix>\n        <Status>Enabled</Status>\n"
                + "        <Transition>\n        <Days>2</Days>\n        <StorageClass>STANDARD_IA</StorageClass>\n"
                + "        </Transition>\n        <Expiration><Date>2030-01-01T00:00:00.000Z</Date></Expiration>\n"
                + "</Rule>\n</LifecycleConfiguration>\n")).getRules();
        assertEquals(1, rules.size());
        Rule r = rules.get(0);
        assertEquals("test_lifecycle_1", r.getId());
        assertEquals("logs", r.getPrefix());
        assertEquals("Enabled", r.getStatus());
        assertEquals(2, r.getTransition().getDays());
        assertEquals("STANDARD_IA", r.getTransition().getStorageClass());
        assertNull(r.getTransition().isAccessTime());
        // 1893456000000 ms is 2030-01-01T00:00:00Z, so the date is read as UTC.
        assertEquals(1893456000000L, r.getExpirationDate().getTime());
        // -1 is what the parser reports for an expiration with no Days.
        assertEquals(-1, r.getExpirationInDays());
    }

    @Test
    public void lifecycleRules() throws Exception {
        // Exactly 1000 rules parse, even though every one repeats the ID r; the 1001st is refused
        // with InvalidRequest, not MalformedXML.
        assertEquals(1000, lifecycle(times(1000, String.format(LIFECYCLE_RULE, ""))).getRules().size());
        assertEquals("InvalidRequest", error(() -> lifecycle(times(1001, String.format(LIFECYCLE_RULE, "")))));
        // A configuration with no rule at all is malformed.
        assertEquals("MalformedXML", error(() -> lifecycle("")));
        // A second ID inside the same rule is malformed, and so are two Transition elements in one
        // rule.
        assertEquals("MalformedXML", error(() -> lifecycle(String.format(LIFECYCLE_RULE, "<ID>again</ID>"))));
        assertEquals("MalformedXML", error(() -> lifecycle(String.format(LIFECYCLE_RULE,
                "<Transition><Days>1</Days></Transition><Transition><Days>2</Days></Transition>"))));
        // IsAccessTime must read as true or false; yes is refused, while TRUE below is accepted,
        // so the comparison ignores case.
        assertEquals("InvalidArgument", error(() -> lifecycle(String.format(LIFECYCLE_RULE,
                "<Transition><Days>1</Days><IsAccessTime>yes</IsAccessTime></Transition>"))));
        // bad dates and days are kept as markers for the checks that follow
        Rule r = lifecycle(String.format(LIFECYCLE_RULE, "<Expiration><Date>2030-01-01</Date><Days>0</Days></Expiration>"
                + "<Transition><Date>someday</Date><Days>x</Days><IsAccessTime>TRUE</IsAccessTime></Transition>")).getRules().get(0);
        assertSame(BucketLifecycleConfiguration.INVALID_DATE, r.getExpirationDate());
        // -2 marks days that were given but unusable, unlike the -1 for days that were absent.
        assertEquals(-2, r.getExpirationInDays());
        assertSame(BucketLifecycleConfiguration.INVALID_DATE, r.getTransition().getDate());
        assertEquals(-2, r.getTransition().getDays());
        assertTrue(r.getTransition().isAccessTime());
    }

    @Test
    public void location() throws Exception {
        SynozaGetBucketLocationResult r = new BucketLocationXmlParser().parse(in("<CreateBucketConfiguration" + NS + ">"
                + "<MetadataLocationConstraint><Location>hangzhou</Location></MetadataLocationConstraint>"
                + "<DataLocationConstraint><Type>Specified</Type><LocationList><Location>beijing</Location>"
                + "<Location>shanghai</Location></LocationList><ScheduleStrategy>NotAllowed</ScheduleStrategy>"
                + "</DataLocationConstraint></CreateBucketConfiguration>"));
        assertEquals("hangzhou", r.getMetaRegion());
        assertEquals(SynozaBucketDataLocation.SynozaBucketDataType.Specified, r.getDataLocation().getType());
        assertEquals(Arrays.asList("beijing", "shanghai"), r.getDataLocation().getDataRegions());
        assertEquals(SynozaBucketDataLocation.SynozaBucketDataScheduleStrategy.NotAllowed, r.getDataLocation().getStragegy());
        // An unknown Type and a lowercase ScheduleStrategy both fail with
        // InvalidLocationConstraint, so the enum names must match exactly.
        for (String bad : new String[] {"<Type>Remote</Type>", "<ScheduleStrategy>allowed</ScheduleStrategy>"}) {
            assertEquals(bad, "InvalidLocationConstraint", error(() -> new BucketLocationXmlParser().parse(in(
                    "<CreateBucketConfiguration><DataLocationConstraint>" + bad + "</DataLocationConstraint></CreateBucketConfiguration>"))));
        }
    }

    /**
     * This wrapper's namespace differs from NS, and it still parses, so the namespace value is not
     * checked.
     */
    static BucketLoggingConfiguration logging(String enabled) throws BaseException {
        return new BucketLoggingXmlParser().parse(in("<BucketLoggingStatus xmlns=\"http://doc.s3.amazonaws.com/2006-03-01\">\n"
                + "<LoggingEnabled>\n" + enabled + "</LoggingEnabled>\n</BucketLoggingStatus>\n"));
    }

    @Test
    public void loggingAndItsRules() throws Exception {
        BucketLoggingConfiguration c = logging("<TargetBucket>logs</TargetBucket>\n<TargetPrefix>b1/</TargetPrefix>\n");
        assertEquals("logs", c.getDestinationBucketName());
        assertEquals("b1/", c.getLogFilePrefix());
        // LoggingEnabled without TargetBucket is refused.
        assertEquals("InvalidArgument", error(() -> logging("<TargetPrefix>b1/</TargetPrefix>")));
        // A 900-character TargetPrefix is kept whole, and 901 characters are refused.
        assertEquals(900, logging("<TargetBucket>l</TargetBucket><TargetPrefix>" + times(900, "p") + "</TargetPrefix>")
                .getLogFilePrefix().length());
        assertEquals("InvalidArgument", error(() -> logging("<TargetBucket>l</TargetBucket><TargetPrefix>" + times(901, "p")
                + "</TargetPrefix>")));
    }

    /**
     * A null retention leaves out the Rule element entirely, while an empty string gives an empty
     * Rule.
     */
    static ObjectLockConfiguration objectLock(String enabled, String retention) throws BaseException {
        return new BucketObjectLockXmlParser().parse(in("<ObjectLockConfiguration>\n    <ObjectLockEnabled>" + enabled
                + "</ObjectLockEnabled>\n" + (retention == null ? "" : "    <Rule>\n" + retention + "    </Rule>\n")
                + "</ObjectLockConfiguration>"));
    }

    @Test
    public void objectLock() throws Exception {
        // Disabled is accepted together with a default retention, and the text is kept as given.
        ObjectLockConfiguration c = objectLock("Disabled",
                "        <DefaultRetention>\n            <Mode>COMPLIANCE</Mode>\n            <Days>1</Days>\n        </DefaultRetention>\n");
        assertEquals("Disabled", c.objectLockEnabled);
        assertEquals("COMPLIANCE", c.rule.defaultRetention.mode);
        assertEquals(Integer.valueOf(1), c.rule.defaultRetention.days);
        assertNull(c.rule.defaultRetention.years);
        // Without a Rule element the parsed rule is null.
        assertNull(objectLock("Enabled", null).rule);
    }

    @Test
    public void objectLockRules() throws Exception {
        // Each row is the ObjectLockEnabled value, the retention XML and the expected code. Bad
        // structure (an unknown enabled value, an empty Rule, an unknown mode, neither or both of
        // Days and Years) gives MalformedXML. Bad numbers (non-numeric, 0 or 36501 days, 101
        // years) give InvalidArgument.
        String[][] cases = {
            {"On", "<DefaultRetention><Mode>COMPLIANCE</Mode><Days>1</Days></DefaultRetention>", "MalformedXML"},
            {"Enabled", "", "MalformedXML"},
            {"Enabled", "<DefaultRetention><Mode>LEGAL</Mode><Days>1</Days></DefaultRetention>", "MalformedXML"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode></DefaultRetention>", "MalformedXML"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode><Days>1</Days><Years>1</Years></DefaultRetention>", "MalformedXML"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode><Days>abc</Days></DefaultRetention>", "InvalidArgument"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode><Days>0</Days></DefaultRetention>", "InvalidArgument"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode><Days>36501</Days></DefaultRetention>", "InvalidArgument"},
            {"Enabled", "<DefaultRetention><Mode>GOVERNANCE</Mode><Years>101</Years></DefaultRetention>", "InvalidArgument"}};
        for (String[] c : cases) {
            assertEquals(c[1], c[2], error(() -> objectLock(c[0], c[1])));
        }
        // 100 years is accepted, so 101 above is the first value past the limit.
        assertEquals(Integer.valueOf(100), objectLock("Enabled",
                "<DefaultRetention><Mode>GOVERNANCE</Mode><Years>100</Years></DefaultRetention>").rule.defaultRetention.years);
    }

    static BucketVersioningConfiguration versioning(String inner) throws BaseException {
        return new BucketVersioningXmlParser().parse(in("<VersioningConfiguration" + NS + ">" + inner + "</VersioningConfiguration>"));
    }

    @Test
    public void versioningAndItsRules() throws Exception {
        BucketVersioningConfiguration c = versioning("<Status>Enabled</Status><MfaDelete>Disabled</MfaDelete>");
        assertEquals("Enabled", c.getStatus());
        assertFalse(c.isMfaDeleteEnabled());
        assertEquals("Suspended", versioning("<Status>Suspended</Status>").getStatus());
        // An unknown Status is malformed.
        assertEquals("MalformedXML", error(() -> versioning("<Status>Off</Status>")));
        // MfaDelete Enabled gets its own code, even when no Status is given.
        assertEquals("IllegalVersioningConfigurationException", error(() -> versioning("<MfaDelete>Enabled</MfaDelete>")));
    }

    @Test
    public void website() throws Exception {
        // The root uses single quotes around xmlns, an ErrorDocument with no Key, and one routing
        // rule.
        BucketWebsiteConfiguration c = new BucketWebSiteXmlParser().parse(in(
                "<WebsiteConfiguration xmlns='http://s3.amazonaws.com/doc/2006-03-01/'>\n"
                + "  <IndexDocument>\n    <Suffix>index.html</Suffix>\n  </IndexDocument>\n"
                + "  <ErrorDocument/>\n  <RoutingRules>\n    <RoutingRule>\n"
                + "      <Condition><KeyPrefixEquals>docs/</KeyPrefixEquals></Condition>\n"
                + "      <Redirect><Protocol>https</Protocol><HostName>example.com</HostName>"
                + "<ReplaceKeyPrefixWith>documents/</ReplaceKeyPrefixWith></Redirect>\n"
                + "    </RoutingRule>\n  </RoutingRules>\n</WebsiteConfiguration>"));
        assertEquals("index.html", c.getIndexDocumentSuffix());
        // False because IndexDocument has its Suffix.
        assertFalse(c.isIndexDocumentExistButSuffix());
        assertNull(c.getErrorDocument());
        // The empty ErrorDocument element is recorded as present without a key, while
        // getErrorDocument stays null.
        assertTrue(c.isErrorDocumentExistButKey());
        assertNull(c.getRedirectAllRequestsTo());
        RoutingRule r = c.getRoutingRules().get(0);
        assertEquals("docs/", r.getCondition().getKeyPrefixEquals());
        assertEquals("https", r.getRedirect().getProtocol());
        assertEquals("example.com", r.getRedirect().getHostName());
        assertEquals("documents/", r.getRedirect().getReplaceKeyPrefixWith());
    }

    @Test
    public void completeUpload() throws Exception {
        List<PartETag> parts = new CompleteUploadXmlParser().parse(in("<CompleteMultipartUpload>\n"
                + "  <Part><PartNumber>1</PartNumber><ETag>\"a54357aff0632cce46d942af68356b38\"</ETag></Part>\n"
                + "  <Part><PartNumber>2</PartNumber><ETag>\"0c78aef83f66abc1fa1e8477f296d394\"</ETag></Part>\n"
                + "</CompleteMultipartUpload>"));
        assertEquals(2, parts.size());
        assertEquals(2, parts.get(1).getPartNumber());
        // The ETag keeps its surrounding quotes.
        assertEquals("\"a54357aff0632cce46d942af68356b38\"", parts.get(0).getETag());
        // 3000000000 is above Integer.MAX_VALUE (2147483647), and that part number is refused with
        // InvalidPart.
        assertEquals("InvalidPart", error(() -> new CompleteUploadXmlParser().parse(in(
                "<CompleteMultipartUpload><Part><PartNumber>3000000000</PartNumber></Part></CompleteMultipartUpload>"))));
    }

    static DeleteObjectsRequest deleteObjects(String inner) throws BaseException {
        return new DeleteObjectsXmlParser().parse(in("<Delete" + NS + ">" + inner + "</Delete>"));
    }

    @Test
    public void deleteObjectsAndItsRules() throws Exception {
        DeleteObjectsRequest r = deleteObjects("<Quiet>true</Quiet><Object><Key>a.txt</Key></Object><Object><Key>dir/b</Key></Object>");
        assertTrue(r.getQuiet());
        assertEquals(2, r.getKeys().size());
        assertEquals("dir/b", r.getKeys().get(1).getKey());
        // 1000 objects is the most accepted; an empty body, 1001 objects and an empty Key are all
        // MalformedXML.
        assertEquals(1000, deleteObjects(times(1000, "<Object><Key>k</Key></Object>")).getKeys().size());
        for (String bad : new String[] {"", times(1001, "<Object><Key>k</Key></Object>"), "<Object><Key></Key></Object>"}) {
            assertEquals("MalformedXML", error(() -> deleteObjects(bad)));
        }
    }

    static DeleteMultipleVersionObj deleteGW(String inner) throws BaseException {
        return new DeleteGWObjectsXmlParser().parse(in("<Delete>" + inner + "</Delete>"));
    }

    @Test
    public void deleteGWObjectsAndItsRules() throws Exception {
        // Reserve is absent here, so the true it reads is the default; the second object has no
        // VersionId.
        DeleteMultipleVersionObj d = deleteGW("<Quiet>true</Quiet><ErrorContinued>false</ErrorContinued>"
                + "<Object><Key>a.txt</Key><VersionId>3</VersionId></Object><Object><Key>b.txt</Key></Object>");
        assertTrue(d.isQuiet());
        assertFalse(d.isErrorContinue());
        assertTrue(d.isReserve());
        assertEquals("a.txt", d.getObjects().get(0).getKey());
        assertEquals(Long.valueOf(3), d.getObjects().get(0).getVersion());
        // A missing VersionId becomes null, not 0.
        assertNull(d.getObjects().get(1).getVersion());
        // VersionId must be a number that is not negative; Long.MAX_VALUE itself is refused, while
        // the prefix parser below accepts one less.
        assertEquals("InvalidArgument", error(() -> deleteGW("<Object><Key>a</Key><VersionId>v1</VersionId></Object>")));
        assertEquals("InvalidArgument", error(() -> deleteGW("<Object><Key>a</Key><VersionId>-1</VersionId></Object>")));
        assertEquals("InvalidArgument", error(() -> deleteGW("<Object><Key>a</Key><VersionId>9223372036854775807</VersionId></Object>")));
        // An Object without Key is malformed, and so is a Delete with no Object.
        assertEquals("MalformedXML", error(() -> deleteGW("<Object><VersionId>1</VersionId></Object>")));
        assertEquals("MalformedXML", error(() -> deleteGW("")));
    }

    static DeleteMultipleVersionObjByPrefix deleteByPrefix(String inner) throws BaseException {
        return new DeleteGWObjectsByPrefixXmlParser().parse(in("<Delete>" + inner + "</Delete>"));
    }

    @Test
    public void deleteGWObjectsByPrefixAndItsRules() throws Exception {
        // The element is spelled Max-keys; ErrorContinued and Quiet are absent, so the
        // isErrorContinue and isQuiet results below are defaults.
        DeleteMultipleVersionObjByPrefix d = deleteByPrefix("<Prefix>logs/</Prefix><Marker>logs/a</Marker>"
                + "<Max-keys>100</Max-keys><VersionId>9223372036854775806</VersionId><Reserve>false</Reserve>");
        assertEquals("logs/", d.getPrefix());
        assertEquals("logs/a", d.getMarker());
        assertEquals(100, d.getMaxKey());
        // Long.MAX_VALUE - 1 is accepted as a version id.
        assertEquals(Long.valueOf(9223372036854775806L), d.getVersionId());
        assertFalse(d.isReserve());
        assertTrue(d.isErrorContinue());
        assertFalse(d.isQuiet());
        // A zero or non-numeric Max-keys and an empty or negative VersionId each give
        // InvalidArgument.
        for (String bad : new String[] {"<Max-keys>0</Max-keys>", "<Max-keys>many</Max-keys>", "<VersionId></VersionId>",
                "<VersionId>-5</VersionId>"}) {
            assertEquals(bad, "InvalidArgument", error(() -> deleteByPrefix(bad)));
        }
    }

    @Test
    public void packagePrice() throws Exception {
        // The body sets every package field; NoNetGHReq is present but empty.
        PackageMeta p = new PackagePriceXmlParser().parse(in("<Package>\n  <ID>7</ID>\n  <Name>basic-100G</Name>\n"
                + "  <Storage>107374182400</Storage>\n  <Flow>53687091200</Flow>\n  <GHRequest>1000000</GHRequest>\n"
                + "  <OtherRequest>100000</OtherRequest>\n  <Duration>12</Duration>\n  <CostPrice>80.5</CostPrice>\n"
                + "  <PackagePrice>99.9</PackagePrice>\n  <Discount>0.8</Discount>\n  <IsValid>1</IsValid>\n"
                + "  <IsVisible>0</IsVisible>\n  <RoamUpload>0</RoamUpload>\n  <RoamFlow>0</RoamFlow>\n"
                + "  <NoNetFlow>1024</NoNetFlow>\n  <NoNetGHReq></NoNetGHReq>\n</Package>"));
        assertEquals(7, p.packageId);
        assertEquals("basic-100G", p.name);
        assertEquals(107374182400L, p.storage);
        assertEquals(12, p.duration);
        assertEquals(99.9, p.packagePrice, 0);
        assertEquals(1, p.isValid);
        assertEquals(1024, p.noNetFlow);
        // The empty NoNetGHReq element reads as 0, not as an error.
        assertEquals(0, p.noNetGHReq);
        // Each bad body holds only the one element, so the other fields can be absent without an
        // error; a leading space, an IsValid of 128 and a non-numeric value are refused.
        for (String bad : new String[] {"<Storage> 5</Storage>", "<IsValid>128</IsValid>", "<NoNetFlow>x</NoNetFlow>"}) {
            assertEquals(bad, "InvalidArgument", error(() -> new PackagePriceXmlParser().parse(in("<Package>" + bad + "</Package>"))));
        }
    }

    /**
     * A valid body with limits, an expiration and two object keys; generatePresignedUrlRules
     * changes one piece of it per case.
     */
    static final String PRESIGNED = "<GeneratePresignedUrl>\n  <Limit><Concurrency>5</Concurrency><Rate>100</Rate></Limit>\n"
            + "  <Expiration>2030-01-01T00:00:00Z</Expiration>\n"
            + "  <Object><Key>a.txt</Key></Object>\n  <Object><Key>dir/b.txt</Key></Object>\n</GeneratePresignedUrl>";

    @Test
    public void generatePresignedUrlFromBodyAndFile() throws Exception {
        GeneratePresignedUrlRequest r = new GeneratePresignedUrlXmlParser().parse(in(PRESIGNED));
        assertEquals(Integer.valueOf(5), r.getConcurrency());
        assertEquals(Integer.valueOf(100), r.getRate());
        // The timestamp has no milliseconds and still gives 1893456000000, the same instant as in
        // the lifecycle test.
        assertEquals(1893456000000L, r.getExpiration().getTime());
        assertEquals(Arrays.asList("a.txt", "dir/b.txt"), r.getObjects());
        // The same body is written to a temporary file to exercise the overload that takes a path;
        // finally removes the file whether or not the assertion passes.
        File f = File.createTempFile("presigned", ".xml");
        try {
            Files.write(f.toPath(), PRESIGNED.getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("a.txt", "dir/b.txt"), new GeneratePresignedUrlXmlParser().parse(f.getPath()).getObjects());
        } finally {
            f.delete();
        }
    }

    @Test
    public void generatePresignedUrlRules() throws Exception {
        // The rows cover a zero Rate, a negative Concurrency, a date-only expiration and a missing
        // Expiration. The last row replaces one object with 1000 copies, which gives 1001 objects
        // together with dir/b.txt.
        String[][] cases = {{"<Rate>100</Rate>", "<Rate>0</Rate>"}, {"<Concurrency>5</Concurrency>", "<Concurrency>-1</Concurrency>"},
            {"2030-01-01T00:00:00Z", "2030-01-01"}, {"<Expiration>2030-01-01T00:00:00Z</Expiration>", ""},
            {"<Object><Key>a.txt</Key></Object>", times(1000, "<Object><Key>a.txt</Key></Object>")}};
        for (String[] c : cases) {
            String body = PRESIGNED.replace(c[0], c[1]);
            // The replacement text serves as the message; for the removed-expiration row it is the
            // empty string.
            assertEquals(c[1], "InvalidArgument", error(() -> new GeneratePresignedUrlXmlParser().parse(in(body))));
        }
    }
}
