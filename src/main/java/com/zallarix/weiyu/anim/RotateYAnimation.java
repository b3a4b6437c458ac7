/*
 * Animates a view by turning it about its vertical axis while fading it and sliding it sideways,
 * all three driven by the same interpolated time. The constructor fixes the start and end values
 * and the pivot. initialize creates the Camera. applyTransformation then rebuilds the frame matrix
 * from that Camera, so it can run only after initialize.
 */
package com.zallarix.weiyu.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class RotateYAnimation extends Animation {
    private final float mFromDegrees;
    private final float mToDegrees;
    private final float mCenterX;
    private final float mCenterY;
    private final float mDepthZ;

    private final float mFromAlpha;
    private final float mToAlpha;

    private final float mFromX;
    private final float mToX;

    private Camera mCamera;

    public RotateYAnimation(float fromDegrees, float toDegrees, float centerX,
            float centerY, float depthZ, float fromAlpha, float toAlpha,float fromX, float toX) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        mCenterX = centerX;
        mCenterY = centerY;
        mDepthZ = depthZ;

        mFromAlpha = fromAlpha;
        mToAlpha = toAlpha;
        
        mFromX = fromX;
        mToX = toX;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, not in the constructor, and applyTransformation dereferences
        // it.
        mCamera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear interpolation: with fromAlpha 0, toAlpha 1 and interpolatedTime 0.25, alpha is
        // 0.25.
        final float alpha = mFromAlpha + (mToAlpha - mFromAlpha) * interpolatedTime;
        final float x = mFromX+ (mToX - mFromX) * interpolatedTime;
        
        // rotation advances in step with the horizontal offset
        final float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
        final float centerCenterX = mCenterX;

        t.setAlpha(alpha);

        final Camera camera = mCamera;
        final Matrix matrix = t.getMatrix();

        // save and restore undo this frame's translate and rotate on the reused Camera, so every
        // frame starts from the same state instead of adding to the previous one.
        camera.save();
        camera.translate(x, 0.0f, 0.0f);
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Moving the pivot to the origin before the camera matrix and back after it makes the turn
        // happen about (mCenterX, mCenterY) rather than about the view's top-left corner.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(centerCenterX, mCenterY);
    }

}
