/*
 * Serves the index backup screens by reading the configured list of search-index cores (rows with
 * base_url, core, shard and leader) from MPIIndexBackupModel and adding each core's stored
 * needBackup flag to them. It also drives the cores' HTTP replication and restore handlers,
 * reading each plain-text JSON reply into a Map with Jackson. Each handler fills the shared res
 * map: either the service's JSON reply plus code 200 and a message, or a "body" entry. The flag
 * map is keyed by base_url + "/" + core, and the same key is built when reading and when writing
 * it. The daily backup time is kept in the Quartz trigger "indexBackupTrigger" and mirrored into
 * the Spring schedule XML.
 */
package com.dallavan.mpi.service;

import com.dallavan.mpi.model.MPIIndexBackupModel;
import com.dallavan.mpi.model.ModelDataOperationException;
import com.dallavan.mpi.util.SchemaUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import ctd.resource.ResourceCenter;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.quartz.CronTriggerBean;

public class MPIIndexBackupService  extends MPIAbstractService {
    Logger logger = LoggerFactory.getLogger(MPIIndexBackupService.class);
    /**
     * 获取需要展示的数据
     * @param req
     * @param res
     * @param ctx
     * @throws ServiceException
     */
    public void doLoad(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        MPIIndexBackupModel indexBackupModel = new MPIIndexBackupModel(ctx);
        try {
            Map<String,Object> body = (Map<String, Object>) req.get("body");
            // Rows are matched on both base_url and core because the same core name can be served
            // from several base URLs.
            List<Map<String,Object>> list = indexBackupModel.queryList();
            Map<String,String> needBackupMap = indexBackupModel.getNeedBackup();
            for (Map<String,Object> map : list) {
                if (body.get("base_url").equals(map.get("base_url")) && body.get("core").equals(map.get("core"))){
                    String need = needBackupMap.get(map.get("base_url").toString().concat("/").concat(map.get("core").toString()));
                    // Cores with no stored flag report "0", so the form always gets a value; if no
                    // row matches, res gets no body at all.
                    map.put("needBackup",need==null?"0":need);
                    res.put("body",SchemaUtil.setDictionaryMassageForForm(map, "mpi.schema.MPI_IndexBackup"));
                    break;
                }
            }
        } catch (ModelDataOperationException e) {
            logger.error(e.getMessage(), e);
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        }
    }

