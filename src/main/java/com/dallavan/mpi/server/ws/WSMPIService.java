/*
 * Turns a request string into an MPI operation and returns the serialized result. execute parses
 * the string with the injected requestParser and rejects requests without a client. It then maps
 * the action attribute to an Action and runs it through the inherited executeRequest. Every
 * result, including each handled error, goes through the injected responseBuilder. Both
 * collaborators start null and must be set through their setters before execute is called.
 * batchSubmitMPI has two paths: without batch="true" the service loops over the persons itself.
 */
package com.dallavan.mpi.server.ws;

import com.dallavan.mpi.server.Action;
import com.dallavan.mpi.server.CommonMPIService;
import com.dallavan.mpi.server.IRequestParser;
import com.dallavan.mpi.server.IResponseBuilder;
import com.dallavan.mpi.server.MPIServiceException;
import com.dallavan.mpi.server.RequestParseException;
import com.dallavan.mpi.solr.DataNormalizeException;
import com.dallavan.mpi.solr.MPIRequest;
import com.dallavan.mpi.solr.MPIResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import wl.zs.utils.StringUtils;

public class WSMPIService extends CommonMPIService {
    private static final Logger logger = LoggerFactory.getLogger(WSMPIService.class);
    /**
     * Used on every path of execute. If it is left unset, the first call fails with a
     * NullPointerException.
     */
    private IRequestParser requestParser = null;
    private IResponseBuilder responseBuilder = null;

    /**
     * Parse failures return code 3004, MPIServiceException returns its own code and message, and
     * DataNormalizeException returns 3002. An action string that names no Action constant makes
     * valueOf throw, and no catch block here handles that.
     */
    public String execute(String req) {
        MPIResponse response = null;
        try {
            // 解析请求
            Map<String, Object> request = this.requestParser.parse(req);

            /* 过滤请求
             * client字段不能为空
             * */
            if (!this.filterRequest(request)) {
                // This rejection response carries only headers, code 4000 and a message, and no
                // body.
                response = new MPIResponse();
                response.addHeader("x-response-code", 4000);
                response.addHeader("x-response-msg", "Parameter [client] is mandatory.");
                return (String) this.responseBuilder.build(response);
            }
            Action action = Action.valueOf((String) request.get("action"));
            String client = (String) request.get("client");

            if (Action.batchSubmitMPI == action) {
                /* 批量操作，默认同步
                  * 1. 若请求中的batch属性为“true”，则整批交由executeRequest处理。
                  * 2. 若请求中的batch属性为其它，包括空，则由WSMPIService逐条同步提交。
                  * */
                if (!"true".equals(request.get("batch"))) {
                    // The persons value must be a non-null list here, because the loop below
                    // iterates it directly.
                    List<Map<String, Object>> persons = (List<Map<String, Object>>) request.get("persons");

                    List<Map<String, Object>> body = new ArrayList<Map<String, Object>>();
                    response = new MPIResponse();
                    response.setBody(body);
                    // Each person becomes its own submitMPI request. Persons before a failing one
                    // have already gone through executeRequest by the time the loop stops.
                    for (Map<String, Object> person : persons) {
                        MPIRequest mpiRequest = new MPIRequest();
                        mpiRequest.setClient(client);
                        mpiRequest.setData(person);
                        mpiRequest.setAction(Action.submitMPI.toString());

                        MPIResponse personResponse = this.executeRequest(Action.submitMPI, mpiRequest);
                        // A 3003 result adds the first element of its body and the loop carries
                        // on. A 200 result adds nothing. Any other code ends the batch: for A=200,
                        // B=3003, C=4001 the reply has B's entry in the body and C's code and
                        // message.
                        if (3003 == (Integer) personResponse.getHeader("x-response-code")) {
                            body.add(personResponse.getBody().get(0));
                        } else if (200 != (Integer) personResponse.getHeader("x-response-code")) {
                            response.addHeader("x-response-code", personResponse.getHeader("x-response-code"));
                            response.addHeader("x-response-msg", personResponse.getHeader("x-response-msg"));
                            logger.error("Failed to process request.");
                            return (String) this.responseBuilder.build(response);
                        }
                    }
                    // Reached only when every person returned 200 or 3003.
                    response.addHeader("x-response-code", 200);
                    response.addHeader("x-response-msg", "success");
                } else {
                    MPIRequest mpiRequest = new MPIRequest();
                    mpiRequest.setClient(client);
                    // The whole persons list becomes the data, and the action stays
                    // batchSubmitMPI.
                    mpiRequest.setData(request.get("persons"));
                    mpiRequest.setAction(action.toString());
                    response = this.executeRequest(action, mpiRequest);
                }
            } else {
                MPIRequest mpiRequest = new MPIRequest();
                mpiRequest.setData(request.get("person"));
                mpiRequest.setClient(client);
                mpiRequest.setAction(action.toString());
                // Boolean.parseBoolean is true only for "true", ignoring case. A missing or other
                // create value gives false.
                mpiRequest.setCreateWhenNull(Boolean.parseBoolean((String) request.get("create")));

                response = this.executeRequest(action, mpiRequest);
            }

            return (String) this.responseBuilder.build(response);
        } catch (RequestParseException e) {
            response = new MPIResponse();
            response.addHeader("x-response-code", 3004);
            response.addHeader("x-response-msg", "Failed to parse request string.");
            logger.error("Failed to parse request string.", e);
            return (String) this.responseBuilder.build(response);
        } catch (MPIServiceException e) {
            response = new MPIResponse();
            response.addHeader("x-response-code", e.getCode());
            response.addHeader("x-response-msg", e.getMessage());
            logger.error("Failed to process request.", e);
            return (String) this.responseBuilder.build(response);
        } catch (DataNormalizeException e) {
            logger.error("Data normalization failed.", e);
            response = new MPIResponse();
            response.addHeader("x-response-code", 3002);
            response.addHeader("x-response-msg", "Invalid data.");
            return (String) this.responseBuilder.build(response);
        }
    }

    private boolean filterRequest(Map<String, Object> request) {
        String client = (String) request.get("client");
        // A null or empty client fails the filter, and execute then answers with code 4000.
        if (StringUtils.isEmpty(client)) {
            return false;
        }
        return true;
    }

    public IRequestParser getRequestParser() {
        return requestParser;
    }

    public void setRequestParser(IRequestParser requestParser) {
        this.requestParser = requestParser;
    }

    public IResponseBuilder getResponseBuilder() {
        return responseBuilder;
    }

    public void setResponseBuilder(IResponseBuilder responseBuilder) {
        this.responseBuilder = responseBuilder;
    }
}
