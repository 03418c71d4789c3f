/*
 * Pairs one GetNodeModel with a list of GetSecondNodeModel entries, fixed at construction since
 * only getters exist.
 */
package com.obmetro.kl.model;

import java.util.List;

public class SelsctNodeModel {
    GetNodeModel getNodeModel;
    List<GetSecondNodeModel> getSecondNodeModels;

    public GetNodeModel getGetNodeModel() {
        return getNodeModel;
    }

    public List<GetSecondNodeModel> getGetSecondNodeModels() {
        return getSecondNodeModels;
    }

    public SelsctNodeModel(GetNodeModel getNodeModel, List<GetSecondNodeModel> getSecondNodeModels){
        super();
        this.getNodeModel=getNodeModel;
        // The list reference is kept as passed, so later changes the caller makes to that list
        // show through.
        this.getSecondNodeModels=getSecondNodeModels;
    }
}
