package com.mstar.android.tvapi.common.vo;

/** Stand-in for MStar tvapi's PqData (picture-quality adjust values); the fields this server reads. */
public class PqData {
    public int bri = 50;
    public int con = 50;
    public int satu = 50;
    public int hue = 50;
    public int redGain = 1024;
    public int greenGain = 1024;
    public int blueGain = 1024;
    public int redOffset;
    public int greenOffset;
    public int blueOffset;
}
