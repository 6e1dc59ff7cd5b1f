/*
 * Plain mutable holder with musicName, musicTime and rawResrc, defaulting to empty and zero.
 */
package com.privavio.fyd.defpv.data;

public class DouYingDate {
    public String musicName = "";
    public int musicTime = 0;
    public int rawResrc = 0;
}