   /**
    * 恢复数据
    * @param req
    * @param res
    * @param ctx
    * @throws ServiceException
    */
    public void doRestore(Map<String, Object> req, Map<String, Object> res,Context ctx) throws ServiceException {
        Map<String,Object> params = (Map<String, Object>) req.get("body");
        URL url;
        try {
            // Only a base_url/core pair found in the configured list may be turned into a request
            // URL, since both are put into the URL unencoded.
            if (!isKnownCore(ctx, params.get("base_url"), params.get("core"))) {
                throw new ServiceException(5002, "恢复失败:[未知的索引地址]");
            }
            StringBuffer restoreUrl = new StringBuffer("");
            restoreUrl.append(params.get("base_url")).append("/").append(params.get("core")).append("/")
                    .append("restore").append("?").append("command").append("=").append("restore")
                    .append("&").append("fileName").append("=")
                    .append(URLEncoder.encode(String.valueOf(params.get("fileName")), "UTF-8"))
                    .append("&").append("wt").append("=").append("json");
            url = new URL(restoreUrl.toString());
            StringBuffer responseBuffer = new StringBuffer("");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String line = null;
                while ((line =reader.readLine()) != null) {
                    responseBuffer.append(line);
                }
            }
            // The whole JSON reply is merged into res, so the caller also sees the remote fields
            // beyond status.
            res.putAll(new ObjectMapper().readValue(responseBuffer.toString(),Map.class));
            // A reply whose status is not "OK" is still returned as is, without code or msg, and
            // no exception is raised.
            if ("OK".equals(res.get("status"))){
                res.put("code",200);
                res.put("msg","恢复成功");
            }
        }catch (IOException e){
            logger.error(e.getMessage(), e);
            // Connection, HTTP and JSON parse failures all arrive here as IOException and are
            // reported with code 5002.
            throw new ServiceException(5002, "恢复失败:[" + e.getMessage() + "]");
        }catch (ModelDataOperationException e){
            logger.error(e.getMessage(), e);
            throw new ServiceException(e.getCode(), "恢复失败:[" + e.getMessage() + "]");
        }
    }

    /**
     * Compares by string form, so null on both sides matches as "null". Reloads the configured
     * list on every call. The index overview's load uses it too.
     */
    static boolean isKnownCore(Context ctx, Object baseUrl, Object core) throws ModelDataOperationException {
        // Each call issues a fresh query, so a core added to the configuration is accepted on the
        // next request without restart.
        List<Map<String,Object>> list = new MPIIndexBackupModel(ctx).queryList();
        for (Map<String,Object> map : list) {
            if (String.valueOf(map.get("base_url")).equals(String.valueOf(baseUrl))
                    && String.valueOf(map.get("core")).equals(String.valueOf(core))) {
                return true;
            }
        }
        return false;
    }
    /**
     * 索引备份
     * @param req
     * @param res
     * @param ctx
     * @throws ServiceException
     */
    public void doBackup(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        try {
            MPIIndexBackupModel indexBackupModel = new MPIIndexBackupModel(ctx);
            List<Map<String,Object>> list = indexBackupModel.queryList();
            Map<String,Object> params = (Map<String, Object>) req.get("body");
            // Groups rows by core + "_" + shard so the next loop can tell how many replicas each
            // shard has.
            Map<String,List<Map<String,Object>>> coreMap = new HashMap<>();
            for (Map<String,Object> map :list) {
                String coreName = map.get("core").toString();
                String shardName = map.get("shard").toString();
                String key = coreName.concat("_").concat(shardName);
                if (coreMap.containsKey(key)){
                    List<Map<String,Object>> shardList = coreMap.get(key);
                    shardList.add(map);
                }else {
                    List<Map<String,Object>> newShardList = new ArrayList<>();
                    newShardList.add(map);
                    coreMap.put(key,newShardList);
                }
            }
            Map<String,String> needBackupMap = indexBackupModel.getNeedBackup();
            for (Map<String,Object> map :list) {
                String coreName = map.get("core").toString();
                String shardName = map.get("shard").toString();
                // The leader is skipped only when its shard has other replicas, so the backup runs
                // on a replica. For example, shard1 with a leader and one replica backs up only
                // the replica, while a shard whose only row is the leader still backs up that
                // leader.
                if ("true".equals(map.get("leader")) && coreMap.get(coreName.concat("_").concat(shardName)).size() > 1){
                    continue;
                }
                // Only rows for the requested core whose flag is exactly "1" are backed up; a
                // missing flag counts as not wanted.
                if (params.get("core").equals(map.get("core")) && "1".equals(needBackupMap.get(map.get("base_url").toString().concat("/").concat(map.get("core").toString())))){
                    StringBuffer backupUrl = new StringBuffer("");
                    backupUrl.append(map.get("base_url")).append("/").append(map.get("core")).append("/")
                            .append("replication").append("?").append("command").append("=").append("backup")
                            .append("&").append("wt").append("=").append("json");
                    URL url = new URL(backupUrl.toString());
                    StringBuffer responseBuffer = new StringBuffer("");
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                        String line = null;
                        while ((line =reader.readLine()) != null) {
                            responseBuffer.append(line);
                        }
                    }
                    // Each reply overwrites the keys of the previous one, so the status tested
                    // below is that of the last replica called.
                    res.putAll(new ObjectMapper().readValue(responseBuffer.toString(),Map.class));
                }
            }

            // If no row qualified, res holds no status and the method returns without code or
            // message.
            if ("OK".equals(res.get("status"))){
                res.put("code",200);
                res.put("msg","备份成功");
            }
        }catch (IOException e){
            logger.error(e.getMessage(), e);
            throw new ServiceException(5002, "备份失败:[" + e.getMessage() + "]");
        }catch (ModelDataOperationException e){
            logger.error(e.getMessage(), e);
            throw new ServiceException(e.getCode(), "备份失败:[" + e.getMessage() + "]");
    }
    }

    public void doQueryBackupList(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException{
        Map<String,Object> params = (Map<String, Object>) req.get("body");
        // A request without a body is answered with an empty res rather than an error.
        if (params == null){
            return;
        }
        // The body is simplified before use, and the base_url and core read below come from that
        // simplified map.
        params = SchemaUtil.getSimpleValue(params);
        URL url;
        try {
            if (!isKnownCore(ctx, params.get("base_url"), params.get("core"))) {
                throw new ServiceException(4004, "[获取备份列表失败]");
            }
            StringBuffer backupUrl = new StringBuffer("");
            backupUrl.append(params.get("base_url")).append("/").append(params.get("core")).append("/")
                    .append("restore").append("?").append("command").append("=").append("backupfiles")
                    .append("&").append("wt").append("=").append("json");
            url = new URL(backupUrl.toString());
            StringBuffer responseBuffer = new StringBuffer("");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
                String line = null;
                while ((line =reader.readLine()) != null) {
                    responseBuffer.append(line);
                }
            }
            Map<String,Object> httpRes = new ObjectMapper().readValue(responseBuffer.toString(),Map.class);
            // The list under "backupfiles" is passed on unchanged; if the reply has no such key
            // the body is null.
            List<Map<String,Object>> backupList= (List<Map<String,Object>>) httpRes.get("backupfiles");
            res.put("body",backupList);
        }catch (IOException e){
            // For http URLs, java.net reports a 404 reply as FileNotFoundException, so a core
            // without a restore handler maps to code 4004 and other I/O faults map to 6000.
            if (e instanceof FileNotFoundException){
                logger.info("[获取备份列表失败]" + e.getMessage(), e);
                throw new ServiceException(4004,"[获取备份列表失败]",e);
            }else{
                logger.info(e.getMessage(), e);
                throw new ServiceException(6000,"[获取备份列表失败]",e);
            }
        }catch (ModelDataOperationException e){
            logger.info(e.getMessage(), e);
            throw new ServiceException(e.getCode(),"[获取备份列表失败]",e);
        }
    }

    /**
     * 获取需要展示的数据
     * @param req
     * @param res
     * @param ctx
     * @throws ServiceException
     */
    public void doQueryList(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        MPIIndexBackupModel backupModel = new MPIIndexBackupModel(ctx);
        try {
            List<Map<String,Object>> resList = new ArrayList<>();
            List<Map<String,Object>> list = backupModel.queryList();
            // Same grouping by core and shard as in doBackup, so the list shows exactly the rows
            // that doBackup would consider.
            Map<String,List<Map<String,Object>>> coreMap = new HashMap<>();
            for (Map<String,Object> map :list) {
                String coreName = map.get("core").toString();
                String shardName = map.get("shard").toString();
                String key = coreName.concat("_").concat(shardName);
                if (coreMap.containsKey(key)){
                    List<Map<String,Object>> shardList = coreMap.get(key);
                    shardList.add(map);
                }else {
                    List<Map<String,Object>> newShardList = new ArrayList<>();
                    newShardList.add(map);
                    coreMap.put(key,newShardList);
                }
            }
            Map<String,String> needBackupMap = backupModel.getNeedBackup();
            for (Map<String,Object> map :list) {
                String coreName = map.get("core").toString();
                String shardName = map.get("shard").toString();
                    //分片有多个副本时跳过主节点
                    if ("true".equals(map.get("leader")) && coreMap.get(coreName.concat("_").concat(shardName)).size() > 1){
                        continue;
                    }
                    String need = needBackupMap.get(map.get("base_url").toString().concat("/").concat(map.get("core").toString()));
                    // The flag is written into the row maps returned by queryList, with "0"
                    // standing in for an unset flag.
                    map.put("needBackup",need==null?"0":need);
                    resList.add(map);
            }
            res.put("body", SchemaUtil.setDictionaryMassageForList(resList,"mpi.schema.MPI_IndexBackup"));
        } catch (ModelDataOperationException e) {
            logger.info(e.getMessage(), e);
            throw new ServiceException(e);
        }
    }

    /**
     * 更新配置的数据
     * @param req
     * @param res
     * @param ctx
     * @throws ServiceException
     */
    public  void doUpdate(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        List<Map<String,Object>> list = (List<Map<String, Object>>) req.get("body");
        MPIIndexBackupModel indexBackupModel = new MPIIndexBackupModel(ctx);
        try {
            List<Map<String,String>> needBackupList = new ArrayList<>();
            // Each row becomes its own one-entry map from base_url/core to its needBackup string,
            // and the whole list is handed to the model in one call.
            for (Map<String,Object> map :list) {
                Map<String,String> needBackup = new HashMap<>();
                // Both base_url and core must be present; the key is built the same way as in the
                // read paths, so a saved flag is found again by doQueryList.
                needBackup.put(map.get("base_url").toString().concat("/").concat(map.get("core").toString()),
                        map.get("needBackup").toString());
                needBackupList.add(needBackup);
            }
            indexBackupModel.setNeedBackup(needBackupList);
        } catch (ModelDataOperationException e) {
            logger.error(e.getMessage(), e);
            throw new ServiceException(e.getCode(), e.getMessage(), e);
        }
    }


    public void doSaveBackupScheduleInfo(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        try {
            Map<String,Object> body = (Map<String, Object>) req.get("body");
            // scheduleInfo is expected to be a time written as text, such as "...T02:30:00".
            String scheduleInfo = body.get("scheduleInfo").toString();
            // Keeps only the text after the first "T" and splits it on ":". For "...T02:30:00"
            // this gives ["02","30","00"]; with no "T" the whole string is split.
            String[] exps = scheduleInfo.substring(scheduleInfo.indexOf("T") + 1).split(":");
            Scheduler schedule = (Scheduler) AppContextHolder.getBean("scheduler");
            CronTriggerBean indexBackupTrigger = (CronTriggerBean) schedule.getTrigger("indexBackupTrigger","DEFAULT");
            StringBuffer cronExpression = new StringBuffer();
            // A Quartz cron string lists seconds, minutes and hours first, so the parts are
            // reversed. The example becomes "00 30 02 * * ?", which fires every day at 02:30:00.
            cronExpression.append(exps[2]).append(" ")
                    .append(exps[1]).append(" ")
                    .append(exps[0]).append(" ")
                    .append("*").append(" ")
                    .append("*").append(" ")
                    .append("?");
            // An invalid expression throws ParseException here, before any rescheduling, and is
            // reported as 3002.
            indexBackupTrigger.setCronExpression(cronExpression.toString());
            // Rescheduling changes the running scheduler; the XML is written only after that
            // succeeds.
            schedule.rescheduleJob(indexBackupTrigger.getName(), indexBackupTrigger.getGroup(), indexBackupTrigger);
            //更新xml
            updateXmlFile(indexBackupTrigger);
        }catch (ParseException e) {
            logger.error(e.getMessage(),e);
            throw new ServiceException(3002,e.getMessage(),e);
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
            throw new ServiceException(5002,e.getMessage(),e);
        } catch (DocumentException e) {
            logger.error(e.getMessage(),e);
            throw new ServiceException(6000,e.getMessage(),e);
        } catch (SchedulerException e) {
            logger.error(e.getMessage(),e);
            throw new ServiceException(6000,e.getMessage(),e);
        }
    }

    private void updateXmlFile(CronTriggerBean indexBackupTrigger) throws IOException, DocumentException {
        System.out.println(indexBackupTrigger.getName());
        // getFile requires the classpath resource to be an actual file on disk; otherwise it
        // throws an IOException and the scheduler keeps the new time while the file does not.
        Resource resource = ResourceCenter.load("classpath:", "mpi/spring/spring-schedule.xml");
        Document document = XMLHelper.getDocument(resource.getInputStream());
        Element rootEl = document.getRootElement();
        List<Element> eList = rootEl.elements();
        for (Element e : eList) {
            // Only the first top-level bean whose id equals the trigger name is edited, and only
            // its child with name="cronExpression" gets the new value.
            if (indexBackupTrigger.getName().equals(e.attributeValue("id"))) {
                List<Element> list = e.elements();
                for (Element el : list) {
                    if ("cronExpression".equals(el.attributeValue("name"))) {
                        el.addAttribute("value", indexBackupTrigger.getCronExpression());
                        break;
                    }
                }
                break;
            }
        }
        // The document is written back even when no matching element was found, leaving the file's
        // content as it was read.
        XMLHelper.putDocument(resource.getFile(), document);
    }

    public void doLoadBackupScheduleInfo(Map<String, Object> req, Map<String, Object> res,
            Context ctx) throws ServiceException {
        Map<String,Object> body = new HashMap<>();
        try {
            // the scheduler's copy, which doSaveBackupScheduleInfo reschedules (Quartz stores a clone of the bean)
            CronTriggerBean indexBackupTrigger = (CronTriggerBean) ((Scheduler) AppContextHolder.getBean("scheduler")).getTrigger("indexBackupTrigger", "DEFAULT");
            // The summary has one "name: value" line per cron field; hours, minutes and seconds
            // are the ones read below.
            String summary = indexBackupTrigger.getExpressionSummary();
            String[] exps = summary.split("\n");
            Map<String,String> map = new HashMap<>();
            for (int i=0;i<exps.length;i++){
                // Splits on ":" and keeps only the first two parts, so each line must carry a
                // field name before the colon.
                String[] parts = exps[i].split(":");
                map.put(parts[0],parts[1]);
            }
            Calendar calendar = Calendar.getInstance();
            // parseInt accepts only a single number, so a field such as "*" or a list fails and is
            // reported through the catch below. For "0 30 2 * * ?" the hours give 2, the minutes
            // 30 and the seconds 0.
            calendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(map.get("hours").trim()));
            calendar.set(Calendar.MINUTE,Integer.parseInt(map.get("minutes").trim()));
            calendar.set(Calendar.SECOND,Integer.parseInt(map.get("seconds").trim()));
            // The time is returned on today's date with the current milliseconds, since only hour,
            // minute and second are set; doSaveBackupScheduleInfo reads back only the part after
            // "T".
            body.put("scheduleInfo", calendar.getTime());
            res.put("body",body);
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new ServiceException(e);
        }
    }
}
