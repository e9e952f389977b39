/*
 * Passes an image source code to every observer; without the setChanged call, notifyObservers
 * would do nothing.
 */
package com.util.observable;

import java.util.Observable;

/** 上传头像：把图片来源（0-图片库，1-摄像头）交给观察者 */
public class UploadAvatarObservable extends Observable {

    public void upload(int source) {
        setChanged();
        notifyObservers(source);
    }
}
