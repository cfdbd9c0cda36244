/*
 * Holds the settings handlers reach through getHandlerContext(): a weight class and a data
 * checker, each filled in by its setter.
 */
package com.dallavan.mpi.handler;

import com.dallavan.mpi.core.ConfigFileParseException;
import com.dallavan.mpi.core.IDataCheck;
import com.dallavan.mpi.core.IWeight;
import com.dallavan.mpi.core.WeightFactory;

public class DefaultHandlerContext implements IHandlerContext {

    private Class<IWeight> weightCls;
    private IDataCheck dataCheck;
    
    @Override
    public IWeight getWeight() {
        // The weight is looked up through the WeightFactory singleton on each call and is not
        // cached here; a parse failure becomes an unchecked IllegalArgumentException.
        try {
            return WeightFactory.getInstance().getWeight(weightCls);
        } catch (ConfigFileParseException e) {
            throw new IllegalArgumentException("Cannot parse weight configuration file.",e);
        } 
    }

    public void setWeightCls(Class<IWeight> weightCls) {
        this.weightCls = weightCls;
    }

    public void setDataCheck(IDataCheck dataCheck) {
        this.dataCheck = dataCheck;
    }

    @Override
    public IDataCheck getDataCheck() {
        // Stays null until setDataCheck has been called.
        return this.dataCheck;
    }

}
