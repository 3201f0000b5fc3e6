/*
 * Holds one piece of work: its name, introduction, a keypad flag, the bytes of an sb3 file and a
 * list of screenshot byte arrays. addSnapShot appends to whichever list is current, whether built
 * by the first constructor or passed to the second constructor or setSnapShots, so that list must
 * not be null.
 */
package com.garvabex.unityide.models;

import java.util.ArrayList;

public class HomeworkData
{
    /**
     * Starts with an empty snapshot list so addSnapShot can be called at once.
     */
    public HomeworkData(String workName, String workIntroduce, boolean useKeypad, byte[] sb3FileData){
        this.snapShots = new ArrayList<>();
        this.workName = workName;
        this.workIntroduce = workIntroduce;
        this.useKeypad = useKeypad;
        this.sb3FileData = sb3FileData;
    }

    /**
     * Keeps the passed list object itself, so later addSnapShot calls also appear in the caller's
     * list.
     */
    public HomeworkData(ArrayList snapShots, String workName, String workIntroduce, boolean useKeypad, byte[] sb3FileData){
        this.snapShots = snapShots;
        this.workName = workName;
        this.workIntroduce = workIntroduce;
        this.useKeypad = useKeypad;
        this.sb3FileData = sb3FileData;
    }

    public void addSnapShot(byte[] snapshot){
        snapShots.add(snapshot);
    }

    //习作名称
    private String workName;
    //习作简介
    private String workIntroduce;
    //习作是否使用了键盘
    private boolean useKeypad;
    // sb3文件 byte
    private byte[] sb3FileData;
    // 截图列表
    private ArrayList<byte[]> snapShots;

    public byte[] getSb3FileData() {
        return this.sb3FileData;
    }

    /**
     * Returns the stored list, not a copy, so changes made through it alter this object's
     * snapshots.
     */
    public ArrayList getSnapShots() {
        return this.snapShots;
    }

    public String getWorkIntroduce() {
        return this.workIntroduce;
    }

    public String getWorkName() {
        return this.workName;
    }

    public boolean isUseKeypad() {
        return this.useKeypad;
    }

    public void setSb3FileData(byte[] sb3FileData) {
        this.sb3FileData = sb3FileData;
    }

    public void setSnapShots(ArrayList snapShots) {
        this.snapShots = snapShots;
    }

    public void setUseKeypad(boolean useKeypad) {
        this.useKeypad = useKeypad;
    }

    public void setWorkIntroduce(String workIntroduce) {
        this.workIntroduce = workIntroduce;
    }

    public void setWorkName(String workName) {
        this.workName = workName;
    }
}
