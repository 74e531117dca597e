/*
 * Resets the trails the samples name, then runs the sample class's main and chosen static methods
 * as child processes through the inherited start and call helpers, reading each result with
 * output. The steps depend on order. The first main run creates Trail04 and the second is expected
 * to hit TrailAlreadyExistsException. The chained methods then run one after another in a single
 * process, and their output must reflect the trails created, updated, logged and deleted before
 * them.
 */
package cn.synoza.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.synoza.services.cloudtrail.CloudTrailClient;
import cn.synoza.services.cloudtrail.ServiceException;
import cn.synoza.services.cloudtrail.model.CreateTrailRequest;
import cn.synoza.services.cloudtrail.model.DeleteTrailRequest;

/** CloundTrailTest against the CloudTrail stand-in over TLS: what it prints comes from what was created. */
public class CloudTrailSamplesTest extends SampleTestSupport {
    static final String FACTORY = "cn.synoza.test.CloundTrailTest.getCloudTrailClient";

    /** The trails the samples name, made anew: Trail02, Trail03 and nm02 exist, Trail04 does not. */
    static void resetTrails(CloudTrailClient client) throws Exception {
        for (String name : new String[]{"Trail02", "Trail03", "Trail04", "nm02"}) {
            DeleteTrailRequest delete = new DeleteTrailRequest();
            delete.setName(name);
            // Deleting a trail that is absent raises ServiceException, which is ignored so the
            // reset works from any starting state.
            try {
                client.deleteTrail(delete);
            } catch (ServiceException e) {
                // not there
            }
            // Trail04 is left absent so the first main run can create it.
            if (!name.equals("Trail04")) {
                CreateTrailRequest create = new CreateTrailRequest();
                create.setName(name);
                // For example, Trail02 gets trail02-bucket, which the describe check below
                // asserts.
                create.setS3BucketName(name.toLowerCase() + "-bucket");
                client.createTrail(create);
            }
        }
    }

    @Test
    public void trailsCreatedAreDescribedLoggedAndLookedUp() throws Exception {
        String reset = output(call(FACTORY, CloudTrailSamplesTest.class.getName() + ".resetTrails"));
        // A failing reset step would print threw, as the second deleteTrail does below.
        assertFalse(reset, reset.contains("threw"));

        String main = output(start("cn.synoza.test.CloundTrailTest"));
        assertTrue(main, main.contains("createTrail:\t Name:Trail04\t S3BucketName :javatest6\t S3KeyPrefix :auditlog/"
                + "\t TrailARN :arn:ctyun:cloudtrail:cn:"));
        // Trail04 now exists, so the same main is expected to be refused.
        main = output(start("cn.synoza.test.CloundTrailTest"));
        assertTrue(main, main.contains("errorCode=TrailAlreadyExistsException"));

        String c = "cn.synoza.test.CloundTrailTest.";
        // The methods run in the order given. The two getTrailStatus calls fall after startLogging
        // and after stopLogging, and the second deleteTrail fails because the first one removed
        // the trail.
        String out = output(call(FACTORY, c + "describeTrails", c + "putEventSelectors", c + "getEventSelectors",
                c + "updateTrail", c + "startLogging", c + "getTrailStatus", c + "stopLogging", c + "getTrailStatus",
                c + "lookupEvents", c + "deleteTrail", c + "deleteTrail"));
        assertTrue(out, out.contains("Trail:\t Name:Trail02\t S3BucketName :trail02-bucket"));
        assertFalse(out, out.contains("Trail:\t Name:Trail04"));
        assertTrue(out, out.contains("getEventSelectors: OK!\n\n\nEventSelector:\t ReadWriteType :All\n\nTrailARN:arn:ctyun:cloudtrail:cn:"));
        assertTrue(out, out.contains("updateTrail:\t Name:nm02\t S3BucketName :cloudtrail10\t S3KeyPrefix :auditlog/"));
        // (?s) lets .* cross lines, and \w{3} matches the three-letter word that starts each
        // printed time.
        assertTrue(out, out.matches("(?s).*IsLogging:true\t LatestDeliveryTime :null\t StartLoggingTime :\\w{3} .*"
                + "IsLogging:false\t LatestDeliveryTime :null\t StartLoggingTime :\\w{3} .*StopLoggingTime :\\w{3} .*"));
        // The event names are expected newest first, the reverse of the order in which the calls
        // were made.
        assertTrue(out, out.matches("(?s).*lookupEvents: OK!.*EventName: StopLogging.*EventName: StartLogging.*"
                + "EventName: UpdateTrail.*EventName: PutEventSelectors.*EventName: CreateTrail.*"));
        assertTrue(out, out.matches("(?s).*== cn.synoza.test.CloundTrailTest.deleteTrail\n\ndeleteTrail: OK!.*"
                + "== cn.synoza.test.CloundTrailTest.deleteTrail\nthrew: ServiceException \\[statusCode=400, "
                + "errorCode=TrailNotFoundException.*"));
    }
}
