/*
 * Loads line-based configuration files into memory: credential lists as AkSkInfoPair source/target
 * pairs, and a source-to-target bucket rename map. Every loader skips blank lines and lines
 * starting with "#", counting them as ignored. Each loader stops at the first malformed line by
 * throwing IOException, which its catch block logs and rethrows to the caller.
 * getLastDisponseAkPos then checks a loaded list for the source access key recorded by an earlier
 * run.
 */
package cn.synoza.oos.migrate.utils;

import cn.synoza.oos.migrate.model.AkSkInfo;
import cn.synoza.oos.migrate.model.AkSkInfoPair;
import cn.synoza.oos.migrate.model.MigrationInfo;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScanUtils {
    private static final Log log = LogFactory.getLog(ScanUtils.class);

    /**
     * 扫描Aksk文件
     */
    public static List<AkSkInfoPair> loadAksk(String akskFilePath, String akskSpliter) throws IOException{
        List<AkSkInfoPair> akSkInfos = new ArrayList<AkSkInfoPair>();
        int lineNo = 0;
        int ignoreLineCount = 0;
        try (Scanner scanner = new Scanner(new File(akskFilePath))){
            AkSkInfo akskInfo = null;
            // hasNext needs a remaining token, so whitespace-only lines at the end of the file end
            // the loop rather than being counted as ignored.
            while (scanner.hasNext()){
                lineNo++;
                String line = scanner.nextLine();
                if (line == null || line.trim().length() ==0 ){
                    log.info("Empty line ignore. Line No:"+lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                } else if (line.startsWith("#")){
                    log.info("Comment out line ignore. Line No:" + lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                }

                // String.split drops trailing empty fields, so "a:b:c:d:" with ":" gives four
                // fields and no key prefix is set.
                String[] aksk = line.split(akskSpliter);
                if (aksk.length ==2 ){
                    String ak = aksk[0];
                    String sk = aksk[1];
                    akskInfo = new AkSkInfo(ak, sk);
                    // A single AkSkInfo instance is placed in both the source and the target slot.
                    akSkInfos.add(new AkSkInfoPair(akskInfo, akskInfo));
                }else if (aksk.length ==4) {
                    String ak = aksk[0];
                    String sk = aksk[1];
                    akskInfo = new AkSkInfo(ak, sk);
                    AkSkInfo targetAkskInfo = new AkSkInfo(aksk[2], aksk[3]);
                    akSkInfos.add(new AkSkInfoPair(akskInfo, targetAkskInfo));
                }else if (aksk.length ==5) {
                    String ak = aksk[0];
                    String sk = aksk[1];
                    akskInfo = new AkSkInfo(ak, sk);
                    AkSkInfo targetAkskInfo = new AkSkInfo(aksk[2], aksk[3]);
                    targetAkskInfo.setKeyPrefix(aksk[4]);
                    akSkInfos.add(new AkSkInfoPair(akskInfo, targetAkskInfo));
                }
                else {
                    log.error("Error Line Format. Line No:"+lineNo +" akskSpliter:"+akskSpliter+" content:"+line);
                    throw new IOException("Error Line Format. Line No:"+lineNo +" akskSpliter:"+akskSpliter+" content:"+line);
                }
            }

        }catch (IOException e){
            log.error(e.getMessage(),e);
            throw e;
        }
        log.info("Aksk file. read finish. total:"+akSkInfos.size()+" lineCount:"+lineNo+" ignoreLine:"+ignoreLineCount);

        return akSkInfos;
    }

    /**
     * 扫描Aksk文件
     */
    public static List<AkSkInfoPair> loadAkskWithMigrateTime(String akskFilePath, String akskSpliter) throws IOException{
        List<AkSkInfoPair> akSkInfos = new ArrayList<AkSkInfoPair>();
        int lineNo = 0;
        int ignoreLineCount = 0;
        try (Scanner scanner = new Scanner(new File(akskFilePath))){
            AkSkInfo akskInfo = null;
            while (scanner.hasNext()){
                lineNo++;
                String line = scanner.nextLine();
                if (line == null || line.trim().length() ==0 ){
                    log.info("Empty line ignore. Line No:"+lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                } else if (line.startsWith("#")){
                    log.info("Comment out line ignore. Line No:" + lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                }

                String[] aksk = line.split(akskSpliter);
                if (aksk.length ==5) {
                    //[source_ak]:[source_sk]:[target_ak]:[target_sk]:[migration_time]
                    String ak = aksk[0];
                    String sk = aksk[1];
                    akskInfo = new AkSkInfo(ak, sk);
                    MigrationInfo targetAkskInfo = new MigrationInfo(aksk[2], aksk[3]);
                    try {
                        targetAkskInfo.setMigrationDate(aksk[4]);
                    } catch (ParseException e) {
                        throw new IOException("Error date Format. Line No:"+lineNo +" date:"+aksk[4]);
                    }
                    akSkInfos.add(new AkSkInfoPair(akskInfo, targetAkskInfo));
                }
                else {
                    log.error("Error Line Format. Line No:"+lineNo +" akskSpliter:"+akskSpliter+" content:"+line);
                    throw new IOException("Error Line Format. Line No:"+lineNo +" akskSpliter:"+akskSpliter+" content:"+line);
                }
            }

        }catch (IOException e){
            log.error(e.getMessage(),e);
            throw e;
        }
        log.info("Aksk file. read finish. total:"+akSkInfos.size()+" lineCount:"+lineNo+" ignoreLine:"+ignoreLineCount);

        return akSkInfos;
    }

    /**
     * 如果列表中找到上次处理的ak，返回列表长度-1，否则返回0
     */
    public static int getLastDisponseAkPos(String logLastAk, List<AkSkInfoPair> akSkInfos) {
        int currentAkskPos = 0;
        for(AkSkInfoPair pair:akSkInfos){
            AkSkInfo akskInfo = pair.source;
            // Every match sets the result to the last index, not to the index of the match. For
            // three pairs with a match at index 0 the result is 2. With a null logLastAk, no match
            // or an empty list, the result is 0.
            if (logLastAk!=null && akskInfo.getAk().equals(logLastAk)){
                currentAkskPos=akSkInfos.size()-1;
                log.info("found pre time aksk:"+akskInfo.getAk()+" pos:"+currentAkskPos);
            }
        }
        return currentAkskPos;
    }


    /**
     * A null path leaves the map untouched, while a path that does not exist is an error. Lines
     * are always split on ":", and a repeated source bucket overwrites the earlier target in the
     * map.
     */
    public static void loadBucketRenameConfig(HashMap<String, String> bucketRenameMap, String bucketRenameFilePath) throws IOException{
        int lineNo = 0;
        int ignoreLineCount = 0;
        if (bucketRenameFilePath==null){
            log.info("no bucketRenameFilePath, ignore.");
            return ;
        }
        File file = new File(bucketRenameFilePath);
        if (!file.exists()){
            throw new IOException("Bucket Rename File Not Exist.path:"+bucketRenameFilePath);
        }
        try (Scanner scanner = new Scanner(file)){
            while (scanner.hasNext()){
                lineNo++;
                String line = scanner.nextLine();
                if (line == null || line.trim().length() ==0 ){
                    log.info("Empty line ignore. Line No:"+lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                } else if (line.startsWith("#")){
                    log.info("Comment out line ignore. Line No:" + lineNo +" content:"+line);
                    ignoreLineCount++;
                    continue;
                }

                String[] bucets = line.split(":");
                if (bucets.length ==2 ){
                    String bucketS = bucets[0];
                    String bucketT = bucets[1];
                    log.info("found bucket rename config. rename: "+bucketS+" to:"+bucketT);
                    bucketRenameMap.put(bucketS, bucketT);
                }
                else {
                    // The message reuses the "akskSpliter" label even though the separator here is
                    // the fixed ":".
                    log.error("Error Line Format. Line No:"+lineNo +" akskSpliter:"+":"+" content:"+line);
                    throw new IOException("Error Line Format. Line No:"+lineNo +" akskSpliter:"+":"+" content:"+line);
                }
            }

        }catch (IOException e){
            log.error(e.getMessage(),e);
            throw e;
        }
        log.info("bucketRename file. read finish. total:"+bucketRenameMap.size()+" lineCount:"+lineNo+" ignoreLine:"+ignoreLineCount);
    }





}
