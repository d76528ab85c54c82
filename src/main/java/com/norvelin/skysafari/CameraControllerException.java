/*
 * Reports camera controller failures. Its three-argument constructor calls the preview and camera
 * error callbacks, in that order and only when each is non-null, as the exception is built.
 */
package com.norvelin.skysafari;

public class CameraControllerException extends Exception {
    public CameraControllerException(String s) {
        super(s);
    }

    public CameraControllerException(String s, Throwable err) {
        super(s, err);
    }

    public CameraControllerException(String message, CameraController.ErrorCallback previewErrorCallback, CameraController.ErrorCallback cameraErrorCallback) {
        super(message);
        if(previewErrorCallback != null) {
            previewErrorCallback.onError();
        }

        if(cameraErrorCallback != null) {
            cameraErrorCallback.onError();
        }

    }
}
