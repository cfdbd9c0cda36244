/*
 * Treats the incoming request as the argument map itself. A value that is not a Map fails the cast
 * with ClassCastException.
 */
package com.dallavan.mpi.server.map;

import com.dallavan.mpi.server.IRequestParser;
import com.dallavan.mpi.server.RequestParseException;

import java.util.Map;

public class MapRequestParser implements IRequestParser {

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> parse(Object request) throws RequestParseException {
        return (Map<String, Object>) request;
    }
}
