/*
 * Serves the management console's whitelist endpoints and picks one of three lists from a request
 * header: a bucket-policy user list stored as type OWNER_PUBLIC_RW, an MFA user list, and a list
 * of buckets with lifecycle rules. Both user lists follow the same path. Comma-separated names are
 * checked against the whitelist and owner tables, valid ones are inserted, and each rejection or
 * failure is gathered into one aggregate exception thrown at the end. Listings ask the shared
 * MetaClient for one row more than the page size and turn that extra row's name into the next
 * marker; CSV exports loop over such pages of 100. Lifecycle rules are imported from an uploaded
 * UTF-8 CSV with a Prefix, Days, Date header.
 */
package cn.synoza.oos.server.management;

import cn.synoza.common.BaseException;
import cn.synoza.common.Consts;
import cn.synoza.common.http.HttpMethod;
import cn.synoza.common.utils.ServiceUtils;
import cn.synoza.oos.common.exception.MultilBaseException;
import cn.synoza.oos.hbase.MetaClient;
import cn.synoza.oos.iam.server.service.MFAService;
import cn.synoza.oos.metadata.BucketMeta;
import cn.synoza.oos.metadata.BucketWhiteListMeta;
import cn.synoza.oos.metadata.LifecycleWhiteListMeta;
import cn.synoza.oos.metadata.MfaWhiteListMeta;
import cn.synoza.oos.metadata.OwnerMeta;
import cn.synoza.oos.metadata.OwnerWhiteList;
import cn.synoza.oos.metadata.WhiteListMeta;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration;
import cn.synoza.oos.s3model.BucketLifecycleConfiguration.Rule;
import cn.synoza.oos.server.OpBucket;
import cn.synoza.oos.server.util.CSVUtils;
import cn.synoza.oos.server.util.ManageDownloadCsvUtil;
import cn.synoza.oos.server.util.Misc;

import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.MalformedInputException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理控制台相关白名单接口
 */
public class WhiteList {
    /**
     * Only static entry points are offered, so no instance is ever made.
     */
    private WhiteList() {
    }

    private static final Log LOG = LogFactory.getLog(WhiteList.class);
    /**
     * One metadata client is shared by every request; all reads and writes in this class go
     * through it.
     */
    private static MetaClient client = MetaClient.getGlobalClient();

    /**
     * Dispatches on the x-synoza-whiteList header. The lifecycle and mfa values match in any
     * letter case, while bucketpolicy must match exactly. A missing or unknown value falls
     * through, and this method then writes nothing to the response.
     */
    public static void handleWhiteListRequest(HttpServletRequest req, HttpServletResponse resp, InputStream input) throws Exception {
        String whiteList = req.getHeader("x-synoza-whiteList");
        //生命周期白名单
        if(StringUtils.isNotBlank(whiteList) && whiteList.equalsIgnoreCase("whitelistBucketLifecycle")){
            handleLifecycle(req,resp,input);
        }else if (StringUtils.isNotBlank(whiteList) && whiteList.equals("bucketpolicy")) {
            handleBucketWhiteList(req, resp);
        } else if (StringUtils.isNotBlank(whiteList) && whiteList.equalsIgnoreCase("mfa")) {
            handleMfa(req, resp);
        }
    }

