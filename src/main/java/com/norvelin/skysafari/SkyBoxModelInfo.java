package com.norvelin.skysafari;

/**
 * One entry of the telescope-model table filled by SkyBox.getSkyBoxModelInfo.
 */
public class SkyBoxModelInfo {
    public String model;
}
