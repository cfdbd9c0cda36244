/*
 * Pushes pending master patient index changes between domains. It reads rows flagged for work from
 * the MPI_OtherTempInfo and MPI_Photos tables through a Hibernate session and replays them as
 * IMPIWriter calls on writers obtained from HierarchyHolder. The op code given to the constructor
 * picks the work in run. Op 1 uploads every kind of pending change to the writer from getWriter.
 * Ops 7 to 12 each fan one kind of change out to the writers of linked domains from
 * getDomainWriter, and op 99 deletes rows that no step still needs. Each step reads a batch
 * flagged with uploadSign or sendSign "1", sends it, then resets that flag to "0" in its own
 * transaction. When a send step hits an RpcException, it stores a retry row through saveTemp that
 * names the target domain, and the next run of the same op sends that row to that domain alone.
 */
package com.dallavan.mpi.solr.schedule;

import com.dallavan.mpi.core.HierarchyHolder;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.server.rpc.IMPIWriter;
import com.dallavan.mpi.util.MPIUtil;

import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;
import ctd.dao.SimpleDAO;
import ctd.net.rpc.exception.RpcException;
import ctd.spring.AppDomainContext;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.io.InputStream;
import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(SyncThread.class);
    /**
     * Upper bound on rows read per batch by the steps that call setMaxResults. The photo steps and
     * the photo retry query read every flagged row regardless. Defaults to 1000.
     */
    private int commitCount = 1000;
    /**
     * Source of the single session that run opens for a whole op; run closes that session in its
     * finally block.
     */
    private SessionFactory sessionFactory;
    /**
     * Selects the work done by run: 1, 7 to 12, or 99. Any other value makes run register itself,
     * open and close a session, and do nothing else.
     */
    private int op;
    /**
     * Shared by every instance. run adds its op on entry and removes it on exit, so the list holds
     * one entry per run in progress. Vector methods are synchronized, so adds and removes from
     * several threads do not interfere. Two runs with the same op leave two equal entries, and
     * each exit removes one of them.
     */
    static private List<Integer> runList = new Vector<Integer>();


    /**
     * Only stores the factory and the op; no session is opened until run is called.
     */
    public SyncThread(SessionFactory sessionFactory, int op) {
        this.sessionFactory = sessionFactory;
        this.op = op;
    }
    /**
     * True while at least one SyncThread of any op is inside run. Only the size is read, so a
     * caller cannot tell which op is running, and the answer can change as soon as it returns.
     */
    static public boolean isRun(){
        if(runList.size()>0){
            return true;
        }
        return false;
    }

    /**
     * Opens one session, runs the steps chosen by op, and in every case unregisters op and closes
     * the session, even when a step throws.
     */
    @Override
    public void run() {
        // Registered before the session is opened, so isRun already reports true while openSession
        // runs; the finally block undoes this even if openSession itself throws.
        runList.add(op);
        Session ss = null;
        try {
            // Every step of the op shares this session, including the retry rows written by
            // saveTemp. Each step begins and commits its own transaction on it for the flag reset.
            ss = sessionFactory.openSession();
            HierarchyHolder hh = HierarchyHolder.instance();
            switch (op) {
                // The six upload steps run one after another in this order. A return inside one
                // step, such as after an RpcException, ends only that step and the next one still
                // runs. An exception that escapes a step ends the whole run.
                case 1:
                    uploadMPI(hh, ss);
                    uploadCards(hh, ss);
                    uploadOtherTempInfo(hh, ss);
                    uploadLocals(hh, ss);
                    uploadPhotos(hh, ss);
                    uploadMergeMPI(hh, ss);
                    break;
                // Each of ops 7 to 12 runs a single send step that pushes one kind of change to
                // linked domains.
                case 7:
                    sendMPI(hh, ss);
                    break;
                case 8:
                    sendCards(hh, ss);
                    break;
                case 9:
                    sendOtherTempInfo(hh, ss);
                    break;
                case 10:
                    sendLocals(hh, ss);
                    break;
                case 11:
                    sendPhotos(hh, ss);
                    break;
                case 12:
                    sendMergeMPI(hh, ss);
                    break;
                // Op 99 only deletes finished rows; the hierarchy fetched above is not used for
                // it.
                case 99:
                    clearOtherTempInfo(ss);
                    break;
            }
        } finally {
            // Boxing op selects List.remove(Object), which removes one entry equal to op. Passing
            // the raw int would call remove(int), which treats op as an index, so it would remove
            // the wrong entry or throw.
            runList.remove(new Integer(op));
            // ss stays null only when openSession threw, and close is called only on a session
            // that is still open.
            if (ss != null && ss.isOpen()) {
                ss.close();
            }
        }
    }

    /**
     * Uploads up to commitCount pending demographic changes to the writer from getWriter. Each row
     * is sorted by its content into one of three lists: opSign "3" becomes a recover request, an
     * updateData with status "1" becomes a write-off, and any other parseable updateData becomes a
     * submit payload. Submits go first as one batch, then write-offs and recovers one at a time.
     * Last, uploadSign is reset on every row up to the batch's highest recordId.
     */
    private void uploadMPI(HierarchyHolder hh, Session ss) {
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(" where ")
                .append(" uploadSign = ? and tableName = ?").append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "1");
        query.setString(1, "mpi.schema.MPI_DemographicInfo");
        // Caps the batch. Because rows are ordered by recordId, the last row read holds the
        // highest recordId in the batch.
        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {

            // maxId bounds the flag reset at the end of the method. It is a String and is bound
            // with setString there.
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");

            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> writeOffDatas = new ArrayList<>();
            List<Map<String, Object>> recoverMPIList = new ArrayList<>();
            for (Map<String, Object> record : datas) {
                String opSign = (String) record.get("opSign");
                // This check comes before updateData is read, so a recover row needs only its
                // mpiId column and its updateData is never parsed.
                if ("3".equals(opSign)) {
                    Map<String, Object> recoverMap = new HashMap<>();
                    // The recover request names the record only through a localInfos entry built
                    // from this domain's name and the row's mpiId.
                    recoverMap.put("localInfos", buildLocalInfo(record.get("mpiId")));
                    recoverMap.put("sourceId",AppDomainContext.getName());
                    recoverMPIList.add(recoverMap);
                    continue;
                }

                String data = (String) record.get("updateData");
                if (data == null) {
                    continue;
                }

                Map<String, Object> map;
                try {
                    map = JSONUtils.parse(data, HashMap.class);
                } catch (Exception e) {
                    logger.error("Mpi Json Mapper failed.", e);
                    continue;
                }

                // A write-off sends no field from updateData, and the parsed map is discarded.
                String status = (String) map.get("status");
                if ("1".equals(status)) {
                    Map<String, Object> d = new HashMap<>();
                    d.put("localInfos", buildLocalInfo(record.get("mpiId")));
                    d.put("sourceId",AppDomainContext.getName());
                    writeOffDatas.add(d);
                    continue;
                }

                List<Map<String, Object>> locals = (List<Map<String, Object>>) map.get("localInfos");
                if (locals != null) {
                    Iterator<Map<String, Object>> it = locals.iterator();
                    while (it.hasNext()) {
                        Map<String, Object> loc = it.next();
                        // Every entry already marked sourceType "1" is dropped and then replaced
                        // by this domain's own entry, so the payload holds exactly one such entry.
                        // For example, [{sourceType "1", sourceId "X"}, {sourceType "2"}] ends as
                        // [{sourceType "2"}, {sourceType "1", sourceId this domain, localId the
                        // row's mpiId}].
                        if (loc.get("sourceType") != null && "1".equals(loc.get("sourceType"))) {
                            it.remove();
                        }
                    }
                    locals.addAll(buildLocalInfo(record.get("mpiId")));
                } else {
                    locals = buildLocalInfo(record.get("mpiId"));
                }
                map.put("localInfos", locals);
                map.put("sourceId",AppDomainContext.getName());
                // mpiId is taken out of the payload, so the record is named only through
                // localInfos.
                map.remove("mpiId");
                uploadDatas.add(map);
            }
            if (uploadDatas.size() > 0) {
                // res starts as an empty map. If batchSubmitMPI throws MPIServiceException, its
                // code is put in res, so the check below submits each record on its own.
                Map<String, Object> res = new HashMap<>();
                try {
                    res = hh.getWriter().batchSubmitMPI(uploadDatas, true);
                } catch (MPIServiceException e) {
                    logger.error("Failed to upload mpi Data.", e);
                    res.put("x-response-code", e.getCode());
                }catch (Exception e1){
                    if(e1.getClass().toString().equals(RpcException.class.toString())){
                        logger.error("Failed to upload mpi Data.", e1);
                        return;
                    }
                }
                // Each payload is retried on its own when the result carries a code other than
                // 200. A null result, or one with no code, counts as success. Failures of single
                // payloads are logged and skipped.
                if (res != null && res.get("x-response-code") != null) {
                    Integer code = (Integer) res.get("x-response-code");
                    if (code.intValue() != 200) {
                        for (Map<String, Object> r : uploadDatas) {
                            try {
                                hh.getWriter().submitMPI(r);
                            } catch (Exception e1) {
                                logger.error("Failed to upload mpi Data.", e1);
                            }
                        }
                    }
                }
            }
            // Write-offs run after the submit batch. An RpcException here returns before the flag
            // reset, so the submits already sent in this run are sent again with the rest of the
            // batch on the next run.
            if (writeOffDatas.size() > 0) {
                for (Map<String, Object> m : writeOffDatas) {
                    try {
                        hh.getWriter().writeOffMPI(m);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to upload write off mpi Data.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to upload write off mpi Data.", e1);
                            return;
                        }
                    }
                }
            }
            // Recovers run last and follow the same failure rules as write-offs.
            if (recoverMPIList.size() > 0) {
                for (Map<String, Object> m : recoverMPIList) {
                    try {
                        hh.getWriter().recoverMPI(m);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to upload reocver mpi Data.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to upload reocver mpi Data.", e1);
                            return;
                        }
                    }
                }
            }

            // Clears uploadSign on every demographic row up to maxId, including rows skipped above
            // for a null or unparseable updateData, which this step then never reads again. A
            // failure rolls the update back and leaves the whole batch flagged for another pass.
            try {
                String uql = new StringBuilder("update from ").append("MPI_OtherTempInfo").append(" set uploadSign = '0'")
                        .append(" where uploadSign = ? and tableName = ?").append(" and recordId <= ? ").toString();
                ss.beginTransaction();

                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "1");
                updateQuery.setString(1, "mpi.schema.MPI_DemographicInfo");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi Data.", e);
            }
        }
    }

    /**
     * Uploads up to commitCount pending card changes, routed by the status inside updateData.
     * Status "2" writes the card off and "1" locks it, each at once, while "0" adds a registration
     * to a batch sent after the loop. A row with any other status, or with a missing or
     * unparseable updateData, sends nothing but is still cleared by the flag reset.
     */
    private void uploadCards(HierarchyHolder hh, Session ss) {
        String where = " where tableName = ? and uploadSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(commitCount);
        query.setString(0, "mpi.schema.MPI_Card");
        query.setString(1, "1");
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");
            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            IMPIWriter mpiWriter = hh.getWriter();
            for (Map<String, Object> record : datas) {
                String r = (String) record.get("updateData");
                if (r == null) {
                    continue;
                }

                Map<String, Object> updateData = null;
                try {
                    updateData = JSONUtils.parse(r, HashMap.class);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    continue;
                }
                String cardNo = (String) updateData.get("cardNo");
                String cardTypeCode = (String) updateData.get("cardTypeCode");
                String status = (String) updateData.get("status");

                // An RpcException from a single write-off or lock returns before the flag reset,
                // so the whole batch, including changes already sent, is read again next run.
                // Other exceptions that are not MPIServiceException are dropped, and the loop
                // continues.
                if ("2".equals(status)) {
                    try {
                        mpiWriter.writeOffCard(cardTypeCode, cardNo);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to writeOff mpi card.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to writeOff mpi card.", e1);
                            return;
                        }
                    }
                    continue;
                }

                // The registration copies a fixed set of card fields. It names the owner through
                // localInfos built from the mpiId inside updateData, not from the row's own mpiId
                // column.
                if ("0".equals(status)) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("cardNo", cardNo);
                    map.put("cardTypeCode", cardTypeCode);
                    map.put("status", updateData.get("status"));
                    map.put("cardCode", updateData.get("cardCode"));
                    map.put("validTime", updateData.get("validTime"));
                    map.put("createTime", updateData.get("createTime"));
                    map.put("createUnit", updateData.get("createUnit"));
                    map.put("createUser", updateData.get("createUser"));
                    map.put("lastModifyUnit", updateData.get("lastModifyUnit"));
                    map.put("lastModifyUser", updateData.get("lastModifyUser"));
                    map.put("sourceId",AppDomainContext.getName());
                    map.put("localInfos", buildLocalInfo(updateData.get("mpiId")));
                    uploadDatas.add(map);
                    continue;
                }

                if ("1".equals(status)) {
                    try {
                        hh.getWriter().lockCard(cardTypeCode, cardNo);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to lock mpi card.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to lock mpi card.", e1);
                            return;
                        }
                    }
                    continue;
                }
            }
            if (uploadDatas.size() > 0) {
                try {
                    hh.getWriter().registerCards(uploadDatas);
                } catch (MPIServiceException e) {
                    // Only error code 3003 triggers a retry of each card on its own; other codes
                    // are logged and the batch is dropped. The single-card retries catch only
                    // MPIServiceException, so any other exception from them leaves the method
                    // without the flag reset.
                    if (e.getCode() == 3003) {
                        for (Map<String, Object> data : uploadDatas) {
                            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                            list.add(data);
                            try {
                                hh.getWriter().registerCards(list);
                            } catch (MPIServiceException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        logger.error("Failed to upload mpi card data.", e);
                    }
                }catch (Exception e1){
                    if(e1.getClass().toString().equals(RpcException.class.toString())){
                        logger.error("Failed to upload mpi card data.", e1);
                        return;
                    }
                }
            }
            // Built from the same where clause as the select, so the placeholders keep the order
            // tableName, uploadSign, and then maxId.
            String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set uploadSign = '0' ")
                    .append(where).append(" and recordId <= ?").toString();
            try {
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_Card");
                updateQuery.setString(1, "1");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi card.", e);
            }
        }
    }

    /**
     * Uploads up to commitCount pending changes for the four tables named in the query, in one
     * uploadOtherInfo batch. Each row becomes an entry holding the parsed updateData tagged with
     * this domain as sourceId, the parsed oldData, the row's tableName and opSign, and localInfos
     * for its mpiId. If the batch fails with MPIServiceException, each entry is retried on its
     * own.
     */
    private void uploadOtherTempInfo(HierarchyHolder hh, Session ss) {
        String where = " where tableName in (?,?,?,?) and uploadSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "mpi.schema.MPI_Certificate");
        query.setString(1, "mpi.schema.MPI_Address");
        query.setString(2, "mpi.schema.MPI_ContactWay");
        query.setString(3, "mpi.schema.MPI_Contact");
        query.setString(4, "1");
        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");
            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            // Each row has its own try, so a parse failure skips only that row; it is still
            // cleared with the others up to maxId.
            for (Map<String, Object> record : datas) {
                try {
                    Map<String, Object> map = new HashMap<>();
                    if (record.get("updateData") != null) {
                        String update = (String) record.get("updateData");
                        Map<String, Object> updateData = JSONUtils.parse(update, HashMap.class);
                        updateData.put("sourceId",AppDomainContext.getName());
                        map.put("updateData", updateData);
                    }
                    if (record.get("oldData") != null) {
                        String old = (String) record.get("oldData");
                        map.put("oldData", JSONUtils.parse(old, HashMap.class));
                    }
                    // With neither data field present the map is still empty; the row is skipped
                    // but is cleared with the rest later.
                    if (map.size() == 0) {
                        continue;
                    }
                    map.put("tableName", record.get("tableName"));
                    map.put("opSign", record.get("opSign"));
                    map.put("localInfos", buildLocalInfo(record.get("mpiId")));
                    uploadDatas.add(map);
                } catch (Exception e) {
                    logger.error("failed to upload other temp info", e);
                }
            }
            // This call runs even when every row was skipped, in which case it sends an empty
            // list.
            try {
                hh.getWriter().uploadOtherInfo(uploadDatas);
            } catch (MPIServiceException e) {
                for (Map<String, Object> r : uploadDatas) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    list.add(r);
                    try {
                        hh.getWriter().uploadOtherInfo(list);
                    } catch (MPIServiceException e1) {
                        logger.error("failed to upload other temp info", e1);
                    }
                }
            }catch (Exception e1){
                // As in the other upload steps, only an exact RpcException returns before the flag
                // reset, which leaves the batch flagged for the next run.
                if(e1.getClass().toString().equals(RpcException.class.toString())){
                    logger.error("failed to upload other temp info", e1);
                    return;
                }
            }

            // The where clause has five placeholders, at positions 0 to 4, so maxId binds at
            // position 5.
            try {
                String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set uploadSign = '0' ")
                        .append(where).append("and recordId <= ? ").toString();
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_Certificate");
                updateQuery.setString(1, "mpi.schema.MPI_Address");
                updateQuery.setString(2, "mpi.schema.MPI_ContactWay");
                updateQuery.setString(3, "mpi.schema.MPI_Contact");
                updateQuery.setString(4, "1");
                updateQuery.setString(5, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("failed to upload other temp info", e);
            }
        }
    }

    /**
     * Uploads up to commitCount pending links between records and local ids. Rows with opSign "0"
     * are registered in one batch and rows with opSign "2" are removed in one batch; each batch is
     * retried row by row after an MPIServiceException. Rows with opSign "1" are updated one at a
     * time inside the loop, passing the new link first and the old link second. The flag reset
     * then clears every row up to maxId.
     */
    private void uploadLocals(HierarchyHolder hh, Session ss) {
        String where = " where tableName = ? and uploadSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(commitCount);
        query.setString(0, "mpi.schema.MPI_LocalInfo");
        query.setString(1, "1");

        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");

            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> removeDatas = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> record : datas) {
                Map<String, Object> map = new HashMap<String, Object>();
                String opSign = (String) record.get("opSign");
                String d = (String) record.get("updateData");
                Map<String, Object> updateData = null;
                // A parse failure is logged by message only, without the stack trace. The row is
                // skipped but is still cleared.
                try {
                    updateData = JSONUtils.parse(d, HashMap.class);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    continue;
                }


                if ("0".equals(opSign)) {
                    // With updateSign "2" the mpiId itself is sent, with the link's sourceType,
                    // instead of a localInfos entry for this domain.
                    if ("2".equals(updateData.get("updateSign"))) {
                        map.put("mpiId", updateData.get("mpiId"));
                        map.put("sourceType", updateData.get("sourceType"));
                        map.put("sourceId", updateData.get("sourceId"));
                        map.put("localId", updateData.get("localId"));
                    } else {
                        map.put("localInfos", buildLocalInfo(updateData.get("mpiId")));
                        map.put("sourceId", updateData.get("sourceId"));
                        map.put("localId", updateData.get("localId"));
                    }
                    uploadDatas.add(map);
                    continue;
                }

                if ("2".equals(opSign)) {
                    map.put("localInfos", buildLocalInfo(updateData.get("mpiId")));
                    map.put("sourceId", updateData.get("sourceId"));
                    map.put("localId", updateData.get("localId"));
                    removeDatas.add(map);
                    continue;
                }

                // The old link is built from oldData in the same shape as the new one, so the
                // writer receives the before and after values of mpiId, sourceId and localId.
                if ("1".equals(opSign)) {
                    String od = (String) record.get("oldData");
                    Map<String, Object> oldData = JSONUtils.parse(od, HashMap.class);
                    Map<String, Object> currentData = new HashMap<>();
                    map.put("localInfos", buildLocalInfo(updateData.get("mpiId")));
                    map.put("sourceId", updateData.get("sourceId"));
                    map.put("localId", updateData.get("localId"));

                    currentData.put("localInfos", buildLocalInfo(oldData.get("mpiId")));
                    currentData.put("sourceId", oldData.get("sourceId"));
                    currentData.put("localId", oldData.get("localId"));
                    try {
                        hh.getWriter().updateLocalId(map, currentData);
                    } catch (Exception e) {
                        if(e.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to upload LocalId.", e);
                            return;
                        }
                    }
                }
            }
            // Registrations are sent before removals, whatever the order of the rows in the batch.
            if (uploadDatas.size() > 0) {
                try {
                    hh.getWriter().registerLocalId(uploadDatas);
                } catch (MPIServiceException e) {
                    for (Map<String, Object> r : uploadDatas) {
                        List<Map<String, Object>> list = new ArrayList<>(1);
                        list.add(r);
                        try {
                            hh.getWriter().registerLocalId(list);
                        } catch (MPIServiceException e1) {
                            logger.error("Failed to upload LocalId.", e1);
                        }
                    }
                }catch (Exception e1){
                    if(e1.getClass().toString().equals(RpcException.class.toString())){
                        logger.error("Failed to upload LocalId.", e1);
                        return;
                    }
                }

            }
            // The single-row removal retries below catch every exception. The single-row
            // registration retries above catch only MPIServiceException.
            if (removeDatas.size() > 0) {

                try {
                    hh.getWriter().removeLocalId(removeDatas);
                } catch (MPIServiceException e) {
                    for (Map<String, Object> r : removeDatas) {
                        List<Map<String, Object>> list = new ArrayList<>(1);
                        list.add(r);
                        try {
                            hh.getWriter().removeLocalId(list);
                        } catch (Exception e1) {
                            logger.error("Failed to remove LocalId.", e1);
                        }
                    }
                }catch (Exception e2){
                    if(e2.getClass().toString().equals(RpcException.class.toString())){
                        logger.error("Failed to upload LocalId.", e2);
                        return;
                    }
                }
            }

            // Runs after both batches whatever their outcome, unless an RpcException returned
            // earlier.
            try {
                String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set uploadSign = '0' ")
                        .append(where).append(" and recordId <= ?").toString();
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_LocalInfo");
                updateQuery.setString(1, "1");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi Data.", e);
            }
        }
    }

    /**
     * Uploads every photo whose uploadSign is "1", with no commitCount limit, each tagged with
     * localInfos for its mpiId. The flag update clears the photos read, by mpiId, rather than
     * clearing up to a recordId.
     */
    private void uploadPhotos(HierarchyHolder hh, Session ss) {
        // The same where clause and parameter map serve both the select and the later update.
        String where = " where uploadSign = :uploadSign ";
        Map<String, Object> param = new HashMap<>();
        param.put("uploadSign", "1");
        StringBuilder hql = new StringBuilder("from ").append("MPI_Photos").append(where);
        Query query = ss.createQuery(hql.toString());
        query.setProperties(param);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            // One try covers the whole loop, so a failure reading any blob stops building the
            // remaining photos. Photos built so far are still sent, and every row read is still
            // cleared by the flag reset.
            try {
                for (Map<String, Object> record : datas) {
                    Map<String, Object> map = new HashMap<>();
                    Blob b = (Blob) record.get("photo");
                    InputStream in = b.getBinaryStream();
                    map.put("photo", MPIUtil.input2byte(in));
                    map.put("localInfos", buildLocalInfo(record.get("mpiId")));
                    uploadDatas.add(map);
                }
            } catch (Exception e) {
                logger.error("Failed to upload photos.", e);
            }
            // After an MPIServiceException each photo is retried alone; an exact RpcException
            // returns before the reset and leaves every photo flagged.
            try {
                hh.getWriter().uploadPhotos(uploadDatas);
            } catch (MPIServiceException e) {
                for (Map<String, Object> r : uploadDatas) {
                    List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                    list.add(r);
                    try {
                        hh.getWriter().uploadPhotos(list);
                    } catch (MPIServiceException e1) {
                        logger.error("Failed to upload photos.", e1);
                    }
                }
            }catch (Exception e1){
                if(e1.getClass().toString().equals(RpcException.class.toString())){
                    logger.error("Failed to upload photos.", e1);
                    return;
                }
            }
            // mpiIds lists every row that was read, including rows whose photo was never built or
            // sent.
            try {
                String uql = new StringBuilder("update ").append("MPI_Photos").append(" set uploadSign = '0' ")
                        .append(where).append("and mpiId in (:mpiIds)").toString();
                List<Object> mpiIds = new ArrayList<>();
                for (Map<String, Object> record : datas) {
                    mpiIds.add(record.get("mpiId"));
                }
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setProperties(param);
                updateQuery.setParameterList("mpiIds", mpiIds);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi Data.", e);
            }
        }
    }



    /**
     * Uploads up to commitCount pending merge rows in one mergeMPI batch. Rows whose sourceId
     * equals the parent domain, and rows with no updateData, are not sent. For each kept row,
     * every id in the JSON's localInfo list becomes a localInfos entry for this domain, and that
     * list replaces the map's mpiId value.
     */
    private void uploadMergeMPI(HierarchyHolder hh, Session ss) {
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(" where uploadSign = ? ")
                .append(" and tableName = ?")
                .append(" order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "1");
        query.setString(1, "mpi.schema.MPI_TempInfo");
        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {

            String maxId = (String) datas.get(datas.size() - 1).get("recordId");

            List<Map<String, Object>> uploadDatas = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> record : datas) {
                String data = (String) record.get("updateData");
                String lastSourceId = (String)record.get("sourceId");
                if (data == null || hh.getParentDomain().equals(lastSourceId)) {
                    continue;
                }
                Map<String,Object> map;
                try {
                    map = JSONUtils.parse(data,HashMap.class);
                }catch (Exception e){
                    logger.error("Mpi Json Mapper failed.", e);
                    continue;
                }
                // Example: localInfo ["a", "b"] gives mpiId = [{sourceId this domain, localId "a",
                // sourceType "1"}, {sourceId this domain, localId "b", sourceType "1"}]. The
                // localInfo key itself stays in the map that is sent.
                List<String> mpiIDs = (List<String>)map.get("localInfo");
                List<Map<String, Object>> ids = new ArrayList<>();
                for(String id:mpiIDs){
                    ids.addAll(buildLocalInfo(id));
                }
                map.put("mpiId",ids);
                map.put("sourceId",AppDomainContext.getName());
                uploadDatas.add(map);
            }
            if(uploadDatas.size()>0){
                try {
                    hh.getWriter().mergeMPI(uploadDatas);
                } catch (MPIServiceException e) {
                    for(Map<String,Object> r:uploadDatas){
                        try {
                            List<Map<String,Object>> list = new ArrayList<>(1);
                            list.add(r);
                            hh.getWriter().mergeMPI(list);
                        } catch (MPIServiceException e1) {
                            logger.error("Failed to merge mpi Data.", e1);
                        }
                    }
                }catch (Exception e1){
                    if(e1.getClass().toString().equals(RpcException.class.toString())){
                        logger.error("Failed to merge mpi Data.", e1);
                        return;
                    }

                }
            }
            // Rows skipped because they came from the parent domain also fall under maxId and are
            // cleared here.
            try {
                String uql = new StringBuilder("update from ").append("MPI_OtherTempInfo").append(" set uploadSign = '0'")
                        .append(" where uploadSign = ? ").append(" and tableName = ?")
                        .append(" and recordId <= ? ").toString();
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "1");
                updateQuery.setString(1, "mpi.schema.MPI_TempInfo");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to merge mpi Data.", e);
            }
        }
    }

    /**
     * Sends up to commitCount pending demographic changes to other domains. A row whose updateData
     * names sendSourceId is a retry stored by this method, and it goes only to that domain's
     * writer with the parsed map as is. Any other row goes to every domain linked to its mpiId in
     * MPI_LocalInfo, and each copy carries that link's localId as mpiId. Rows with opSign "3" are
     * collected and recovered after the loop, and sendSign is then reset up to maxId.
     */
    private void sendMPI(HierarchyHolder hh, Session ss) {
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo")
                .append(" where sendSign = ? and tableName = ?")
                .append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "1"); // sendSign
        query.setString(1, "mpi.schema.MPI_DemographicInfo"); // tableName

        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");
            List<Map<String, Object>> recoverMPIList = new ArrayList<>();
            for (Map<String, Object> record : datas) {
                String opSign = (String) record.get("opSign");
                String data = (String) record.get("updateData");
                if (data == null) {
                    continue;
                }

                Map<String, Object> map;
                try {
                    map = JSONUtils.parse(data, HashMap.class);
                } catch (Exception e) {
                    logger.error("Mpi Json Mapper failed.", e);
                    continue;
                }

                // In the retry branch below, map already holds the target domain's id as mpiId.
                // This column value is used only by the fan-out further down.
                String mpiId = (String)record.get("mpiId");
                // 用户指定了上传的域
                if (map.get("sendSourceId") != null) {
                    String sId = (String) map.get("sendSourceId");
                    IMPIWriter writer = null;
                    try {
                        writer = hh.getDomainWriter(sId);
                    } catch (Exception e1) {
                        logger.error("get child writer failed.", e1);
                        continue;
                    }
                    String status = (String) map.get("status");


                    // opSign is tested before status. A stored recover retry keeps opSign "3" and
                    // also carries status "1", so it still goes to recoverMPI and not to
                    // writeOffMPI.
                    if ("3".equals(opSign)) {
                        try {
                            writer.recoverMPI(map);
                        } catch (MPIServiceException e) {
                            logger.error("Failed to send recover mpi Data.", e);
                        }catch (Exception e1){
                            // When the call fails with an exact RpcException, the row is stored
                            // again unchanged through saveTemp. The copy keeps its sendSourceId
                            // and sendSign, so it is tried again on the next run. An
                            // MPIServiceException only logs, and the change is not retried.
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                logger.error("Failed to send recover mpi Data.", e1);
                                try{
                                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                    saveTemp(m,ss);
                                }catch (Exception e2){
                                    logger.error("save mpi temp info failed.",e2);
                                }
                            }
                        }
                        continue;
                    }

                    if ("1".equals(status)) {
                        try {
                            writer.writeOffMPI(map);
                        } catch (MPIServiceException e) {
                            logger.error("Failed to send mpi Data.", e);
                        }catch (Exception e1){
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                logger.error("Failed to send mpi Data.", e1);
                                try{
                                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                    saveTemp(m,ss);
                                }catch (Exception e2){
                                    logger.error("save mpi temp info failed.",e2);
                                }
                            }
                        }
                        continue;
                    }

                    try {
                        writer.submitMPI(map);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to send mpi Data.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to send mpi Data.", e1);
                            try{
                                Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                saveTemp(m,ss);
                            }catch (Exception e2){
                                logger.error("save mpi temp info failed.",e2);
                            }
                        }
                    }
                    continue;
                }

                // 向本地索引关联的其他域推送
                if ("3".equals(opSign)) {
                    recoverMPIList.add(record);
                    continue;
                }

                // These keys are set once per row and shared by every domain in the loop below;
                // only mpiId is replaced for each domain.
                map.put("uploadSign", "0");
                map.remove("mpiId");
                // Links are looked up by the row's mpiId column. Each link's sourceId picks a
                // target domain, and its localId is the id sent to that domain.
                List<Map<String,Object>> localInfoList = getLocalInfos(mpiId,ss);
                if(localInfoList!=null && localInfoList.size()>0){
                    String localSourceId = AppDomainContext.getName();
                    String sourceId = (String)record.get("sourceId");
                    for (Map<String,Object> local : localInfoList) {
                        String sId = (String)local.get("sourceId");
                        // Links with no sourceId, links to this domain, and links to the domain
                        // the row came from are skipped, so the change never goes back to its own
                        // source or to this domain.
                        if(sId==null || sId.equals(localSourceId) || sId.equals(sourceId)){
                            continue;
                        }
                        IMPIWriter writer = null;
                        try {
                            writer = hh.getDomainWriter(sId);
                        } catch (Exception e1) {
                            logger.error("get child writer failed.", e1);
                            continue;
                        }

                        String localId = (String)local.get("localId");
                        String status = (String)map.get("status");
                        // A write-off sends only the linked localId as mpiId, plus uploadSign "0",
                        // instead of the whole map.
                        if ("1".equals(status)) {
                            Map<String,Object> writeOffData = new HashMap<>();
                            writeOffData.put("mpiId",localId);
                            writeOffData.put("uploadSign", "0");
                            try {
                                writer.writeOffMPI(writeOffData);
                            } catch (MPIServiceException e) {
                                logger.error("Failed to send mpi Data.", e);
                            }catch (Exception e1){
                                if(e1.getClass().toString().equals(RpcException.class.toString())){
                                    logger.error("Failed to send mpi Data.", e1);
                                    // The retry copy gets sendSign "1" and uploadSign "0", so only
                                    // the send steps pick it up. Its updateData names the domain
                                    // in sendSourceId and holds status "1", so the retry branch
                                    // calls writeOffMPI.
                                    try{
                                        Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                        m.put("uploadSign", "0");
                                        m.put("sendSign", "1");
                                        writeOffData.put("sendSourceId",sId);
                                        writeOffData.put("status","1");
                                        m.put("updateData", JSONUtils.writeValueAsString(writeOffData));
                                        saveTemp(m,ss);
                                    }catch (Exception e2){
                                        logger.error("save mpi temp info failed.",e2);
                                    }
                                }
                            }
                            continue;
                        }
                        try {
                            // mpiId is set before each submit so that each domain receives its own
                            // localId, even though the same map object is reused for every domain.
                            map.put("mpiId",localId);
                            writer.submitMPI(map);
                        } catch (MPIServiceException e) {
                            logger.error("Failed to send mpi Data.", e);
                        }catch (Exception e1){
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                logger.error("Failed to send mpi Data.", e1);
                                try{
                                    // The retry copy stores the whole submit payload, with the
                                    // target's localId as mpiId and sendSourceId added, so the
                                    // retry branch can submit it without rebuilding it.
                                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                    m.put("uploadSign", "0");
                                    m.put("sendSign", "1");
                                    map.put("sendSourceId",sId);
                                    m.put("updateData",JSONUtils.writeValueAsString(map));
                                    saveTemp(m,ss);
                                }catch (Exception e2){
                                    logger.error("save mpi temp info failed.",e2);
                                }
                            }
                        }

                    }
                }
            }

            // Recovers are sent after all other rows, one request per linked domain, using the
            // same link filter as the fan-out above.
            if (recoverMPIList.size() > 0) {
                for (Map<String, Object> m : recoverMPIList) {
                    String mpiId = (String) m.get("mpiId");
                    List<Map<String, Object>> locals = getLocalInfos(mpiId, ss);
                    if (locals != null && locals.size() > 0) {
                        String localSourceId = AppDomainContext.getName();
                        String sourceId = (String) m.get("sourceId");
                        for (Map<String, Object> local : locals) {
                            String sId = (String) local.get("sourceId");
                            if (sId == null || sId.equals(localSourceId) || sId.equals(sourceId)) {
                                continue;
                            }
                            IMPIWriter writer = null;
                            try {
                                writer = hh.getDomainWriter(sId);
                            } catch (Exception e1) {
                                logger.error("get child writer failed.", e1);
                                continue;
                            }
                            Map<String,Object> recoverMap = new HashMap<>();

                            try {
                                recoverMap.put("mpiId",local.get("localId"));
                                recoverMap.put("uploadSign", "0");
                                writer.recoverMPI(recoverMap);
                            } catch (MPIServiceException e) {
                                logger.error("Failed to send recover mpi Data.", e);
                            }catch (Exception e1){
                                // The copy is cloned from the original row m, so it keeps opSign
                                // "3" and its own mpiId column. Its updateData holds the target's
                                // localId, so the retry calls recoverMPI with the id the target
                                // domain knows.
                                if(e1.getClass().toString().equals(RpcException.class.toString())){
                                    logger.error("Failed to send recover mpi Data.", e1);
                                    Map<String,Object> saveData = (HashMap<String,Object>)((HashMap<String,Object>)m).clone();
                                    saveData.put("uploadSign", "0");
                                    saveData.put("sendSign", "1");
                                    recoverMap.put("sendSourceId",sId);
                                    try{
                                        recoverMap.put("status","1");
                                        saveData.put("updateData", JSONUtils.writeValueAsString(recoverMap));
                                        saveTemp(saveData,ss);
                                    }catch (Exception e2){
                                        logger.error("save mpi temp info failed.",e2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only sendSign is reset here. uploadSign on the same rows is left for uploadMPI.
            try {
                String uql = new StringBuilder("update from ").append("MPI_OtherTempInfo").append(" set sendSign = '0'")
                        .append(" where sendSign = ? and tableName = ?").append(" and recordId <= ? ").toString();
                ss.beginTransaction();

                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "1");
                updateQuery.setString(1, "mpi.schema.MPI_DemographicInfo");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to send mpi Data.", e);
            }
        }
    }

    /**
     * Sends up to commitCount pending card changes to other domains, one card per request through
     * sendCardInfo. A row whose updateData has sendSourceId goes only to that domain, using the
     * mpiId inside updateData as the target's id. Any other row goes to each linked domain except
     * this one and the row's own source, using the link's localId.
     */
    private void sendCards(HierarchyHolder hh, Session ss) {
        String where = " where tableName = ? and sendSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo")
                .append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(commitCount);
        query.setString(0, "mpi.schema.MPI_Card");
        query.setString(1, "1");
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");
            for (Map<String, Object> record : datas) {
                String r = (String) record.get("updateData");
                if (r == null) {
                    continue;
                }

                Map<String, Object> updateData = null;
                try {
                    updateData = JSONUtils.parse(r, HashMap.class);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    continue;
                }

                if (updateData.get("sendSourceId") != null) {
                    String sId = (String) updateData.get("sendSourceId");
                    IMPIWriter mpiWriter = null;
                    try {
                        mpiWriter = hh.getDomainWriter(sId);
                    } catch (Exception e1) {
                        logger.error("get child writer failed.", e1);
                        continue;
                    }
                    // For a stored registration retry, updateData's mpiId was set to the target's
                    // localId when the row was saved, so it is passed on as localId.
                    String localId = (String) updateData.get("mpiId");
                    sendCardInfo(mpiWriter, record, updateData, localId,sId, ss);
                    continue;
                }
                String mpiId = (String)record.get("mpiId");
                List<Map<String,Object>> localList = getLocalInfos(mpiId,ss);
                if(localList!=null && localList.size()>0){
                    String localSourceId = AppDomainContext.getName();
                    String sourceId = (String)record.get("sourceId");
                    for(Map<String,Object> local:localList){
                        String sId = (String)local.get("sourceId");
                        if(sId==null || sId.equals(localSourceId) || sId.equals(sourceId)){
                            continue;
                        }
                        IMPIWriter mpiWriter = null;
                        try {
                            mpiWriter = hh.getDomainWriter(sId);
                        } catch (Exception e1) {
                            logger.error("get child writer failed.", e1);
                            continue;
                        }
                        String localId = (String)local.get("localId");
                        // updateData is the same map for every linked domain. sendCardInfo may add
                        // sendSourceId and mpiId to it after a failure, so later domains in this
                        // loop see those keys.
                        sendCardInfo(mpiWriter, record, updateData, localId,sId, ss);
                    }
                }
            }
            // sendSign is reset on every card row up to maxId whether the sends succeeded or not.
            // Failures stored by sendCardInfo continue as new rows.
            String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set sendSign = '0' ")
                    .append(where).append(" and recordId <= ?").toString();
            try {
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_Card");
                updateQuery.setString(1, "1");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi card.", e);
            }
        }
    }



    /**
     * Applies one card change to one target domain through mpiWriter. Status "2" writes the card
     * off, "0" registers it under localId, "1" locks it, and any other status does nothing. When
     * the call fails with an exact RpcException, a copy of the row is stored through saveTemp with
     * sendSign "1", uploadSign "0" and updateData extended by sendSourceId, so sendCards retries
     * it against that domain alone. An MPIServiceException is only logged.
     */
    private void sendCardInfo(IMPIWriter mpiWriter, Map<String, Object> record, Map<String, Object> updateData
            , String localId,String sId,Session ss){
        String cardNo = (String) updateData.get("cardNo");
        String cardTypeCode = (String) updateData.get("cardTypeCode");
        String status = (String) updateData.get("status");


        if ("2".equals(status)) {
            try {
                mpiWriter.writeOffCard(cardTypeCode, cardNo);
            } catch (MPIServiceException e) {
                logger.error("Failed to writeOff mpi card.", e);
            }catch (Exception e1){
                if(e1.getClass().toString().equals(RpcException.class.toString())){
                    logger.error("Failed to writeOff mpi card.", e1);
                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                    m.put("uploadSign", "0");
                    m.put("sendSign", "1");
                    updateData.put("sendSourceId",sId);
                    try {
                        m.put("updateData", JSONUtils.writeValueAsString(updateData));
                        saveTemp(m,ss);
                    }catch (Exception e2){
                        logger.error("save card temp info failed.",e2);
                    }
                }
            }
            return;
        }

        // This registration copies fewer fields than uploadCards does. It has no last-modify
        // fields, sourceId or localInfos, but it does carry uploadSign "0" and the target's
        // localId as mpiId.
        if ("0".equals(status)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("cardNo", cardNo);
            map.put("cardTypeCode", cardTypeCode);
            map.put("status", updateData.get("status"));
            map.put("cardCode", updateData.get("cardCode"));
            map.put("validTime", updateData.get("validTime"));
            map.put("createTime", updateData.get("createTime"));
            map.put("createUnit", updateData.get("createUnit"));
            map.put("createUser", updateData.get("createUser"));
            map.put("uploadSign", "0");
            map.put("mpiId",localId);
            List<Map<String,Object>> uploadDatas = new ArrayList<Map<String,Object>>(1);
            uploadDatas.add(map);
            try {
                mpiWriter.registerCards(uploadDatas);
            } catch (MPIServiceException e) {
                logger.error("Failed to upload mpi card data.", e);
            }catch (Exception e1){
                if(e1.getClass().toString().equals(RpcException.class.toString())){
                    logger.error("Failed to upload mpi card data.", e1);
                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                    m.put("uploadSign", "0");
                    m.put("sendSign", "1");
                    // mpiId is written into updateData so that the retry branch of sendCards can
                    // read the target's id back from it.
                    updateData.put("mpiId",localId);
                    updateData.put("sendSourceId",sId);
                    try {
                        m.put("updateData", JSONUtils.writeValueAsString(updateData));
                        saveTemp(m,ss);
                    }catch (Exception e2){
                        logger.error("save card temp info failed.",e2);
                    }
                }
            }
            return;
        }

        // A lock failure is stored for retry in the same way as a write-off failure; the copy
        // keeps status "1", so the retry locks the card again.
        if ("1".equals(status)) {
            try {
                mpiWriter.lockCard(cardTypeCode, cardNo);
            } catch (MPIServiceException e) {
                logger.error("Failed to lock mpi card.", e);
            }catch (Exception e1){
                if(e1.getClass().toString().equals(RpcException.class.toString())){
                    logger.error("Failed to lock mpi card.", e1);
                    Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                    m.put("uploadSign", "0");
                    m.put("sendSign", "1");
                    updateData.put("sendSourceId",sId);
                    try {
                        m.put("updateData", JSONUtils.writeValueAsString(updateData));
                        saveTemp(m,ss);
                    }catch (Exception e2){
                        logger.error("save card temp info failed.",e2);
                    }
                }
            }
            return;
        }
    }
    /**
     * Sends up to commitCount pending changes for the four tables named in the query to other
     * domains, one entry per uploadOtherInfo request. Retry rows, marked by sendSourceId in
     * updateData, go to that domain alone with the row's mpiId. Other rows go to each linked
     * domain except this one and the row's source. For those, the link's localId is used as mpiId
     * and uploadSign "0" is added to updateData.
     */
    private void sendOtherTempInfo(HierarchyHolder hh, Session ss) {
        String where = " where tableName in (?,?,?,?) and sendSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "mpi.schema.MPI_Certificate");
        query.setString(1, "mpi.schema.MPI_Address");
        query.setString(2, "mpi.schema.MPI_ContactWay");
        query.setString(3, "mpi.schema.MPI_Contact");
        query.setString(4, "1");
        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");
            for (Map<String, Object> record : datas) {
                Map<String, Object> updateData = null;
                try {
                    // A null or unparseable updateData skips the row. Unlike uploadOtherTempInfo,
                    // a row carrying only oldData is never sent.
                    if (record.get("updateData") != null) {
                        String u = (String) record.get("updateData");
                        updateData = JSONUtils.parse(u, HashMap.class);
                    }
                    if (updateData == null) {
                        continue;
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    continue;
                }
                if (updateData.get("sendSourceId") != null) {
                    Map<String, Object> uploadMap = new HashMap<>();
                    String sId = (String) updateData.get("sendSourceId");
                    IMPIWriter mpiWriter = null;
                    try {
                        mpiWriter = hh.getDomainWriter(sId);
                    } catch (Exception e1) {
                        logger.error("get child writer failed.", e1);
                        continue;
                    }
                    uploadMap.put("updateData", updateData);
                    try {
                        if (record.get("oldData") != null) {
                            String old = (String) record.get("oldData");
                            uploadMap.put("oldData", JSONUtils.parse(old, HashMap.class));
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        continue;
                    }
                    try {
                        uploadMap.put("tableName", record.get("tableName"));
                        uploadMap.put("opSign", record.get("opSign"));
                        // For a retry row, the mpiId column was set to the target's localId when
                        // the row was saved, so it can be sent as is.
                        uploadMap.put("mpiId",record.get("mpiId"));
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
                        list.add(uploadMap);
                        mpiWriter.uploadOtherInfo(list);
                    } catch (MPIServiceException e) {
                        logger.error("failed to send other temp info", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("failed to send other temp info", e1);
                            try{
                                Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                saveTemp(m,ss);
                            }catch (Exception e2){
                                logger.error("save other temp info failed.",e2);
                            }
                        }
                    }
                    continue;
                }

                // map is created once per row and reused for every linked domain. oldData,
                // tableName and opSign are rewritten with the same values, while mpiId takes each
                // link's localId.
                Map<String, Object> map = new HashMap<>();
                String mpiId = (String)record.get("mpiId");
                List<Map<String,Object>> localList = getLocalInfos(mpiId,ss);
                if(localList!=null && localList.size()>0){
                    String localSourceId = AppDomainContext.getName();
                    String sourceId = (String)record.get("sourceId");
                    for(Map<String,Object> local:localList){
                        String sId = (String)local.get("sourceId");
                        if(sId==null || sId.equals(localSourceId) || sId.equals(sourceId)){
                            continue;
                        }
                        // updateData is changed here and is shared by every domain's payload and
                        // by any retry copy made below.
                        updateData.put("uploadSign", "0");
                        map.put("updateData", updateData);
                        try {
                            if (record.get("oldData") != null) {
                                String old = (String) record.get("oldData");
                                map.put("oldData", JSONUtils.parse(old, HashMap.class));
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            continue;
                        }

                        if (map.size() == 0) {
                            continue;
                        }
                        map.put("tableName", record.get("tableName"));
                        map.put("opSign", record.get("opSign"));
                        map.put("mpiId",local.get("localId"));
                        List<Map<String,Object>> uploadDatas = new ArrayList<>(1);
                        uploadDatas.add(map);
                        IMPIWriter mpiWriter = null;
                        try {
                            mpiWriter = hh.getDomainWriter(sId);
                        } catch (Exception e1) {
                            logger.error("get child writer failed.", e1);
                            continue;
                        }
                        try {
                            mpiWriter.uploadOtherInfo(uploadDatas);
                        } catch (MPIServiceException e) {
                            logger.error("failed to send other temp info", e);
                        }catch (Exception e1){
                            // On an exact RpcException the retry copy takes the target's localId
                            // as its mpiId column and sendSourceId in updateData. This path writes
                            // no log line of its own.
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                m.put("uploadSign", "0");
                                m.put("sendSign", "1");
                                m.put("mpiId",local.get("localId"));
                                updateData.put("sendSourceId",sId);
                                try {
                                    m.put("updateData", JSONUtils.writeValueAsString(updateData));
                                    saveTemp(m,ss);
                                }catch (Exception e2){
                                    logger.error("save other temp info failed.",e2);
                                }
                            }
                        }
                    }
                }
            }
            // Resets only sendSign. maxId binds at position 5, after the where placeholders at 0
            // to 4.
            try {
                String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set sendSign = '0' ")
                        .append(where).append(" and recordId <= ? ").toString();
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_Certificate");
                updateQuery.setString(1, "mpi.schema.MPI_Address");
                updateQuery.setString(2, "mpi.schema.MPI_ContactWay");
                updateQuery.setString(3, "mpi.schema.MPI_Contact");
                updateQuery.setString(4, "1");
                updateQuery.setString(5, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("failed to upload other temp info", e);
            }
        }
    }


    /**
     * Sends up to commitCount pending local-id link changes to other domains; rows whose
     * updateData has sourceType "1" are skipped. A retry row, marked by sendSourceId, sends its
     * updateData as is to that domain. Any other row goes to each linked domain except this one
     * and the row's source, with the link's localId as mpiId. opSign "0" registers, "2" removes
     * and "1" updates; the update passes the new link and an old link built from oldData.
     */
    private void sendLocals(HierarchyHolder hh, Session ss) {
        String where = " where tableName = ? and sendSign = ? ";
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(where).append("order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setMaxResults(commitCount);
        query.setString(0, "mpi.schema.MPI_LocalInfo");
        query.setString(1, "1");
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {
            String maxId = (String) datas.get(datas.size() - 1).get("recordId");

            for (Map<String, Object> record : datas) {
                Map<String, Object> map = new HashMap<String, Object>();
                String opSign = (String) record.get("opSign");
                String d = (String) record.get("updateData");
                Map<String, Object> updateData = null;
                try {
                    updateData = JSONUtils.parse(d, HashMap.class);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                    continue;
                }

                // Entries with sourceType "1" are the kind that buildLocalInfo creates for this
                // domain, and they are not sent down.
                String sourceType = (String)updateData.get("sourceType");
                if(sourceType!=null && "1".equals(sourceType)){
                    continue;
                }

                if (updateData.get("sendSourceId") != null) {
                    String sId = (String) updateData.get("sendSourceId");
                    IMPIWriter mpiWriter = null;
                    try {
                        mpiWriter = hh.getDomainWriter(sId);
                    } catch (Exception e1) {
                        logger.error("get child writer failed.", e1);
                        continue;
                    }
                    try {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
                        // The list holds updateData itself, so every key in the stored JSON,
                        // sendSourceId included, reaches the target.
                        list.add(updateData);
                        if ("0".equals(opSign)) {
                            mpiWriter.registerLocalId(list);
                            continue;
                        }
                        if ("2".equals(opSign)) {
                            mpiWriter.removeLocalId(list);
                            continue;
                        }
                        // For the update, the old link keeps the new mpiId but takes sourceId and
                        // localId from oldData.
                        if ("1".equals(opSign)) {
                            String od = (String) record.get("oldData");
                            Map<String, Object> oldData = JSONUtils.parse(od, HashMap.class);
                            Map<String, Object> currentData = new HashMap<>();
                            currentData.put("mpiId", updateData.get("mpiId"));
                            currentData.put("sourceId", oldData.get("sourceId"));
                            currentData.put("localId", oldData.get("localId"));
                            mpiWriter.updateLocalId(updateData, currentData);
                        }
                    } catch (MPIServiceException e) {
                        logger.error("Failed to send LocalId.", e);
                    }catch (Exception e1){
                        // The retry copy is the row unchanged, still with sendSign "1" and
                        // sendSourceId, so it is sent again on the next run.
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to send LocalId.", e1);
                            Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                            saveTemp(m,ss);
                        }
                    }
                    continue;
                }

                String mpiId = (String) updateData.get("mpiId");
                List<Map<String, Object>> locals = getLocalInfos(mpiId, ss);
                if (locals != null && locals.size() > 0) {
                    String localSourceId = AppDomainContext.getName();
                    String sourceId = (String) record.get("sourceId");
                    for (Map<String, Object> local : locals) {
                        String sId = (String) local.get("sourceId");
                        if (sId == null || sId.equals(localSourceId) || sId.equals(sourceId)) {
                            continue;
                        }
                        IMPIWriter mpiWriter = null;
                        try {
                            mpiWriter = hh.getDomainWriter(sId);
                        } catch (Exception e1) {
                            logger.error("get child writer failed.", e1);
                            continue;
                        }
                        // sourceId and localId come from the change, while mpiId comes from the
                        // link, so each domain sees the record under its own id.
                        map.put("sourceId", updateData.get("sourceId"));
                        map.put("localId", updateData.get("localId"));
                        map.put("mpiId", local.get("localId"));
                        map.put("uploadSign","0");
                        List<Map<String, Object>> uploadDatas = new ArrayList<>(1);
                        uploadDatas.add(map);
                        try {
                            if ("0".equals(opSign)) {
                                mpiWriter.registerLocalId(uploadDatas);
                                continue;
                            }
                            if ("2".equals(opSign)) {
                                mpiWriter.removeLocalId(uploadDatas);
                                continue;
                            }
                            if ("1".equals(opSign)) {
                                String od = (String) record.get("oldData");
                                Map<String, Object> oldData = JSONUtils.parse(od, HashMap.class);
                                Map<String, Object> currentData = new HashMap<>();
                                currentData.put("mpiId", local.get("localId"));
                                currentData.put("sourceId", oldData.get("sourceId"));
                                currentData.put("localId", oldData.get("localId"));
                                mpiWriter.updateLocalId(map, currentData);
                            }
                        } catch (MPIServiceException e) {
                            logger.error("Failed to send LocalId.", e);
                        }catch (Exception e1){
                            // The retry copy's updateData is map plus sendSourceId. map has no
                            // sourceType key, so the sourceType check does not skip the retry.
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                logger.error("Failed to send LocalId.", e1);
                                Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)record).clone();
                                m.put("uploadSign", "0");
                                m.put("sendSign", "1");
                                map.put("sendSourceId",sId);
                                try{
                                    m.put("updateData",JSONUtils.writeValueAsString(map));
                                    saveTemp(m,ss);
                                }catch (Exception e2){
                                    logger.error("save local temp info failed.",e2);
                                }
                            }
                        }

                    }
                }
            }
            try {
                String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set sendSign = '0' ")
                        .append(where).append(" and recordId <= ?").toString();
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "mpi.schema.MPI_LocalInfo");
                updateQuery.setString(1, "1");
                updateQuery.setString(2, maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload mpi Data.", e);
            }
        }
    }

    /**
     * Sends photos to other domains in two phases. First it replays stored photo retries, which
     * are MPI_OtherTempInfo rows with tableName "MPI_Photos". It reads each photo again from
     * MPI_Photos by the row's mpiId, sends it to the domain in sendSourceId under the target's id,
     * and then resets sendSign on those rows up to their highest recordId. Second, it sends every
     * MPI_Photos row with sendSign "1" to each linked domain except this one and the photo's
     * source, stores a retry row for each exact RpcException, and resets sendSign on the photos it
     * read.
     */
    private void sendPhotos(HierarchyHolder hh, Session ss) {
        String where = " where sendSign = :sendSign ";
        Map<String, Object> param = new HashMap<>();
        param.put("sendSign", "1");

        StringBuffer sql = new StringBuffer();
        sql.append("from ").append("MPI_OtherTempInfo")
                .append(" where tableName = ? and sendSign = ?").append(" order by recordId");
        // This query has no setMaxResults, so every pending photo retry is read in one pass.
        Query retryQuery = ss.createQuery(sql.toString());
        // The second phase writes retry rows with this exact tableName, which none of the other
        // send steps query.
        retryQuery.setString(0,"MPI_Photos");
        retryQuery.setString(1,"1");
        List<Map<String,Object>> tempDatas = retryQuery.list();
        if(tempDatas.size()>0){
            String maxId = (String)tempDatas.get(tempDatas.size()-1).get("recordId");
            for(Map<String,Object> d:tempDatas){
                Map<String,Object> uploadData = new HashMap<>();

                String mpiId = (String)d.get("mpiId");
                IMPIWriter mpiWriter = null;
                try{
                    // A parse failure, a failure to obtain the writer, or a database error lands
                    // in the catch below and skips the row; the reset after the loop still clears
                    // that row.
                    Map<String,Object> photoData = JSONUtils.parse((String)d.get("updateData"), HashMap.class);
                    String sId = (String)photoData.get("sendSourceId");
                    mpiWriter = hh.getDomainWriter(sId);
                    StringBuffer photoSql = new StringBuffer();
                    photoSql.append("from ").append("MPI_Photos")
                            .append(" where mpiId = ?");
                    Query photoQuery = ss.createQuery(photoSql.toString());
                    photoQuery.setString(0, mpiId);
                    // Only the first photo found for the mpiId is used. When none is found
                    // uploadData stays empty and nothing is sent.
                    List<Map<String,Object>> list = photoQuery.list();
                    if(list.size()>0){
                        Map<String,Object> pData = list.get(0);
                        Blob b = (Blob)pData.get("photo");
                        InputStream in = b.getBinaryStream();
                        uploadData.put("photo",MPIUtil.input2byte(in));
                        uploadData.put("uploadSign","0");
                        // The target's id comes from the stored updateData, while the photo itself
                        // is looked up by the retry row's mpiId column.
                        uploadData.put("mpiId",photoData.get("mpiId"));
                    }
                }catch (Exception e){
                    logger.error(e.getMessage(),e);
                    continue;
                }
                if(uploadData.size()>0){
                    try {
                        List<Map<String,Object>> uploadDatas = new ArrayList<>(1);
                        uploadDatas.add(uploadData);
                        mpiWriter.uploadPhotos(uploadDatas);
                    }catch (MPIServiceException e){
                        logger.error("Failed to send photos.", e);
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to send photos.", e1);
                            try{
                                // On an exact RpcException the row is saved again as is, keeping
                                // tableName, sendSign and sendSourceId, so the first phase retries
                                // it on the next run.
                                Map<String,Object> m = (HashMap<String,Object>)((HashMap<String,Object>)d).clone();
                                saveTemp(m,ss);
                            }catch (Exception e2){
                                logger.error("save photo temp info failed.",e2);
                            }
                        }
                    }
                }
            }
            try{
                // A transaction is begun only when none is already active on the session.
                if(!ss.getTransaction().isActive()){
                    ss.beginTransaction();
                }
                String uql = new StringBuffer("update ").append("MPI_OtherTempInfo").append(" set sendSign = '0'")
                        .append(" where tableName = ? and sendSign = ?")
                        .append(" and recordId <= ?").toString();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0,"MPI_Photos");
                updateQuery.setString(1,"1");
                updateQuery.setString(2,maxId);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            }catch (Exception e){
                ss.getTransaction().rollback();
                logger.error("Failed to upload photos.", e);
            }
        }
        // The second phase reads every flagged photo, with no row limit.
        StringBuilder hql = new StringBuilder("from ").append("MPI_Photos").append(where);
        Query query = ss.createQuery(hql.toString());
        query.setProperties(param);
        List<Map<String, Object>> datas = query.list();
        if(datas.size()>0){
            for(Map<String, Object> record : datas){
                String mpiId = (String)record.get("mpiId");
                List<Map<String,Object>> localList = getLocalInfos(mpiId,ss);
                if(localList!=null && localList.size()>0){
                    String localSourceId = AppDomainContext.getName();
                    String sourceId = (String)record.get("sourceId");
                    for(Map<String,Object> local:localList){
                        String sId = (String)local.get("sourceId");
                        if(sId==null || sId.equals(localSourceId) || sId.equals(sourceId)){
                            continue;
                        }
                        IMPIWriter mpiWriter = null;
                        Map<String,Object> map = new HashMap<>();

                        // The blob is read again for each linked domain, each time through a new
                        // stream from getBinaryStream.
                        Blob b = (Blob)record.get("photo");
                        try {
                            mpiWriter = hh.getDomainWriter(sId);
                            InputStream in = b.getBinaryStream();
                            map.put("photo",MPIUtil.input2byte(in));
                            map.put("uploadSign","0");
                            map.put("mpiId",local.get("localId"));
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            continue;
                        }

                        List<Map<String,Object>> uploadDatas = new ArrayList<>(1);
                        uploadDatas.add(map);
                        try {
                            mpiWriter.uploadPhotos(uploadDatas);
                        } catch (MPIServiceException e) {
                            logger.error("Failed to send photos.", e);
                        }catch (Exception e1){
                            if(e1.getClass().toString().equals(RpcException.class.toString())){
                                logger.error("Failed to send photos.", e1);
                                // The retry row is built from scratch. Its mpiId is the photo
                                // row's mpiId, so the first phase can reload the photo. Its
                                // updateData holds the target's localId and sendSourceId, and its
                                // tableName "MPI_Photos" routes it to the first phase.
                                Map<String,Object> saveData = new HashMap<>();
                                Map<String,Object> m = new HashMap<>();
                                try{
                                    m.put("mpiId",local.get("localId"));
                                    m.put("sendSourceId", sId);
                                    saveData.put("mpiId",mpiId);
                                    saveData.put("tableName","MPI_Photos");
                                    saveData.put("updateData",JSONUtils.writeValueAsString(m));
                                    saveData.put("opSign","0");
                                    saveData.put("uploadSign", "0");
                                    saveData.put("sendSign", "1");
                                    saveTemp(saveData,ss);
                                }catch (Exception e){
                                    logger.error("save photo temp info failed.",e);
                                }
                            }
                        }

                    }
                }
            }
            try {
                // This clears the photos read above, by mpiId, not rows up to a recordId.
                String uql = new StringBuilder("update ").append("MPI_Photos").append(" set sendSign = '0' ")
                        .append(where).append("and mpiId in (:mpiIds)").toString();
                List<Object> mpiIds = new ArrayList<>();
                for (Map<String, Object> record : datas) {
                    mpiIds.add(record.get("mpiId"));
                }
                ss.beginTransaction();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setProperties(param);
                updateQuery.setParameterList("mpiIds", mpiIds);
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            } catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to upload photos.", e);
            }
        }
    }
    /**
     * Sends up to commitCount pending merges to other domains, grouped so that each domain gets
     * one mergeMPI call holding all of its merges. Normal rows are split by target domain using
     * their local links. Retry rows saved by this method name their domain in oldData and carry
     * that domain's ready-built merges in updateData. An MPIServiceException ends the method
     * before the flag reset, while an exact RpcException stores that domain's merges as a retry
     * row and moves on to the next domain.
     */
    private void sendMergeMPI(HierarchyHolder hh, Session ss) {
        StringBuilder hql = new StringBuilder("from ").append("MPI_OtherTempInfo").append(" where sendSign = ? ")
                .append(" and tableName = ?")
                .append(" order by recordId");
        Query query = ss.createQuery(hql.toString());
        query.setString(0, "1");
        query.setString(1, "mpi.schema.MPI_TempInfo");
        query.setMaxResults(commitCount);
        List<Map<String, Object>> datas = query.list();
        if (datas.size() > 0) {

            String maxId = (String) datas.get(datas.size() - 1).get("recordId");

            // Keyed by target domain; each value is the list of merge payloads sent in that
            // domain's single call.
            Map<String,List<Map<String,Object>>> uploadDatas = new HashMap<>();
            for (Map<String, Object> record : datas) {
                String data = (String) record.get("updateData");
                String lastSourceId = (String)record.get("sourceId");
                if (data == null) {
                    continue;
                }
                Map<String,Object> map;
                try {
                    map = JSONUtils.parse(data,HashMap.class);
                }catch (Exception e){
                    logger.error("Mpi Json Mapper failed.", e);
                    continue;
                }
                // oldData is set only on retry rows. Their updateData maps the domain name to a
                // list of payloads, which is appended to whatever that domain already has in this
                // batch.
                String oldDomain = (String)record.get("oldData");
                if(oldDomain!=null){
                    List<Map<String, Object>> records = (List<Map<String, Object>>) map.get(oldDomain);
                    if(uploadDatas.containsKey(oldDomain)){
                        uploadDatas.get(oldDomain).addAll(records);
                    }else{
                        uploadDatas.put(oldDomain,records);
                    }
                    continue;
                }
                // Example: localInfo ["a", "b"], with map.a = [{sourceId "d1", sourceType "1",
                // localId "x"}] and map.b = [{sourceId "d1", sourceType "1", localId "y"},
                // {sourceId "d2", sourceType "1", localId "z"}]. If the row's sourceId is neither
                // d1 nor d2, this gives domainMap {d1: [x, y], d2: [z]}.
                List<String> mpiIDs = (List<String>)map.get("localInfo");
                Map<String,List<String>> domainMap = new HashMap<>();
                for(String id:mpiIDs){
                    List<Map<String, Object>> locals = (List<Map<String, Object>>) map.get(id);
                    for (Map<String,Object> local:locals){
                        String sourceId = (String)local.get("sourceId");
                        // Only sourceType "1" links from domains other than the row's own source
                        // are kept.
                        if("1".equals(local.get("sourceType")) && !sourceId.equals(lastSourceId)){
                            String localid = (String)local.get("localId");
                            if(domainMap.containsKey(sourceId)){
                                domainMap.get(sourceId).add(localid);
                            }else{
                                List<String> l = new ArrayList<>();
                                l.add(localid);
                                domainMap.put(sourceId,l);
                            }
                        }
                    }
                    // The per-id lists and localInfo are removed, so the copies built below carry
                    // only the merge's remaining fields.
                    map.remove(id);
                }
                map.remove("localInfo");
                if(!domainMap.isEmpty()){
                    // Each domain gets its own copy of the remaining fields, with mpiId set to
                    // that domain's list of localIds and sourceId set to this domain.
                    for(String domain: domainMap.keySet()){
                        Map<String,Object> doMap = new HashMap<>();
                        doMap.putAll(map);
                        doMap.put("mpiId",domainMap.get(domain));
                        doMap.put("sourceId",AppDomainContext.getName());
                        if(uploadDatas.containsKey(domain)){
                            uploadDatas.get(domain).add(doMap);
                        }else{
                            List<Map<String, Object>> l = new ArrayList<>();
                            l.add(doMap);
                            uploadDatas.put(domain,l);
                        }
                    }
                }

            }
            if(uploadDatas.size()>0){
                for(String domain:uploadDatas.keySet()){
                    List<Map<String, Object>> records = uploadDatas.get(domain);
                    try {
                        // A failure to obtain the writer goes through the same catches as a failed
                        // mergeMPI call.
                        hh.getDomainWriter(domain).mergeMPI(records);
                    } catch (MPIServiceException e) {
                        logger.error("Failed to merge mpi Data.", e);
                        // This return also skips the flag reset. Every merge in the batch,
                        // including those already sent to other domains, is therefore read again
                        // on the next run.
                        return;
                    }catch (Exception e1){
                        if(e1.getClass().toString().equals(RpcException.class.toString())){
                            logger.error("Failed to merge mpi Data.", e1);
                            try{
                                // The retry row uses the domain name as both its mpiId and its
                                // oldData, with opSign "3" and updateData {domain: records}; the
                                // oldData branch above reads this back.
                                Map<String,Object> m = new HashMap<>();
                                m.put("uploadSign","0");
                                m.put("sendSign","1"); // sendSign
                                m.put("opSign","3");
                                Map<String,Object> updateData = new HashMap<>();
                                updateData.put(domain,records);
                                m.put("updateData",JSONUtils.writeValueAsString(updateData));
                                m.put("oldData",domain); // 标记由哪个域进行处理
                                m.put("tableName","mpi.schema.MPI_TempInfo");
                                m.put("mpiId",domain);
                                saveTemp(m,ss);
                            }catch (Exception e2){
                                logger.error("save mpi temp info failed.",e2);
                            }
                        }
                    }
                }
            }
            // The update query is created before the transaction begins, and only its execution
            // runs inside the transaction.
            try{
                String uql = new StringBuilder("update ").append("MPI_OtherTempInfo").append(" set sendSign = '0'")
                        .append(" where sendSign = ?").append(" and tableName = ?")
                        .append(" and recordId <= ? ").toString();
                Query updateQuery = ss.createQuery(uql);
                updateQuery.setString(0, "1");
                updateQuery.setString(1, "mpi.schema.MPI_TempInfo");
                updateQuery.setString(2, maxId);
                ss.beginTransaction();
                updateQuery.executeUpdate();
                ss.getTransaction().commit();
            }catch (Exception e) {
                ss.getTransaction().rollback();
                logger.error("Failed to merge mpi Data.", e);
            }
        }
    }


    /**
     * Deletes every MPI_OtherTempInfo row whose uploadSign and sendSign are both "0", since no
     * step selects such rows any more. It loads the matching rows only to find out whether any
     * exist, then runs a bulk delete with the same conditions in one transaction.
     */
    private void clearOtherTempInfo(Session ss) {
        try {
            StringBuffer dql = new StringBuffer();
            dql.append(" from ").append("MPI_OtherTempInfo").append(" where ").append("uploadSign = :uploadSign")
                    .append(" and sendSign = :sendSign");
            Map<String, Object> params = new HashMap<>();
            params.put("uploadSign", "0");
            params.put("sendSign", "0");
            Query query = ss.createQuery(dql.toString());
            query.setProperties(params);
            List<Map<String, Object>> datas = query.list();
            if (datas.size() > 0) {
                // Putting "delete" in front turns " from MPI_OtherTempInfo where ..." into "delete
                // from MPI_OtherTempInfo where ...", so the delete uses exactly the select's
                // conditions and parameter names.
                dql.insert(0, "delete");
                Query dquery = ss.createQuery(dql.toString());
                dquery.setProperties(params);
                ss.beginTransaction();
                dquery.executeUpdate();
                ss.getTransaction().commit();
            }
        } catch (Exception e) {
            ss.getTransaction().rollback();
            logger.error("Failed to delete temp Data.", e);
        }
    }

    /**
     * Returns a one-entry list that names a record as seen from this domain: sourceId is this
     * domain's name, localId is the given mpiId, and sourceType is "1". Callers use the list as a
     * localInfos value or add its entry to an existing list. A null mpiId is stored as null.
     */
    private List<Map<String,Object>> buildLocalInfo(Object mpiId){
        Map<String,Object> map = new HashMap<>();
        map.put("sourceId",AppDomainContext.getName()); // local mpi sourceId
        map.put("localId",mpiId);
        map.put("sourceType","1");
        List<Map<String,Object>> list = new ArrayList<>(1);
        list.add(map);
        return list;
    }

    /**
     * Stores data as a new MPI_OtherTempInfo row through SimpleDAO on the given session, acting as
     * the user "serviceUser". If that user cannot be loaded, nothing is saved and only an error is
     * logged. recordId is removed from data first, so a copy of an existing row does not carry
     * that row's recordId. Callers pass clones or new maps, so the rows they are iterating over
     * stay unchanged. DAO failures are logged, not thrown.
     */
    private void saveTemp(Map<String,Object> data,Session ss){
        Context ctx = ContextUtils.getContext();
        User user = null;
        try{
            user = UserController.instance().get("serviceUser");
        }catch (ControllerException e1){
            logger.error("get user failed.");
        }
        if(user!=null){
            ctx.putCtx("user",user);
            // Requires the user to have at least one role token; only the first token is put in
            // the context.
            Object[] urs = user.getUserRoleTokens().toArray();
            ctx.put("$userRoleToken",urs[0]);
        }else{
            logger.error("Authorization user failed.");
            return;
        }
        try{
            SimpleDAO dao = new SimpleDAO(ss,"mpi.schema.MPI_OtherTempInfo",ctx);
            // Removes recordId from the map that was passed in; callers pass copies for this
            // reason.
            data.remove("recordId");
            dao.create(data);
        }catch (Exception e){
            logger.error("save temp info failed.",e);
        }
    }

    /**
     * Returns every MPI_LocalInfo row whose mpiId equals the given id. The send steps use each
     * row's sourceId to pick a target domain and its localId as the id sent to that domain.
     */
    private List<Map<String,Object>> getLocalInfos(String mpiId,Session ss){
        StringBuffer sql = new StringBuffer();
        sql.append(" from ").append("MPI_LocalInfo")
                .append(" where mpiId = ?");
        Query q = ss.createQuery(sql.toString());
        q.setString(0,mpiId);
        return q.list();
    }

    public int getCommitCount() {
        return commitCount;
    }

    /**
     * Changes the batch limit for later runs of this instance; the photo steps do not use it.
     */
    public void setCommitCount(int commitCount) {
        this.commitCount = commitCount;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Takes effect the next time run opens a session.
     */
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
