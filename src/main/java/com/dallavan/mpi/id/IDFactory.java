/*
 * Gives out ids from one generator picked when the class loads: the class named by a JNDI
 * environment entry, or the default generator if that entry is blank.
 */
package com.dallavan.mpi.id;

import javax.naming.Context;
import javax.naming.InitialContext;

public class IDFactory {
    /**
     * Created eagerly, so the constructor runs during class initialization.
     */
    private static final IDFactory factory = new IDFactory();

    private static MPIIDGenerator mpiidGenerator;

    private IDFactory(){
        try{
            Context initCtx = new InitialContext();
            String className = (String)initCtx.lookup("java:comp/env/mpi/idgenerator");
            if(className!=null && className.trim().length()>0){
                mpiidGenerator = (MPIIDGenerator)Class.forName(className).newInstance();
            }else{
                mpiidGenerator = new DefaultMPIIDGenerator();
            }
        }catch(Exception e){
            // Lookup, loading or casting failures surface to callers as
            // ExceptionInInitializerError.
            throw new IllegalStateException("Cannot initialize mpi id generator, something seems wrong.", e);
        }
    }

    public static IDFactory getInstance(){
        return factory;
    }

    public String getId(){
        return mpiidGenerator.generate();
    }

}
