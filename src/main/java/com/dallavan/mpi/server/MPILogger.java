/*
 * Writes one audit record per MPI request into the "mpi.schema.MPI_Logger" schema, and is meant to
 * run on its own thread. run opens a session, from the given factory or the "mySessionFactory"
 * bean, and hands it to saveMPILogger, which closes it afterwards. saveMPILogger signs in as the
 * "system" account, then stores the request data, action, result, return data, a generated id and
 * the time in one transaction. Errors are printed and swallowed, and an open transaction is rolled
 * back, so logging never raises to its caller.
 */
package com.dallavan.mpi.server;

import com.dallavan.mpi.id.IDFactory;
import com.dallavan.mpi.solr.MPIResponse;

import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;
import ctd.dao.SimpleDAO;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.spring.AppDomainContext;
import ctd.util.JSONUtils;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class MPILogger implements Runnable {

    private SessionFactory sessionFactory;

    private Object actionData;
    private String action;
    private MPIResponse res;
    private String exceptionMsg;

    /**
     * This constructor leaves the factory null, so run looks up the bean instead.
     */
    public MPILogger(Object actionData, String action, MPIResponse res, String exceptionMsg) {
        this.actionData = actionData;
        this.action = action;
        this.res = res;
        this.exceptionMsg = exceptionMsg;
    }

    public MPILogger(Object actionData, String action, MPIResponse res, String exceptionMsg,
            SessionFactory sessionFactory) {
        this.actionData = actionData;
        this.action = action;
        this.res = res;
        this.exceptionMsg = exceptionMsg;
        this.sessionFactory = sessionFactory;
    }

    @Override
    public void run() {
        Session session = null;
        // The fallback is resolved on the logging thread just before the session is opened.
        if (sessionFactory == null) {
            getBeanSessionFactory();
        }

        try {
            session = sessionFactory.openSession();
            saveMPILogger(session);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (session != null) {
                if (session.isOpen()) {
                    session.close();
                }
            }
        }
    }

    public void saveMPILogger(Session session) {
        if (action == null) {
            return;
        }

        try {

            Context ctx = ContextUtils.getContext();
            authorization(ctx);
            ctx.put("$dbSession", session);

            Schema sc = SchemaController.instance().get("mpi.schema.MPI_Logger");

            SimpleDAO dao = new SimpleDAO(sc, ctx);
            dao.beginTransaction();
            Map<String, Object> saveData = new HashMap<String, Object>();
            // Photo actions log only their mpiId values, which keeps image data out of the log.
            if (action.equals("savePhotos") || action.equals("uploadPhotos")) {
                setPhotoData(saveData, actionData);
            } else {
                saveData.put("actionData", JSONUtils.writeValueAsString(actionData));
            }
            saveData.put("action", action);
            // Defaults to failed. It becomes success only with no exception text and a response
            // code of exactly 200.
            saveData.put("requestResult", "failed");
            if (exceptionMsg == null) {
                int code = (Integer)res.getHeader("x-response-code");
                if (code == 200) {
                    saveData.put("requestResult", "success");
                    // getPhotos bodies are never stored. Any other successful body is serialized
                    // as JSON.
                    if (res.getBody() != null && !action.equals("getPhotos")) {
                        saveData.put("returnData", JSONUtils.writeValueAsString(res.getBody()));
                    }
                }
            } else {
                saveData.put("returnData", exceptionMsg);
            }

            // Each record gets a new id from IDFactory and the time it is written, not the time of
            // the request.
            saveData.put("actionId", IDFactory.getInstance().getId());
            saveData.put("requestDate", new Date());

            dao.create(saveData);

            dao.commitTransaction();

        } catch (Exception e) {
            if (session != null && session.isOpen()) {
                Transaction trx = session.getTransaction();
                // Rolls back only an active transaction, so a failure before beginTransaction does
                // not trigger a rollback.
                if (trx.isActive()) {
                    trx.rollback();
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * 照片类请求只记录mpiId，不记录照片数据
     */
    private void setPhotoData(Map<String, Object> saveData, Object actionData) {
        // A map becomes {"mpiId":...}, and a list becomes one such map per entry. Data of any
        // other type leaves actionData unset.
        if (actionData instanceof Map) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("mpiId", ((Map<String, Object>)actionData).get("mpiId"));
            saveData.put("actionData", JSONUtils.writeValueAsString(map));
        } else if (actionData instanceof List) {
            List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> m : (List<Map<String, Object>>)actionData) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("mpiId", m.get("mpiId"));
                dataList.add(map);
            }
            saveData.put("actionData", JSONUtils.writeValueAsString(dataList));
        }
    }

    /**
     * 鉴权
     */
    private boolean authorization(Context ctx) {
        User user = null;
        try {
            // Uses the fixed "system" account and its first role token. If the lookup fails, the
            // context gets no token or user.
            user = UserController.instance().get("system");
            Object[] roleTokens = user.getUserRoleTokens().toArray();
            ctx.put("$userRoleToken", roleTokens[0]);
        } catch (ControllerException e) {
            e.printStackTrace();
        }

        if (user != null) {
            ctx.putCtx("user", user);
            return true;
        }

        return false;

    }

    private void getBeanSessionFactory() {
        this.sessionFactory = (SessionFactory)AppDomainContext.getBean("mySessionFactory");
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

}
