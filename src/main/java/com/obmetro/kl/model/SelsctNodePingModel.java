/*
 * Pairs a GetSecondNodeModel with a time value, both set in the constructor and replaceable
 * through setters.
 */
package com.obmetro.kl.model;

public class SelsctNodePingModel {
    GetSecondNodeModel getSecondNodeModel;
    /**
     * This is a boxed Double, so time may be null, and unboxing a null getTime() into a double
     * throws NullPointerException.
     */
    Double time;

    public Double getTime() {
        return time;
    }

    public void setTime(Double time) {
        this.time = time;
    }

    public GetSecondNodeModel getGetSecondNodeModel() {
        return getSecondNodeModel;
    }

    public void setGetSecondNodeModel(GetSecondNodeModel getSecondNodeModel) {
        this.getSecondNodeModel = getSecondNodeModel;
    }

    public SelsctNodePingModel(GetSecondNodeModel getSecondNodeModel, Double time){
        super();
        this.getSecondNodeModel=getSecondNodeModel;
        this.time=time;
    }
}
