/*
 * Handles XML requests sent by POST. It reads the whole body as UTF-8 and turns it into an
 * argument map with the "xmlRequestParser" bean. The named action runs through the "mapMPIService"
 * bean, and the "xmlResponseBuilder" bean renders the outcome. The Spring context is captured in
 * init into a static field shared by every instance, so init must run before doPost. The outcome
 * code and message always go out as x-response-code and x-response-msg headers, and a body is
 * written only when a result was built.
 */
package com.dallavan.mpi.server.http;

import com.dallavan.mpi.server.Action;
import com.dallavan.mpi.server.IMPIService;
import com.dallavan.mpi.server.IRequestParser;
import com.dallavan.mpi.server.IResponseBuilder;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import wl.zs.utils.TypeValueUtil;

@Deprecated
public class MPIXMLServlet extends HttpServlet {

    private static final long serialVersionUID = 1879377008307515499L;

    /**
     * spring容器对象
     */
    private static WebApplicationContext wac;

    private static final String CONTENT_TYPE_XML = "text/xml";

    private static final String ENCODING = "UTF-8";

    @Override
    public void init(ServletConfig cfg) throws ServletException {
        // getRequiredWebApplicationContext throws when no root context exists, so the servlet
        // fails at startup instead of failing later on a null context.
        wac = WebApplicationContextUtils.getRequiredWebApplicationContext(cfg.getServletContext());
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        // This is a substring match, so "text/xml; charset=UTF-8" passes. A missing or other
        // content type gets code 400 and no body.
        if (request.getContentType() == null || request.getContentType().indexOf(CONTENT_TYPE_XML) == -1) {
            writeToResponse(response, null, 400, "UnknowRequest");
            return;
        }
        // These defaults survive only when no exception is thrown.
        int code = 200;
        String msg = "Success";
        Object res = null;
        IMPIService mpiService = (IMPIService) wac.getBean("mapMPIService");
        ServletInputStream sis = null;
        // Starts as an empty response so the per-person path has an object to fill with its own
        // body and headers.
        MPIResponse mres = new MPIResponse();
        try {
            sis = request.getInputStream();
            byte[] bufferByte = new byte[1024];
            // The body is buffered fully in memory, 1024 bytes per read, until read returns -1.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int read = -1;
            while ((read = sis.read(bufferByte)) > -1) {
                content.write(bufferByte, 0, read);
            }

            IRequestParser requestParser = (IRequestParser) wac.getBean("xmlRequestParser");
            Map<String, Object> args = requestParser.parse(content.toString(ENCODING));
            // An unknown name throws IllegalArgumentException and a missing "action" throws
            // NullPointerException. Both are caught below and become code 501.
            Action action = Action.valueOf((String) args.get("action"));
            MPIRequest mreq = new MPIRequest();
            mreq.setAction(action.toString());
            if (Action.batchSubmitMPI.equals(action)) {
                List<Map<String, Object>> persons = (List<Map<String, Object>>) args.get("persons");
                // Only the exact string "true" sends the whole list in one call. An absent or
                // other value submits each person separately.
                if ("true".equals(args.get("batch"))) {
                    mreq.setData(persons);
                    mreq.setClient((String) args.get("client"));
                    mres = mpiService.executeRequest(action, mreq);
                } else {
                    List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
                    // A null "persons" entry throws NullPointerException here, which ends as code
                    // 501.
                    for (Map<String, Object> person : persons) {
                        MPIRequest batchReq = new MPIRequest();
                        batchReq.setData(person);
                        batchReq.setAction(Action.submitMPI.toString());
                        MPIResponse personRes = mpiService.executeRequest(Action.submitMPI, batchReq);
                        // Code 3003 keeps the person's first body entry and code 200 adds nothing.
                        // Any other code throws and abandons the remaining persons. A missing
                        // header fails on unboxing.
                        if ((Integer) personRes.getHeader("x-response-code") == 3003) {
                            body.add(personRes.getBody().get(0));
                        }
                        else if ((Integer) personRes.getHeader("x-response-code") != 200) {
                            throw new MPIServiceException((Integer) personRes.getHeader("x-response-code"), personRes.getHeader("x-response-msg").toString());
                        }
                        mres.setBody(body);
                    }
                    // These headers are set only after every person succeeded or returned 3003.
                    mres.addHeader("x-response-code", 200);
                    mres.addHeader("x-response-msg", "success");
                }
            } else {
                // Every other action sends the single "person" entry rather than a list.
                mreq.setData(args.get("person"));
                mreq.setClient((String) args.get("client"));
                mres = mpiService.executeRequest(action, mreq);
            }
            IResponseBuilder responseBuilder = (IResponseBuilder) wac.getBean("xmlResponseBuilder");
            res = responseBuilder.build(mres);
        } catch (Exception e) {
            // The fallback is 501 unless the exception carries its own code. res stays null, so
            // only headers are written.
            code = 501;
            if (e instanceof MPIServiceException) {
                code = ((MPIServiceException) e).getCode();
            }
            msg = "Exception:" + e.getMessage();
        } finally {
            if (sis != null) {
                try {
                    sis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        MPIXMLServlet.writeToResponse(response, TypeValueUtil.getStringValue(res), code, msg);
    }

    /**
     * The content type and headers are set before the body because they cannot change once output
     * is committed. The HTTP status is never set, so it stays the default 200 even when code is
     * 400 or 501.
     */
    public static void writeToResponse(HttpServletResponse response, String res, int code, String msg) {
        response.setContentType(CONTENT_TYPE_XML);
        response.setHeader("x-response-code", String.valueOf(code));
        response.setHeader("x-response-msg", msg);
        if (res != null) {
            OutputStreamWriter out = null;
            try {
                out = new OutputStreamWriter(response.getOutputStream(), ENCODING);
                out.write(res);
                out.flush();
            } catch (Exception e) {
                // Write failures are only printed, so the caller sees no error.
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
