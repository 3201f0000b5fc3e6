/*
 * The contract the app implements to serve the engine through BridgeIDECall. The bridge calls the
 * String-returning methods synchronously and wraps their result in a callback. The save methods
 * receive the engine's callbacks directly and must answer them themselves. The bridge posts the
 * remaining notifications to the UI thread, except onDataCollection, which runs on the caller's
 * thread. isInitFinished should answer its callback, since the bridge no longer does so once an
 * implementation is registered.
 */
package com.garvabex.unityide.controller;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvabex.unityide.unitycall.CallbackBool;
import com.garvabex.unityide.unitycall.CallbackDouble;
import com.garvabex.unityide.unitycall.CallbackString;

public interface IIDECallNativeInterface {
    //引擎调用原生的接口
    public void isInitFinished(CallbackBool callbackBool);
    public void onSendCapScreen(@NonNull byte[] jpgBytes);
    /**展开IM IconFrame*/
    public void onShowIM(boolean isShow);

    /**获取材料保存路径*/
    public String getMaterialsBasePath();

    /**保存草稿，传入一串文件流，返回json*/
    public void saveDraft(byte[] cgsData,CallbackString callbackString);

    /**保存轻量级草稿*/
    public void saveLightDraft(String draft,CallbackString callbackString);

    /**保存快照*/
    public void saveSnapshot(byte[] bytes,CallbackString callbackString);

    /**上交作业*/
    public void saveHomework(byte[] cgsData,String name,CallbackString callbackString,CallbackDouble progress);

    /**获取用户信息和课程信息*/
    public String getChapterAndUserInfos();

    /**每闯下一关调这个方法*/
    public void onChapterComplete();

    /**关卡加载完毕*/
    public void onLoadChapterComplete();

    /**退出课堂*/
    public void quitClassRoom();

    /**关卡第一次通关面板，点击冒险的下一关按钮, 第几次点击*/
    public void onStageBtnClickTimes(int times);

    /**显示引导图*/
    public void onShowPrompt();

    /**关卡第一次通关面板，底部代码回顾按钮，点击查看所有任务查看回顾*/
    public void onShowAllTaskView();

    /**再次挑战*/
    public void redoIde();

    /**不跳关，a第一次通关卡，弹出对话框，b欲跳转，选择确定*/
    public void sureToJumpChapter();

    /**日志点调用*/
    public void onDataCollection(String eventName, @Nullable String bundleId, String extra);

    /**首帧渲染完成*/
    public void onFirstFrameRendered();
}