    /**
     * 根据请求类型对桶访问权限白名单做不同的处理<br/>
     * PUT：添加白名单用户信息，需要验证用户是否已经添加和用户是否真实存在<br/>
     * GET：获取已存在的白名单列表，可以导出CSV格式文件<br/>
     * DELETE：删除已存在的白名单用户信息
     */
    private static void handleBucketWhiteList(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String method = req.getMethod();
        if (method.equalsIgnoreCase(HttpMethod.PUT.toString())) {
            String userNames = req.getParameter("userNames");
            Set<String> nameSet = checkParameter(userNames, "userNames");
            // Names already on this list, or not matching any owner, are recorded as errors and
            // left out, so only checked names reach the insert loop.
            UserWhiteListCheck checkResult = checkAndBuildWhiteList(nameSet, WhiteListMeta.Type.OWNER_PUBLIC_RW);
            for (OwnerWhiteList ownerWhiteList : checkResult.getOwnerWhiteList()) {
                String name = ownerWhiteList.getOwnerName();
                try {
                    // Each insert is tried on its own. A failure is recorded with status 500 and
                    // code AddFail and the loop goes on, so the other names are still added.
                    client.userWhiteListInsert(ownerWhiteList);
                } catch (Exception e) {
                    LOG.error("insert bucket policy whitelist fail." + e.getMessage(), e);
                    checkResult.setStatus(500);
                    checkResult.setCode("AddFail");
                    checkResult.setName(name);
                    buildException(checkResult);
                }
            }
            // Thrown only after every name is handled, so a partly failed request keeps its
            // successful inserts while the caller sees each rejected name.
            if (CollectionUtils.isNotEmpty(checkResult.exception.getExceptionList())) {
                throw checkResult.exception;
            }
        } else if (method.equalsIgnoreCase(HttpMethod.GET.toString())) {
            getUserWhiteList(req, resp, WhiteListMeta.Type.OWNER_PUBLIC_RW);
        } else if (method.equalsIgnoreCase(HttpMethod.DELETE.toString())) {
            String ownerIds = req.getParameter("ownerIds");
            Set<String> deleteOwnerIdSet = checkParameter(ownerIds, "ownerIds");
            for (String deleteOwnerId : deleteOwnerIdSet) {
                // Long.parseLong throws NumberFormatException for a non-numeric id, which ends the
                // loop after the earlier ids are already deleted.
                OwnerMeta ownerMeta = new OwnerMeta(Long.parseLong(deleteOwnerId));
                // An id with no owner is skipped without an error. The delete is keyed by owner
                // name, so the name loaded by this lookup is needed.
                if (client.ownerSelectById(ownerMeta)) {
                    BucketWhiteListMeta bucketWhiteListMeta = new BucketWhiteListMeta(ownerMeta.getName());
                    client.userWhiteListDelete(bucketWhiteListMeta);
                }
            }
        }
    }

    /**
     * 根据请求类型对MFA白名单做不同的处理<br/>
     * PUT：添加白名单用户信息，需要验证用户是否已经添加和用户是否真实存在<br/>
     * GET：获取已存在的白名单列表，可以导出CSV格式文件<br/>
     * DELETE：删除已存在的白名单用户信息
     */
    private static void handleMfa(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        String method = req.getMethod();
        if (method.equalsIgnoreCase(HttpMethod.PUT.toString())) {
            String userNames = req.getParameter("userNames");
            Set<String> nameSet = checkParameter(userNames, "userNames");
            UserWhiteListCheck checkResult = checkAndBuildWhiteList(nameSet, WhiteListMeta.Type.OWNER_MFA);
            // MFA setup runs before each insert, and a name whose setup fails is not inserted.
            bindAndInsertMFAWhiteList(checkResult);
            if (CollectionUtils.isNotEmpty(checkResult.exception.getExceptionList())) {
                throw checkResult.exception;
            }
        } else if (method.equalsIgnoreCase(HttpMethod.GET.toString())) {
            getUserWhiteList(req, resp, WhiteListMeta.Type.OWNER_MFA);
        } else if (method.equalsIgnoreCase(HttpMethod.DELETE.toString())) {
            String ownerIds = req.getParameter("ownerIds");
            Set<String> ownerIdSet = checkParameter(ownerIds, "ownerIds");
            for (String ownerId : ownerIdSet) {
                OwnerMeta ownerMeta = new OwnerMeta(Long.parseLong(ownerId));
                // Same id handling as the bucket-policy delete: unknown ids are skipped and a
                // non-numeric id throws.
                if (client.ownerSelectById(ownerMeta)) {
                    MfaWhiteListMeta mfaDelete = new MfaWhiteListMeta(ownerMeta.getName());
                    client.userWhiteListDelete(mfaDelete);
                }
            }
        }
    }

    /**
     * 获取白名单信息<br/>
     * 当需要导出csv时，downloadFileName有值，调用导出CSV方法<br/>
     * 当downloadFileName无值时，进行分页json的格式化，将格式化结果返回到前端
     */
    private static void getUserWhiteList(HttpServletRequest req, HttpServletResponse resp, WhiteListMeta.Type type)
            throws JSONException, IOException, BaseException {
        String downloadFileName = req.getParameter("downloadFileName");
        // Any non-blank file name switches to the full CSV export, and the paging parameters are
        // then ignored.
        if (StringUtils.isNotBlank(downloadFileName)) {
            downloadUserWhiteList(resp, downloadFileName, type);
            return;
        }
        JSONObject json = batchSelectUserWhiteList(req, type);
        Common.writeJsonResponseEntity(resp, json.toString());
    }

