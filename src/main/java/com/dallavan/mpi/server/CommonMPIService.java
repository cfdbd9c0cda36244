/*
 * Runs one MPI request through the handler registered for its Action, after checking that the
 * configured service account can act. The handler map and session factory must be injected before
 * any call. Handlers marked DBSupportable or TransactionSupportable get a fresh Hibernate session
 * under "$dbSession" in the shared context, and the finally block closes it. For submitMPI and
 * registerCards, a key map built by MPICache is held in SequenceManager for the whole handling
 * step. Each outcome is recorded on a new MPILogger thread, and failures are rethrown as
 * MPIServiceException carrying the error code.
 */
package com.dallavan.mpi.server;

import com.dallavan.mpi.handler.DBSupportable;
import com.dallavan.mpi.handler.IMPIRequestHandler;
import com.dallavan.mpi.handler.RequestHandleException;
import com.dallavan.mpi.handler.TransactionSupportable;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;
import com.dallavan.mpi.util.SequenceManager;

import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.account.user.UserController;
import ctd.controller.exception.ControllerException;
import ctd.util.annotation.RpcService;
import ctd.util.context.Context;
import ctd.util.context.ContextUtils;

import java.util.Collection;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonMPIService implements IMPIService {

    private static final Logger logger = LoggerFactory.getLogger(CommonMPIService.class);

    /**
     * Maps each Action to its handler; an Action with no entry is rejected before any session is
     * opened.
     */
    private Map<Action, IMPIRequestHandler> handlers = null;

    private SessionFactory sessionFactory;

    @Override
    @RpcService
    public MPIResponse executeRequest(Action action, MPIRequest request) throws MPIServiceException {
        logger.info("Receive {} request from {}, query arguments:{}. ", action, request.getClient(), request.getData());
        Context ctx = ContextUtils.getContext();
        // Authorization happens before handler lookup, so an unauthorized caller fails the same
        // way even for an unknown action.
        if(!authorization(ctx)){
            logger.error("Action: {} failed, service not authorized.", action);
            throw new MPIServiceException("Authorization failed.");
        }

        IMPIRequestHandler handler = handlers.get(action);
        if (handler == null) {
            logger.error("No handler found for action: {}", action);
            throw new MPIServiceException("No such action[" + action + "].");
        }

        if (handler instanceof DBSupportable || handler instanceof TransactionSupportable) {
            Session session = sessionFactory.openSession();
            // Handlers read this session from the context, and the finally block closes it, so the
            // session never outlives the request.
            ctx.put("$dbSession", session);
        }

        MPIResponse response = new MPIResponse();
        Map<String, Object> cacheElement = null;
        if(action == Action.submitMPI || action == Action.registerCards){
            // The request data is cast to a Map, so these two actions require map-shaped data. The
            // handler's weight decides which fields count as identifying keys.
            cacheElement = MPICache.createCacheElement((Map<String, Object>)request.getData(), handler.getHandlerContext().getWeight());
            SequenceManager.instance().inSequence(cacheElement);
        }
        
        try {
            handler.handleRequest(request, response, ctx);
            // MPILogger reads this 200 code to mark the logged request as a success.
            response.addHeader("x-response-code", 200);
            response.addHeader("x-response-msg", "success");
            // Logging runs on its own thread with its own session, so a slow or failing log write
            // does not delay or break the response.
            new Thread(new MPILogger(request.getData(), request.getAction(), response, null, sessionFactory)).start();
            logger.info("Action: {} successed, query arguments: {}.", action, request.getData());
        } catch (RequestHandleException e) {
            response.addHeader("x-response-code", e.getCode());
            new Thread(new MPILogger(request.getData(), request.getAction(), response, exceptionToString(e),
                    sessionFactory)).start();
            logger.error("Action failed, status code: {}, messsage: {}.", e.getCode(), e.getMessage(), e);
            throw new MPIServiceException(e.getCode(), e.getMessage(), e);
        } catch (Exception e) {
            // 4500 marks any failure that did not come from the handler as a
            // RequestHandleException with its own code.
            response.addHeader("x-response-code", 4500);
            new Thread(new MPILogger(request.getData(), request.getAction(), response, exceptionToString(e),
                    sessionFactory)).start();
            logger.error("Action failed, status messsage: {}.", e.getMessage(), e);
            throw new MPIServiceException(e);
        } finally {
            Session session = (Session) ctx.get("$dbSession");
            if (session != null) {
                if (session.isOpen()) {
                    session.close();
                }
            }
            // Uses the same condition as the insert above, so cacheElement is non-null whenever it
            // is removed here.
            if(action == Action.submitMPI || action == Action.registerCards){
                SequenceManager.instance().removeSequence(cacheElement);
            }
            
        }
        return response;

    }

    /**
     * Builds the exception text plus one "\t at" line per stack frame, then recurses into the
     * cause. The result is the full chain as one string, outermost first, which MPILogger stores
     * as the return data.
     */
    private String exceptionToString(Throwable e) {
        StringBuilder text = new StringBuilder();
        text.append(e.toString());
        StackTraceElement[] trace = e.getStackTrace();
        for (int i = 0; i < trace.length; i++)
            text.append("\n").append("\t at " + trace[i]);
        // if has nested exception, append the cause's stack trace
        Throwable cause = e.getCause();
        if (cause != null)
            text.append("\n").append(exceptionToString(cause));

        return text.toString();

    }

    /**
     * 鉴权
     */
    private boolean authorization(Context ctx) {
        User user = null;
        try {
            // Checks the fixed "serviceUser" account, not the caller. A lookup error, a missing
            // user or a user with no role tokens all yield false.
            user = UserController.instance().get("serviceUser");
        } catch (ControllerException e) {
            e.printStackTrace();
            return false;
        }

        if (user != null) {
            Collection<UserRoleToken> roleTokens = user.getUserRoleTokens();
            if (roleTokens == null || roleTokens.isEmpty()) {
                return false;
            }
            // Only the first role token in the collection's iteration order is placed in the
            // context.
            ctx.put("$userRoleToken", roleTokens.toArray(new UserRoleToken[roleTokens.size()])[0]);
            ctx.putCtx("user", user);

            return true;
        }

        return false;

    }

    public Map<Action, IMPIRequestHandler> getHandlers() {
        return handlers;
    }

    public void setHandlers(Map<Action, IMPIRequestHandler> handlers) {
        this.handlers = handlers;
    }

    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }
}