    private static JSONObject batchSelectUserWhiteList(HttpServletRequest req, WhiteListMeta.Type type) throws BaseException, JSONException, IOException {
        // userName is passed to listUserWhiteList as a filter. marker may be null for the first
        // page.
        String ownerName = req.getParameter("userName");
        String marker = req.getParameter("marker");
        String maxKeys = req.getParameter("maxKeys");
        int maxKey;
        try {
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException, for both null and non-numeric text, so a missing maxKeys
            // also becomes a 400 here.
            maxKey = Integer.parseInt(maxKeys);
        } catch (IllegalArgumentException e) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "maxKeys should be number but it's " + maxKeys + ".");
        }
        Common.checkNumRange(1, 1000, maxKey);

        // One extra row is fetched to tell whether another page exists. With maxKeys 10 the call
        // asks for 11; if 11 come back, getMarker drops the 11th row and returns its owner name as
        // the next marker.
        int pageSize = maxKey + 1;
        List<OwnerWhiteList> listOfUserWhiteList = client.listUserWhiteList(type, ownerName, marker, pageSize);
        marker = getMarker(listOfUserWhiteList, maxKey);
        return parseListToJson(listOfUserWhiteList, marker);
    }

    private static JSONObject parseListToJson(List<OwnerWhiteList> userWhiteListMetas, String marker) throws JSONException {
        JSONArray ja = new JSONArray();
        JSONObject userWhiteList = new JSONObject();
        // Names are shown unmasked only when the result is a single entry with no next page. Any
        // longer or truncated list is masked. marker is never null here, because getMarker returns
        // an empty string when nothing was cut.
        boolean needMasking = !(marker.isEmpty() && userWhiteListMetas.size() == 1);
        for (OwnerWhiteList userWhiteListMeta : userWhiteListMetas) {
            JSONObject user = new JSONObject();
            user.put("id", Common.getOwnerIdByName(userWhiteListMeta.getOwnerName()));
            user.put("name", Common.dataMasking(userWhiteListMeta.getOwnerName(), needMasking, true));
            user.put("creationTime", userWhiteListMeta.getCreateTime());
            ja.put(user);
        }
        // nextMarker is left out on the last page, whereas the lifecycle listing always writes it.
        if (StringUtils.isNotBlank(marker)) {
            userWhiteList.put("nextMarker", marker);
        }
        userWhiteList.put("users", ja);
        return userWhiteList;
    }

    private static void downloadUserWhiteList(HttpServletResponse resp, String downloadFileName, WhiteListMeta.Type type) throws IOException, JSONException {
        // Starts with a null marker and no name filter, so the export covers the whole list of the
        // given type.
        String marker = null;
        JSONObject userWhiteList = new JSONObject();
        JSONArray ja = new JSONArray();
        int index = 1;
        do {
            // Pages hold 100 rows, plus one extra row for the marker, as in
            // batchSelectUserWhiteList.
            int pageSize = 101;
            List<OwnerWhiteList> listOfUserWhiteList = client.listUserWhiteList(type, null, marker, pageSize);
            marker = getMarker(listOfUserWhiteList, 100);
            for (OwnerWhiteList userWhiteListMeta : listOfUserWhiteList) {
                JSONObject user = new JSONObject();
                user.put("id", Common.getOwnerIdByName(userWhiteListMeta.getOwnerName()));
                // Exported names are always masked, whatever the size of the list.
                user.put("name", Common.dataMasking(userWhiteListMeta.getOwnerName(), true, true));
                user.put("createTime", Misc.formatyyyymmddhhmmss(new Date(userWhiteListMeta.getCreateTime())));
                // index keeps counting across pages, so rows are numbered 1 to n over the whole
                // export.
                user.put("index", index++);
                ja.put(user);
            }
        } while (StringUtils.isNotBlank(marker));
        userWhiteList.put("users", ja);
        String body = CSVUtils.outNonUsageCsv(CSVUtils.ManagementType.MANAGEMENT_USER_WHITE_LIST, userWhiteList);
        Common.writeResponseEntity(resp, body, "csv", downloadFileName);
    }

    /**
     * Removes the extra row from the caller's list in place. The list must therefore be mutable,
     * and the page sent back holds at most pageSize rows. Returns an empty string, never null,
     * when nothing was cut.
     */
    private static String getMarker(List<OwnerWhiteList> listOfUserWhiteList, int pageSize) {
        String marker = "";
        if (listOfUserWhiteList.size() > pageSize) {
            marker = listOfUserWhiteList.get(pageSize).getOwnerName();
            listOfUserWhiteList.remove(pageSize);
        }
        return marker;
    }

    private static UserWhiteListCheck checkAndBuildWhiteList(Set<String> nameSet, WhiteListMeta.Type type) throws Exception {
        // One check object is reused for every name. Its name, status and code are overwritten
        // each time and read by buildException, while the valid entries and the aggregate
        // exception build up across the loop.
        UserWhiteListCheck check = new UserWhiteListCheck(type);
        for (String name : nameSet) {
            // setName must come first, because both getWhiteListInstance and checkValid read the
            // current name.
            check.setName(name);
            OwnerWhiteList ownerWhiteList = check.getWhiteListInstance();
            if (checkValid(check)) {
                check.addOwnerWhiteList(ownerWhiteList);
            }
        }
        return check;
    }

    /**
     * 此处进行两步的验证，首先根据whiteList校验用户信息是否已经存在，如果不存在再查询用户信息是否真的存在
     */
    private static boolean checkValid(UserWhiteListCheck check) throws Exception {
        String name = check.getName();
        OwnerMeta owner = new OwnerMeta(name);
        // The whitelist lookup runs first, so a name that is already listed reports Exist and
        // never reaches the owner lookup.
        if (client.userWhiteListSelect(check.getWhiteListInstance())) {
            check.setStatus(400);
            check.setCode("Exist");
            buildException(check);
            return false;
        } else if (StringUtils.isBlank(name) || !client.ownerSelect(owner)) {
            check.setStatus(400);
            check.setCode("Invalid");
            buildException(check);
            return false;
        }
        return true;
    }

    private static void buildException(UserWhiteListCheck check) {
        // Copies the current status, code and name into a new entry, so the check object can
        // change for the next name without altering errors already recorded.
        MultilBaseException multiBaseInvalid = new MultilBaseException(check.getStatus(), check.getCode(), check.getName());
        check.exception.appendException(multiBaseInvalid);
    }

    private static void bindAndInsertMFAWhiteList(UserWhiteListCheck checkResult) {
        for (OwnerWhiteList ownerWhiteList : checkResult.getOwnerWhiteList()) {
            String name = ownerWhiteList.getOwnerName();
            try {
                // The account id comes from an OwnerMeta built from the name alone; this method
                // does no owner lookup.
                OwnerMeta ownerMeta = new OwnerMeta(name);
                String accountId = ownerMeta.getAccountId();
                LOG.info("start init iam. accountId:" + accountId);
                MFAService.initMfaCreator(accountId);
            } catch (Exception e) {
                LOG.error("initial mfa fail." + e.getMessage(), e);
                checkResult.setStatus(500);
                checkResult.setCode("AddFail");
                checkResult.setName(name);
                buildException(checkResult);
                // If MFA setup fails, the name is skipped, so no whitelist row is written for it.
                continue;
            }
            try {
                // An insert failure after a successful setup is recorded the same way, and the
                // setup is not undone.
                client.userWhiteListInsert(ownerWhiteList);
            } catch (Exception e) {
                LOG.error("insert mfa whitelist fail." + e.getMessage(), e);
                checkResult.setStatus(500);
                checkResult.setCode("AddFail");
                checkResult.setName(name);
                buildException(checkResult);
            }
        }
    }

    /**
     * bucket lifecycle whitelist
     * GET: list or export, DELETE: remove buckets, POST: add a bucket, PUT: update a bucket's rules
     */
    private static void handleLifecycle(HttpServletRequest req, HttpServletResponse resp, InputStream input) throws BaseException, IOException, JSONException {
        String method = req.getMethod();
        if (method.equalsIgnoreCase(HttpMethod.GET.toString())) {
            getLifecycleWhiteList(req, resp);
            return;
        }
        //delete bucket lifeCycle
        if (method.equalsIgnoreCase(HttpMethod.DELETE.toString())) {
            String bucketNames = req.getParameter("bucketNames");
            Set<String> bucketNameSets = checkParameter(bucketNames, "bucketNames");
            for (String bucketName : bucketNameSets) {
                // Each name must already have a lifecycle entry. The first missing one throws,
                // after the names before it in the set have already been passed to
                // moveLifecycleWhiteListToHistory.
                LifecycleWhiteListMeta oldMeta = checkBucketLifecycleExist(bucketName);
                client.moveLifecycleWhiteListToHistory(oldMeta);
            }
            return;
        }
        // POST and PUT both need an existing bucket. Any other method also runs this check and
        // then does nothing.
        String bucketName = req.getParameter("bucketName");
        BucketMeta bucketMeta = checkBucket(bucketName);
        if (method.equalsIgnoreCase(HttpMethod.POST.toString())) {
            // An add is refused when the bucket already has a lifecycle entry, so changing
            // existing rules goes through PUT.
            if (client.selectLifecycleWhiteList(bucketName).getExist()) {
                throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "BucketLifecycleExists", "Bucket lifecycle already exists");
            }
            // For POST, the rules come from the stream passed in by the caller.
            List<Rule> rules = checkBucketLifecycleRules(input);
            LifecycleWhiteListMeta lifecycle = new LifecycleWhiteListMeta(bucketMeta.getOwnerId(), bucketName, rules);
            client.insertLifecycleWhiteList(lifecycle);
        }
        //put bucket lifecycle
        else if (method.equalsIgnoreCase(HttpMethod.PUT.toString())) {
            // PUT needs an existing entry, which is handed to updateLifecycleWhiteList together
            // with the new one.
            LifecycleWhiteListMeta oldLifecycleMeta = checkBucketLifecycleExist(bucketName);
            List<Rule> rules;
            // The request stream is read here and closed by try-with-resources once the rules are
            // parsed.
            try (InputStream inputStream = req.getInputStream()) {
                rules = checkBucketLifecycleRules(inputStream);
            }
            // A file holding only the header, or only prefix-only rows with blank prefixes, yields
            // no rules and leaves the stored entry unchanged without an error.
            if (!rules.isEmpty()) {
                LifecycleWhiteListMeta newMeta = new LifecycleWhiteListMeta(bucketMeta.getOwnerId(), bucketName, rules);
                client.updateLifecycleWhiteList(newMeta, oldLifecycleMeta);
            }
        }
    }

    /**
     * check the param value  whether is null or split by ','
     *
     * @param parameterValue   parameterValue
     * @param parameterKey     parameterKey
     * @return Set<String>
     */
    public static Set<String> checkParameter(String parameterValue, String parameterKey) throws BaseException {
        Common.checkParameterInvalid(parameterValue, parameterKey);
        // Leading or trailing commas are refused with 403 before splitting. Otherwise split would
        // yield an empty first item, or drop the trailing one without notice.
        if (parameterValue.startsWith(",") || parameterValue.endsWith(",")) {
            throw new BaseException(403, parameterKey + " start or end with ','");
        }
        // LinkedHashSet drops duplicates but keeps first-seen order, so a,b,a gives [a, b]. Empty
        // items between commas remain, so a,,b gives a, an empty string and b, and callers must
        // reject the blank one.
        Set<String> parameterSet = Sets.newLinkedHashSet(Arrays.asList(parameterValue.split(",")));
        if (CollectionUtils.isEmpty(parameterSet)) {
            throw new BaseException(403, parameterKey + " is empty.");
        }
        return parameterSet;
    }

    /**
     * get bucketlifecycle list by pagination, max 1000
     *
     * @param req               req
     * @param resp              resp
     */
    private static void getLifecycleWhiteList(HttpServletRequest req, HttpServletResponse resp) throws BaseException, IOException, JSONException {
        String bucketName = req.getParameter("bucketName");
        String fileName = req.getParameter("downloadFileName");
        if (StringUtils.isNotBlank(fileName)) {
            Common.checkParameterInvalid(fileName, "downloadFileName");
            // With a bucket name, only that bucket's rules are exported. Without one,
            // downloadLifecycleWhiteList lists using that blank value as the bucket prefix.
            if (StringUtils.isNotBlank(bucketName)) {
                //export one bucket:download file by export button
                downloadOneBucketRule(resp, fileName, bucketName);
                return;
            }
            //download file,export more bucket_name
            downloadLifecycleWhiteList(fileName, bucketName, resp);
            return;
        }
        String marker = req.getParameter("marker");
        String maxKeys = req.getParameter("maxKeys");
        Common.checkParameterInvalid(maxKeys, "maxKeys");
        int maxKey;
        try {
            maxKey = Integer.parseInt(maxKeys);
        } catch (IllegalArgumentException e) {
            // A non-numeric maxKeys is reported with the range message and the same 400 status as
            // an out-of-range value.
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "maxKeys not in range [1~1000]");
        }
        Common.checkNumRange(1, 1000, maxKey);

        // One extra row decides truncation, as in the user listings. The trimming happens in
        // parseLifecycleWhiteList.
        int pageSize = maxKey + 1;
        List<LifecycleWhiteListMeta> lifecycleList = client.listLifecycleWhiteListByBucketPrefix(bucketName, marker, pageSize);
        Common.writeJsonResponseEntity(resp, parseLifecycleWhiteList(lifecycleList, maxKey, marker));
    }

    /**
     *  export one bucket return the proper body
     * @param resp              resp
     * @param fileName          fileName
     * @param bucketName        bucketName
     * @throws IOException      IOException
     * @throws BaseException    BaseException
     * @throws JSONException    JSONException
     */
    private static void downloadOneBucketRule(HttpServletResponse resp, String fileName, String bucketName) throws IOException, BaseException, JSONException {
        LifecycleWhiteListMeta meta = client.selectLifecycleWhiteList(bucketName);
        if (!meta.getExist()) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "NoSuchBucketLifecycle", "Bucket lifecycle not exist");
        }
        // A single bucket's rows are numbered from 1.
        int order = 1;
        JSONArray downloadLifecycleRule = new JSONArray();
        buildJson(meta, order, downloadLifecycleRule);
        outCsv(downloadLifecycleRule, resp, fileName);
    }

    private static String parseLifecycleWhiteList(List<LifecycleWhiteListMeta> lifecycleList, int maxKey, String marker) throws JSONException {
        JSONObject lifecycleWhiteJo = new JSONObject();
        // getNextMarker first trims the list to maxKey rows, so the array below never holds the
        // extra row.
        String nextMaker = getNextMarker(lifecycleList, maxKey);
        //a next marker means the list is truncated
        boolean isTruncated = StringUtils.isNotBlank(nextMaker);
        lifecycleWhiteJo.put("isTruncated", isTruncated);
        // nextMarker is written even when empty. With maxKeys 2 and 3 rows back, isTruncated is
        // true and nextMarker is the third bucket's name; with 2 rows back, isTruncated is false
        // and nextMarker is an empty string.
        lifecycleWhiteJo.put("nextMarker", nextMaker);
        lifecycleWhiteJo.put("maxKeys", maxKey);
        // A null request marker leaves the key out, because org.json's put removes a key that is
        // given null.
        lifecycleWhiteJo.put("marker", marker);
        JSONArray rules = new JSONArray();
        for (LifecycleWhiteListMeta meta : lifecycleList) {
            JSONObject rule = new JSONObject();
            rule.put("bucketName", meta.getBucketName());
            // creationTime is the start effective time in its stored numeric form, while the
            // export formats the same value as a date.
            rule.put("creationTime", meta.getStartEffectiveTime());
            rules.put(rule);
        }
        lifecycleWhiteJo.put("lifecycle", rules);
        return lifecycleWhiteJo.toString();
    }

    /**
     *  begin deal more bucket rule
     * @param downloadFileName downloadFileName
     * @param bucketName       bucketName
     * @param resp             resp
     * @throws IOException     IOException
     * @throws JSONException   JSONException
     */
    private static void downloadLifecycleWhiteList(String downloadFileName, String bucketName, HttpServletResponse resp) throws IOException, JSONException {
        String marker = null;
        JSONArray downloadLifecycle = new JSONArray();
        // Each round fetches 101 rows and keeps 100, looping until a round returns 100 rows or
        // fewer.
        int pageSize = 101;
        int order = 1;
        do {
            List<LifecycleWhiteListMeta> whiteListMetas = client.listLifecycleWhiteListByBucketPrefix(bucketName, marker, pageSize);
            marker = getNextMarker(whiteListMetas, 100);
            for (LifecycleWhiteListMeta meta : whiteListMetas) {
                // Each bucket adds one row per rule. order starts again at 1 for every bucket,
                // because buildJson receives it by value.
                buildJson(meta, order, downloadLifecycle);
            }
        } while (StringUtils.isNotBlank(marker));
        outCsv(downloadLifecycle, resp, downloadFileName);
    }

    private static void outCsv(JSONArray downloadLifecycle, HttpServletResponse resp, String downloadFileName) throws JSONException, IOException {
        String body = ManageDownloadCsvUtil.outLifecycleWhiteList(ManageDownloadCsvUtil.ManagementType.MANAGEMENT_LIFECYCLE_WHITE_LIST, downloadLifecycle);
        // The CSV text from ManageDownloadCsvUtil is sent as a csv attachment under the requested
        // file name.
        Common.writeResponseCsvWithBom(resp, body, "csv", downloadFileName);
    }

    private static void buildJson(LifecycleWhiteListMeta meta, int order, JSONArray downloadLifecycle) throws JSONException {
        List<Rule> ruleList = meta.getRuleList();
        for (Rule rules : ruleList) {
            JSONObject rule = new JSONObject();
            // order is this call's own copy, so it counts 1, 2, 3 over this bucket's rules only
            // and never advances the caller's counter.
            rule.put("order", order++);
            rule.put("bucket", meta.getBucketName());
            rule.put("Prefix", rules.getPrefix());
            // Days is left out when it equals -1, and Date is left out when absent, so a row may
            // carry either, both or neither.
            if (rules.getExpirationInDays() != -1) {
                rule.put("Days", rules.getExpirationInDays());
            }
            if (rules.getExpirationDate() != null) {
                Date date = rules.getExpirationDate();
                String time = Misc.formatyyyymmdd(date);
                rule.put("Date", time);
            }
            // addTime is the same for every rule of a bucket: the entry's start effective time,
            // formatted as date and time.
            String addTime = Misc.formatyyyymmddhhmmss(new Date(meta.getStartEffectiveTime()));
            rule.put("addTime", addTime);
            downloadLifecycle.put(rule);
        }
    }

    /**
     * Same trimming as getMarker, but keyed by bucket name. It changes the caller's list and
     * returns an empty string when nothing was cut.
     */
    private static String getNextMarker(List<LifecycleWhiteListMeta> whiteListMetas, int pageSize) {
        String nextMarker = "";
        if (whiteListMetas.size() > pageSize) {
            nextMarker = whiteListMetas.get(pageSize).getBucketName();
            whiteListMetas.remove(pageSize);
        }
        return nextMarker;
    }

    /**
     * check the bucket is exist in bucketlifecycletablele
     */
    private static LifecycleWhiteListMeta checkBucketLifecycleExist(String bucketName) throws BaseException, IOException {
        // Used by DELETE and PUT to load the current entry, which PUT needs as the old value for
        // its update.
        LifecycleWhiteListMeta lifecycleWhiteListMeta = client.selectLifecycleWhiteList(bucketName);
        LOG.info("buketName:" + bucketName);
        if (!lifecycleWhiteListMeta.getExist()) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "NoSuchBucketLifecycle", "Bucket lifecycle not exist ");
        }
        return lifecycleWhiteListMeta;
    }

    private static List<Rule> checkBucketLifecycleRules(InputStream input) throws BaseException, IOException {
        BucketLifecycleConfiguration lifecycleRules = readInputAndBuildRules(input);
        // The count is checked before the detailed validation, so more than 1000 rows fail at once
        // with TooManyRules.
        if (lifecycleRules.getRules() != null && lifecycleRules.getRules().size() > 1000) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "TooManyRules", "More than 1,000 rules.");
        }
        // Rules marked by the row parsers, with -2 days or INVALID_DATE, are handed to this check
        // together with the rest.
        OpBucket.checkLifecycleRule(lifecycleRules);
        return lifecycleRules.getRules();
    }

    /**
     * read the inputstream  from HttpServletRequest for create a  list rules
     */
    private static BucketLifecycleConfiguration readInputAndBuildRules(InputStream input) throws BaseException, IOException {
        BucketLifecycleConfiguration lifecycleRules = new BucketLifecycleConfiguration();
        List<Rule> rulesList = new ArrayList<>();
        // A decoder made by newDecoder reports malformed bytes instead of replacing them. Input
        // that is not UTF-8 therefore raises MalformedInputException, which is turned into a 400
        // below.
        CharsetDecoder decoder = Consts.CS_UTF8.newDecoder();
        InputStreamReader inputReader = new InputStreamReader(input, decoder);
        BufferedReader br = new BufferedReader(inputReader);
        int i = 0;
        try {
            String line;
            while ((line = br.readLine()) != null) {
                LOG.info("lifecycle rule:" + line);
                i++;
                // The first line must be the header, so data rows start from the second line.
                if (i == 1) {
                    checkCSVColumn(line);
                    continue;
                }
                //Prefix, Days, Date
                //Prefix, Days
                //Prefix
                String[] rules = line.split(",");
                if (rules.length > 3) {
                    throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidRequest", "The number of imported rules exceeds three columns.");
                }
                /**
                 * if .length == 1 : Prefix
                 */
                if (rules.length == 1) {
                    setPrefix(rules, rulesList);
                }
                /**
                 * if .length == 2 : Prefix, Days
                 */
                else if (rules.length == 2) {
                    setPrefixAndDays(rules, rulesList);
                }
                /**
                 * if .length == 3 : Prefix, Days, Date
                 */
                else if (rules.length == 3) {
                    setPrefixAndDate(rules, rulesList);
                }
            }
            lifecycleRules.setRules(rulesList);
            return lifecycleRules;
        } catch (MalformedInputException e) {
            // Raised by the reader while readLine decodes, so any row can trigger it, not only the
            // header.
            LOG.error(e.getMessage(), e);
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "InvalidRequest", "The encoding format of the imported lifecycle rule file is not UTF-8.");
        }
    }

    /**
     * Handles a row that holds only a prefix. A blank line also lands here as one empty column and
     * adds nothing.
     */
    private static void setPrefix(String[] rules, List<Rule> rulesList) {
        Rule rule = new Rule();
        //a blank prefix is skipped
        if (StringUtils.isNotBlank(rules[0])) {
            rule.setPrefix(rules[0]);
            rule.setStatus("Enabled");
            rulesList.add(rule);
        }
    }

    /**
     * Unlike setPrefix, this keeps the row even when the prefix is blank. The Days and Date
     * setters are not called when their columns are blank.
     */
    private static void setPrefixAndDate(String[] rules, List<Rule> rulesList) {
        Rule rule = new Rule();
        rule.setPrefix(rules[0]);
        //if .length ==3 : Prefix, Days, Date
        if (StringUtils.isNotBlank(rules[1])) {
            try {
                rule.setExpirationInDays(Integer.parseInt(rules[1]));
            } catch (NumberFormatException e) {
                //-2 means that Days is not a number
                rule.setExpirationInDays(-2);
            }
        }
        // Double quotes are removed and the text trimmed only after the slashes are replaced, so
        // "2017/11/11" with quotes ends up as 2017-11-11.
        if (StringUtils.isNotBlank(rules[2])) {
            String sourceTime = rules[2];
            //2017/11/11 ====> 2017-11-11
            if (sourceTime.contains("/")) {
                sourceTime = sourceTime.replace("/", "-");
            }
            if (sourceTime.contains("\"")) {
                sourceTime = sourceTime.replace("\"", "").trim();
            }
            try {
                //shift by 8 hours
                long expirationTs = Misc.formatyyyymmdd(sourceTime).getTime() + 28800000L;
                String time = Misc.formatIso8601time(expirationTs);
                Date expirationDate = ServiceUtils.parseIso8601Date(time);
                rule.setExpirationDate(expirationDate);
            } catch (ParseException e) {
                //mark the date as invalid
                rule.setExpirationDate(BucketLifecycleConfiguration.INVALID_DATE);
            }
        }
        rule.setStatus("Enabled");
        rulesList.add(rule);
    }

    /**
     * Handles Prefix and Days rows. The prefix is kept even when blank, and a blank Days column
     * leaves setExpirationInDays uncalled.
     */
    private static void setPrefixAndDays(String[] rules, List<Rule> rulesList) {
        Rule rule = new Rule();
        rule.setPrefix(rules[0]);
        //if .length == 2 : Prefix, Days
        if (StringUtils.isNotBlank(rules[1])) {
            try {
                rule.setExpirationInDays(Integer.parseInt(rules[1]));
            } catch (NumberFormatException e) {
                //-2 means that Days is not a number
                rule.setExpirationInDays(-2);
            }
        }
        rule.setStatus("Enabled");
        rulesList.add(rule);
    }

    /**
     * Checks the header only by name and position. Every wrong column is logged before one 400 is
     * thrown, so the log shows all mismatches at once.
     */
    private static void checkCSVColumn(String fileHeader) throws BaseException {
        boolean isInvalidHeader = false;
        String[] index = fileHeader.split(",");
        // Trailing empty fields are dropped by split, so Prefix,Days,Date, passes while
        // Prefix,Days, fails here.
        if (index.length != 3) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "LifecycleRuleValidationFailed", "The header name or the order of the list is incorrect");
        }
        String prefix = index[0];
        // \ufeff 为 bom
        if (prefix.startsWith("\ufeff")) {
            // A file saved with a UTF-8 byte order mark starts with U+FEFF after decoding.
            // Dropping that character lets the first column still match Prefix.
            prefix = prefix.replace("\ufeff", "");
        }
        if (!prefix.equalsIgnoreCase("Prefix")) {
            isInvalidHeader = true;
            LOG.error("Prefix has error:" + index[0]);
        }
        if (!index[1].equalsIgnoreCase("Days")) {
            isInvalidHeader = true;
            LOG.error("Days has error:" + index[1]);
        }
        if (!index[2].equalsIgnoreCase("Date")) {
            isInvalidHeader = true;
            LOG.error("Date has error:" + index[2]);
        }
        if (isInvalidHeader) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "LifecycleRuleValidationFailed", "The header name or the order of the list is incorrect");
        }
    }

    //check bucket whether is exist in metaclient
    private static BucketMeta checkBucket(String bucketName) throws BaseException, IOException {
        LOG.info("bucketName:" + bucketName);
        Common.checkParameterInvalid(bucketName, "bucketName");
        BucketMeta bucketMeta = new BucketMeta(bucketName);
        // The returned meta supplies the owner id stored with the POST and PUT lifecycle entries.
        if (!client.bucketSelect(bucketMeta)) {
            throw new BaseException(HttpServletResponse.SC_BAD_REQUEST, "NoSuchBucket", "Bucket not exist");
        }
        return bucketMeta;
    }
}
